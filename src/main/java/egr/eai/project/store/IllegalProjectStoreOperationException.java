package egr.eai.project.store;

/**
 * Thrown when the store refuses an operation. saveProject uses it for an invalid step and
 * restoreProjectStore uses it for an aborted restore.
 */
public class IllegalProjectStoreOperationException extends ProjectStoreException
{
    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 5902113156101482576L;

    /**
     * Construct a new exception with the specified detail message.
     * @param msg The detail message of the exception.
     */
    public IllegalProjectStoreOperationException(String msg)
    {
        super(msg);
    }

    /**
     * Construct a new exception with the specified detail message that is constructed from the provided format string and
     * arguments.
     * @param msg The format string to generate the detail message of the exception using.
     * @param args The arguments that are associated with the format string.
     */
    public IllegalProjectStoreOperationException(String msg, Object... args)
    {
        // A call with only a message binds to the one-argument constructor, not to this one with
        // empty args, because Java prefers the non-varargs overload.
        super(msg, args);
    }

    /**
     * Construct a new exception with the specified detail message and cause.
     * @param cause The cause.
     * @param msg The detail message.
     */
    public IllegalProjectStoreOperationException(Throwable cause, String msg)
    {
        super(cause, msg);
    }

    /**
     * Construct a new exception with the specified detail message and cause that is constructed from the provided format string and
     * arguments.
     * @param cause The cause.
     * @param msg The format string to generate the detail message of the exception using.
     * @param args The arguments that are associated with the format string.
     */
    public IllegalProjectStoreOperationException(Throwable cause, String msg, Object... args)
    {
        // A call with only a cause and a message binds to the two-argument constructor instead of
        // this one.
        super(cause, msg, args);
    }
}
