/*
 * Builds Javassist source text for method bodies that wrap a renamed original method. Each body
 * pushes SimpleInfo(class, method) through SimpleContextManager.addContextInfo, then calls
 * methodName + clsName + "$originalMethod" with all arguments ($$), then pops with
 * removeContextInfo and returns. For method "run" in class "Foo" the wrapped call is
 * runFoo$originalMethod($$).
 */
package pt.ist.dap.implementation.simple;

import pt.ist.dap.context.instrumentalisation.CodeGenerator;

/**
 * 
 * The Class SimpleCodeGenerator.
 *
 */
public class SimpleCodeGenerator implements CodeGenerator {

  /*
   * (non-Javadoc)
   * 
   * @see
   * pt.ist.dap.context.instrumentalisation.CodeGenerator#getReturnVoidBody(java.lang.String,
   * java.lang.String)
   */
  public String getReturnVoidBody(String methodName, String clsName) {
    return "{" + "pt.ist.dap.implementation.simple.SimpleContextManager.addContextInfo(new "
        + "pt.ist.dap.implementation.simple.SimpleInfo(\"" + clsName + "\",\"" + methodName
        + "\"));" + methodName + clsName + "$originalMethod" + "($$);"
        + "pt.ist.dap.implementation.simple.SimpleContextManager.removeContextInfo();" + "return;"
        + "}";
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.instrumentalisation.CodeGenerator#getReturnNonVoidBody
   * (java.lang.String, java.lang.String, java.lang.String)
   */
  public String getReturnNonVoidBody(String methodName, String clsName, String returnType) {
    // The result is held in a local of the given returnType so it can be returned after
    // removeContextInfo runs, and ($r) casts it to the method's declared return type.
    return "{" + "pt.ist.dap.implementation.simple.SimpleContextManager.addContextInfo(new "
        + "pt.ist.dap.implementation.simple.SimpleInfo(\"" + clsName + "\",\"" + methodName
        + "\"));" + returnType + " res = (" + methodName + clsName + "$originalMethod" + "($$));"
        + "pt.ist.dap.implementation.simple.SimpleContextManager.removeContextInfo();"
        + "return ($r) (res);" + "}";
  }

}
