package pt.ist.dap.context.instrumentalisation;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * This class determines whether a certain method will be instrumented.
 * Getters and setters are skipped.
 */
public class DefaultMethodValidator implements MethodValidator {

    public DefaultMethodValidator() {
    }

    @Override
    public boolean isValid(CtClass cls, CtMethod method) {
        String simpleName = method.getName();
        // Lower-casing makes the test case-insensitive, so names like getter, Settle or setup are
        // skipped as well.
        String lowerCaseName = simpleName.toLowerCase();
        if (lowerCaseName.startsWith("get") || lowerCaseName.startsWith("set")) {
            return false;
        }
        return true;

    }
}
