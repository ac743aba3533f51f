package pt.ist.dap.implementation.simple;

import pt.ist.dap.context.instrumentalisation.CodeGenerator;

public class SimpleCodeGenerator implements CodeGenerator
{
    public String getReturnVoidBody( String methodName, String clsName )
    {
        StringBuilder code = new StringBuilder();
        code.append( "{pt.ist.dap.implementation.simple.SimpleContextManager.addContextInfo(new pt.ist.dap.implementation.simple.SimpleInfo(\"" )
                .append( clsName ).append( "\",\"" ).append( methodName ).append( "\"));" ).append( methodName )
                .append( clsName ).append( "$originalMethod($$);" ).append(
                        "pt.ist.dap.implementation.simple.SimpleContextManager.removeContextInfo(" ).append(
                        "new pt.ist.dap.implementation.simple.SimpleInfo(\"" ).append( clsName ).append( "\",\"" )
                        .append( methodName ).append( "\"));" ).append( "return;" ).append( "}" );
        return code.toString();
    }

    public String getReturnNonVoidBody( String methodName, String clsName, String returnType )
    {
        StringBuilder code = new StringBuilder();
        code.append( "{pt.ist.dap.implementation.simple.SimpleContextManager.addContextInfo(new pt.ist.dap.implementation.simple.SimpleInfo(\"" )
                .append( clsName ).append( "\",\"" ).append( methodName ).append( "\"));" ).append( returnType )
                .append( " res = (" ).append( methodName ).append( clsName ).append( "$originalMethod($$));" ).append(
                        "pt.ist.dap.implementation.simple.SimpleContextManager.removeContextInfo(" ).append(
                        "new pt.ist.dap.implementation.simple.SimpleInfo(\"" ).append( clsName ).append( "\",\"" )
                        .append( methodName ).append( "\"));" ).append( "return ($r) (res);" ).append( "}" );
        return code.toString();
    }
}
