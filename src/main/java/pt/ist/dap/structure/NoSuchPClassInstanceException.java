package pt.ist.dap.structure;

/**
 * Checked exception thrown by InstanceStructureManager when no instance is stored under the
 * requested class name and object id.
 */
public class NoSuchPClassInstanceException extends Exception {

    /**
     * Creates a new instance of
     * <code>NoSuchPClassInstanceException</code> without detail message.
     */
    public NoSuchPClassInstanceException() {
    }

    /**
     * Constructs an instance of
     * <code>NoSuchPClassInstanceException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NoSuchPClassInstanceException(String msg) {
        super(msg);
    }

    public NoSuchPClassInstanceException(String msg, Throwable t) {
        super(msg, t);
    }

    public NoSuchPClassInstanceException(Throwable t) {
        super(t);
    }
}
