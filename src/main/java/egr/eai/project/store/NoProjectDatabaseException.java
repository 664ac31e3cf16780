package egr.eai.project.store;

/**
 * No project database is available.
 */
public class NoProjectDatabaseException extends ProjectStoreInitializationException
{
    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 7767018145667592507L;

    /**
     * Construct a new exception with the specified detail message.
     * @param msg the detail message
     */
    public NoProjectDatabaseException(String msg)
    {
        super(msg);
    }

    /**
     * Construct a new exception with the specified detail message that is constructed from the provided format string and
     * arguments.
     * @param msg The format string to generate the detail message of the exception using.
     * @param args The arguments that are associated with the format string.
     */
    public NoProjectDatabaseException(String msg, Object... args)
    {
        // A call with only a message binds to the one-argument constructor, because Java prefers
        // the non-varargs overload.
        super(msg, args);
    }

}
