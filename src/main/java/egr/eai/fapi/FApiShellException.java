package egr.eai.fapi;

import egr.eai.ofml.OFMLRuntimeError;

/**
 * Exception class for errors received from the <em>FApiShell</em> kernel.
 */
public abstract class FApiShellException extends OFMLRuntimeError
{
    /** Typical. */
    private static final long serialVersionUID = -7169934535218454884L;
    
    /**
     * Ctor.
     *
     * @param msg Message
     */
    public FApiShellException(final String msg)
    {
        // Abstract, so catching this type covers the command, I/O and state subclasses;
        // message-only calls bind here rather than to the format overload.
        super(msg);
    }

    /**
     * Ctor.
     *
     * @param cause Cause
     * @param msg Message
     */
    public FApiShellException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * Ctor.
     *
     * @param msg Message format string
     * @param args Format arguments
     */
    public FApiShellException(final String msg, final Object... args)
    {
        super(msg, args);
    }

    /**
     * Ctor.
     *
     * @param cause Cause
     * @param msg Message format string
     * @param args Format arguments
     */
    public FApiShellException(final Throwable cause, final String msg, final Object... args)
    {
        super(cause, msg, args);
    }
}
