package egr.eai.fapi;

/**
 * Base class for exceptions caused by logical errors on the 1-1 {@link IFApiShell} level.
 */
public class FApiShellStateException extends FApiShellException
{
    /** Typical. */
    private static final long serialVersionUID = -4579757819627711511L;

    /**
     * @param msg Message
     */
    public FApiShellStateException(final String msg)
    {
        // A call with only a message binds here, not to the varargs overload, since Java prefers
        // the fixed-arity match.
        super(msg);
    }

    /**
     * @param cause Cause
     * @param msg Message
     */
    public FApiShellStateException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * @param msg Format string for the message
     * @param args Format arguments
     */
    public FApiShellStateException(final String msg, final Object... args)
    {
        super(msg, args);
    }

    /**
     * @param cause Cause
     * @param msg Message format string
     * @param args Format arguments
     */
    public FApiShellStateException(final Throwable cause, final String msg, final Object... args)
    {
        super(cause, msg, args);
    }
}
