package egr.eai.fw;

import egr.eai.exceptions.EAIException;

/**
 * An exception that refers to the execution of the application framework.
 */
public abstract class FrameworkException extends EAIException
{
    /**
     * Fixed so serialized subclasses stay compatible across builds.
     */
    private static final long serialVersionUID = -2750755200221774959L;

    /**
     * Constructs a new framework execution exception with the specified detail message.
     * 
     * @param msg
     *            a descriptive message
     */
    public FrameworkException(String msg)
    {
        super(msg);
    }

    /**
     * Constructs a new framework execution exception with the specified detail message.
     * 
     * @param msg
     *            a descriptive message
     */
    public FrameworkException(String msg, Object... args)
    {
        // A message-only call resolves to the (String) constructor, not to this one with an empty
        // args array.
        super(msg, args);
    }

    /**
     * Constructs a new framework execution exception with the specified cause and detail message.
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt> value is permitted,
     *            and indicates that the cause is nonexistent or unknown.)
     * @param msg
     *            a descriptive message
     */
    public FrameworkException(Throwable cause, String msg)
    {
        // The cause must come first. A Throwable passed after the message selects the (msg, args)
        // overload, and the cause then becomes a format argument rather than the cause.
        super(cause, msg);
    }

    /**
     * Constructs a new framework execution exception with the specified cause and detail message.
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt> value is permitted,
     *            and indicates that the cause is nonexistent or unknown.)
     * @param msg
     *            a descriptive message
     */
    public FrameworkException(Throwable cause, String msg, Object... args)
    {
        super(cause, msg, args);
    }
}
