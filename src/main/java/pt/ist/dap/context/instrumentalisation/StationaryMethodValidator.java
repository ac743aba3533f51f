package pt.ist.dap.context.instrumentalisation;

import javassist.CtClass;
import javassist.CtMethod;

/**
 *
 * This class is used to determine whether a method should or not be touched (see isValid method in the code).
 *
 * The behaviour here is to ignore all getters and setters, and to accept doGet methods and methods whose
 * name starts with "query".
 */
public class StationaryMethodValidator implements MethodValidator {

    @Override
    public boolean isValid(CtClass cls, CtMethod method) {

        String simpleName = method.getName();
        // Prefix checks use this lowered copy, so "GetX", "SETY" and "QueryZ" all match.
        String lowerCaseName = simpleName.toLowerCase();

        // getters and setters are never touched
        if (lowerCaseName.startsWith("get") || lowerCaseName.startsWith("set")) {
            return false;
        }

        // Exact, case-sensitive match: "doGet" passes, but "doGetAll" and "doget" are rejected.
        if (simpleName.equals("doGet")) {
            return true;
        }

        if (lowerCaseName.startsWith("query")) {
            return true;
        }


        return false;
    }
}
