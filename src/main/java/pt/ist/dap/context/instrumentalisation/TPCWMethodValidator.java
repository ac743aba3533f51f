package pt.ist.dap.context.instrumentalisation;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * This class is used to determine whether a method should or not be touched (see isValid method in the code).
 * The behaviour here is to accept, among the methods valid for the default validator, those whose name starts
 * with "doGet" or "traversal", except a method named exactly "traversal".
 * 
 */
public class TPCWMethodValidator extends DefaultMethodValidator {
    
    
    @Override
    public boolean isValid(CtClass cls, CtMethod method) {
        // Prefixes are case-sensitive and the default validator must also accept; "traversal"
        // itself is rejected, while "traversalItems" passes.
        return super.isValid(cls, method) && (method.getName().startsWith("doGet") || method.getName().startsWith("traversal")) && method.getName().compareTo("traversal") != 0;

    }
}
