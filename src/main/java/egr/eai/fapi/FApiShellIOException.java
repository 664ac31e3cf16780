package egr.eai.fapi;

/**
 * Exception for I/O errors in the communication with the {@link IFApiShell}.
 */
public class FApiShellIOException extends FApiShellException
{
    /** Typical. */
    private static final long serialVersionUID = -1897131895576159439L;

    /**
     * @param msg Message
     */
    public FApiShellIOException(final String msg)
    {
        // A call with only a message binds here, not to the varargs overload, since Java prefers
        // the fixed-arity match.
        super(msg);
    }

    /**
     * @param cause Cause
     * @param msg Message
     */
    public FApiShellIOException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * @param msg Format string for the message
     * @param args Format arguments
     */
    public FApiShellIOException(final String msg, final Object... args)
    {
        super(msg, args);
    }

    /**
     * @param cause Cause
     * @param msg Message format string
     * @param args Format arguments
     */
    public FApiShellIOException(final Throwable cause, final String msg, final Object... args)
    {
        super(cause, msg, args);
    }
}
