package pt.ist.dap.context.instrumentalisation.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Every method but the constructors and static initialisers sets its context on
 * InstanceContextManager at entry and leaves it before each return, and when an exception leaves the method.
 */
public class InstanceAdapter extends ProfileAdapter {

    public InstanceAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    protected void enter(MethodVisitor mv, String methodName) {
        // className is set in visit, which ASM calls before visitMethod, so it already holds the
        // '_'-joined class name.
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "pt/ist/dap/implementation/instance/InstanceContextManager", "addContextInfo",
                "(Ljava/lang/String;Ljava/lang/String;)V", false);
    }

    @Override
    protected void exit(MethodVisitor mv) {
        // Takes no arguments and pops the context pushed by enter. There is one call on each
        // return and one in the exception handler.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "pt/ist/dap/implementation/instance/InstanceContextManager", "removeContextInfo",
                "()V", false);
    }
}
