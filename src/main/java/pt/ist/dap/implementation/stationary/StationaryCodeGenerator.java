/*
 * Builds Java source text for replacement method bodies. Each body reports clsName.methodName to
 * StationaryContextManager.updateContextStatistics, then calls the method named methodName +
 * clsName + "$originalMethod" with the $$ argument token.
 */
package pt.ist.dap.implementation.stationary;

import pt.ist.dap.context.instrumentalisation.CodeGenerator;

public class StationaryCodeGenerator implements CodeGenerator{
    public String getReturnVoidBody(String methodName, String clsName){
        return "{" +
                    "pt.ist.dap.implementation.stationary.StationaryContextManager" +
                    ".updateContextStatistics(\"" + clsName + "." + methodName + "\");\n" +
                    methodName + clsName + "$originalMethod($$);" + //original method is called
                    "return;" +
                "}";
            
    }
    /**
     * Example: methodName "get", clsName "Foo" and returnType "int" give a body that stores
     * getFoo$originalMethod($$) in int res and returns ($r) (res).
     */
    public String getReturnNonVoidBody(String methodName, String clsName, String returnType){
        return
            "{" +
                "pt.ist.dap.implementation.stationary.StationaryContextManager" +
                ".updateContextStatistics(\"" + clsName + "." + methodName +"\");\n" +
                returnType + " res = ("+ //return type of original method
                methodName + clsName + "$originalMethod($$)" +
                ");" + 
                "return ($r) (res);" +
            "}";
    }
}
