/*
 * Narrows the default getter and setter filter to methods whose names carry a query or traversal
 * prefix.
 */
package pt.ist.dap.context.instrumentalisation;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * This class determines whether a certain method will be instrumented.
 */
public class OO7MethodValidator extends DefaultMethodValidator {

    @Override
    public boolean isValid(CtClass cls, CtMethod method) {
        // A compareTo result of 0 means the name is exactly "traversal", which is rejected; e.g.
        // traversal1 passes.
        return (super.isValid(cls, method) 
                && ((method.getName().startsWith("query") 
                        || method.getName().startsWith("traversal")) 
                        && 0 != method.getName().compareTo("traversal")));
    }
}
