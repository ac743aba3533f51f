package pt.ist.dap.structure;

/**
 * Checked exception thrown by InstanceStructureManager when no type is stored under the requested
 * class name.
 */
public class NoSuchPClassException extends Exception {

    /**
     * Creates a new instance of
     * <code>NoSuchPClassException</code> without detail message.
     */
    public NoSuchPClassException() {
    }

    /**
     * Constructs an instance of
     * <code>NoSuchPClassException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NoSuchPClassException(String msg) {
        super(msg);
    }

    public NoSuchPClassException(String msg, Throwable t) {
        super(msg, t);
    }

    public NoSuchPClassException(Throwable t) {
        super(t);
    }
}
