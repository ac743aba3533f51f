package pt.ist.dap.structure;

/**
 * Checked exception thrown by getPFieldCopy when the class holding the field is not stored; the
 * field itself is not checked.
 */
public class NoSuchPFieldException extends Exception {

    /**
     * Creates a new instance of
     * <code>NoSuchPFieldException</code> without detail message.
     */
    public NoSuchPFieldException() {
    }

    /**
     * Constructs an instance of
     * <code>NoSuchPFieldException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NoSuchPFieldException(String msg) {
        super(msg);
    }

    public NoSuchPFieldException(String msg, Throwable t) {
        super(msg, t);
    }

    public NoSuchPFieldException(Throwable t) {
        super(t);
    }
}
