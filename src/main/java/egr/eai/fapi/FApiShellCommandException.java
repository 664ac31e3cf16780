package egr.eai.fapi;

/**
 * Base class for exceptions caused by command formulation errors detected on the Java side.
 */
public class FApiShellCommandException extends FApiShellException
{
    /** Typical. */
    private static final long serialVersionUID = 6000714427376242842L;

    /**
     * @param msg Message
     */
    public FApiShellCommandException(final String msg)
    {
        // A call with only a message binds here, not to the varargs overload, because Java prefers
        // a fixed-arity match.
        super(msg);
    }

    /**
     * @param msg Format string for the message
     * @param args Format arguments
     */
    public FApiShellCommandException(final String msg, final Object... args)
    {
        super(msg, args);
    }

    /**
     * @param cause Cause
     * @param msg Message
     */
    public FApiShellCommandException(final Throwable cause, final String msg)
    {
        super(cause, msg);
    }

    /**
     * @param cause Cause
     * @param msg Message format string
     * @param args Format arguments
     */
    public FApiShellCommandException(final Throwable cause, final String msg, final Object... args)
    {
        super(cause, msg, args);
    }
}
