package pt.ist.dap.context.instrumentalisation.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Hands every method but the constructors and static initialisers to a StationaryMethodAdapter,
 * which announces the method to StationaryContextManager at entry.
 */
public class StationaryAdapter extends ProfileAdapter {

    public StationaryAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    protected MethodVisitor adapt(MethodVisitor mv, String methodName) {
        // Only an entry call is added; there is no exit call and no handler, so nothing is undone
        // when the method returns or throws.
        return new StationaryMethodAdapter(mv, className, methodName);
    }
}
