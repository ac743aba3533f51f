package pt.ist.dap.context.instrumentalisation.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The bytecode counterpart of SimpleCodeGenerator: every method but the constructors and static
 * initialisers pushes its context on SimpleContextManager at entry and pops it before each return, and
 * when an exception leaves the method.
 */
public class ProfileAdapter extends ClassVisitor {

    /**
     * Set in visit from the internal name. For example, "a/b/C" becomes "a_b_C".
     */
    protected String className;

    public ProfileAdapter(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // the class name as the javassist generators give it
        className = name.replace('/', '_');
        // The class header is passed on unchanged; only the name is recorded.
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Constructors and static initialisers are passed on untouched. A null visitor means the
        // next visitor drops the method, so there is nothing to adapt.
        if (mv == null || name.equals("<init>") || name.equals("<clinit>")) {
            return mv;
        }
        return adapt(mv, name);
    }

    protected MethodVisitor adapt(MethodVisitor mv, final String methodName) {
        return new MethodVisitor(Opcodes.ASM9, mv) {
            // the method's code after the entry call, and the handler that leaves the context and rethrows
            private final Label start = new Label(), end = new Label(), handler = new Label();

            @Override
            public void visitCode() {
                super.visitCode();
                // The calls go straight to the next visitor, not through this one, so visitInsn
                // never sees them and does not add an exit after them.
                enter(mv, methodName);
                // The handler range starts after the entry call, so an exception thrown by enter
                // does not trigger exit.
                mv.visitLabel(start);
            }

            @Override
            public void visitInsn(int opcode) {
                // IRETURN through RETURN are contiguous opcodes that cover every return form.
                // ATHROW is outside this range, so explicit throws are handled by the catch-all
                // handler.
                if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                    // exit takes no arguments and returns nothing, so any return value already on
                    // the stack is left in place for the return.
                    exit(mv);
                }
                super.visitInsn(opcode);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                // visited last, the handler comes after the method's own ones in the exception table
                mv.visitLabel(end);
                // A null type catches every Throwable, like a finally block. The handler leaves
                // the context and rethrows the same exception.
                mv.visitTryCatchBlock(start, end, handler, null);
                mv.visitLabel(handler);
                exit(mv);
                mv.visitInsn(Opcodes.ATHROW);
                // The original sizes are passed on. The writer built with COMPUTE_FRAMES
                // recomputes them to include the added calls.
                super.visitMaxs(maxStack, maxLocals);
            }
        };
    }

    /**
     * Pushes new SimpleInfo(className, methodName) and hands it to
     * SimpleContextManager.addContextInfo.
     */
    protected void enter(MethodVisitor mv, String methodName) {
        mv.visitTypeInsn(Opcodes.NEW, "pt/ist/dap/implementation/simple/SimpleInfo");
        mv.visitInsn(Opcodes.DUP);
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "pt/ist/dap/implementation/simple/SimpleInfo", "<init>",
                "(Ljava/lang/String;Ljava/lang/String;)V", false);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "pt/ist/dap/implementation/simple/SimpleContextManager", "addContextInfo",
                "(Lpt/ist/dap/context/ContextInfo;)V", false);
    }

    /**
     * Pops the context that enter pushed.
     */
    protected void exit(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "pt/ist/dap/implementation/simple/SimpleContextManager", "removeContextInfo",
                "()V", false);
    }
}
