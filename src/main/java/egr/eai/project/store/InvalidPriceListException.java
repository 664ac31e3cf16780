package egr.eai.project.store;

/**
 * An invalid price list is used.
 */
public class InvalidPriceListException extends ProjectStoreException
{
    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1085705681459871251L;

    /**
     * Construct a new exception with the specified detail message.
     * @param msg the detail message
     */
    public InvalidPriceListException(String msg)
    {
        super(msg);
    }

    /**
     * Construct a new exception with the specified detail message that is constructed from the provided format string and
     * arguments.
     * @param msg The format string to generate the detail message of the exception using.
     * @param args The arguments that are associated with the format string.
     */
    public InvalidPriceListException(String msg, Object... args)
    {
        // A call with only a message binds to the one-argument constructor, because Java prefers
        // the non-varargs overload.
        super(msg, args);
    }

    /**
     * Construct a new exception with the specified detail message and cause.
     * @param cause the cause.
     * @param msg the detail message.
     */
    public InvalidPriceListException(Throwable cause, String msg)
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
    public InvalidPriceListException(Throwable cause, String msg, Object... args)
    {
        // A call with only a cause and a message binds to the two-argument constructor instead of
        // this one.
        super(cause, msg, args);
    }
}
