/*
 * Injects, at the start of every visited method body, a static call to the stationary context
 * manager's updateContextStatistics, passing the method's qualified name.
 */
package pt.ist.dap.context.instrumentalisation.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class StationaryMethodAdapter extends MethodVisitor {
    private String className;
    private String methodName;

    public StationaryMethodAdapter(MethodVisitor mv, String className, String methodName) {
        super(Opcodes.ASM9, mv);
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    public void visitCode() {
        mv.visitCode();
        // Pushes the constant, e.g. "Foo.bar", as the single String argument that the injected
        // call's descriptor expects.
        mv.visitLdcInsn(className + "." + methodName);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "pt/ist/dap/implementation/stationary/StationaryContextManager", "updateContextStatistics", "(Ljava/lang/String;)V");
    }
}
