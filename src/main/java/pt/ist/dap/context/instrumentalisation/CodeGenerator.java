/*
 * Produces method body source, either for void methods or, given the return type name, for
 * non-void ones.
 */
package pt.ist.dap.context.instrumentalisation;

public interface CodeGenerator {
    public String getReturnVoidBody(String methodName, String baseClassName);

    public String getReturnNonVoidBody(String methodName, String baseClassName, String returnType);
}
