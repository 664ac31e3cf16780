package egr.eai.fw;

/**
 * Thrown when an access to the backing store of the registry fails.
 */
public class RegistryBackingStoreException extends RegistryException
{
    private static final long serialVersionUID = -4523442037137568997L;

    public RegistryBackingStoreException(String msg) {
        super(msg);
    }

    /**
     * A call with only msg binds to the single-argument constructor, not to this one with an empty
     * args array.
     */
    public RegistryBackingStoreException(String msg, Object... args) {
        super(msg, args);
    }

    public RegistryBackingStoreException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    /**
     * Chosen only when format arguments follow msg.
     */
    public RegistryBackingStoreException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
