package egr.eai.fw;

/**
 * Thrown whenever a registry node has been removed.
 */
public class RegistryNodeRemovedException extends RegistryException
{
    private static final long serialVersionUID = 7816460580844422037L;

    public RegistryNodeRemovedException(Throwable innerExcep, IRegNode node) {
        // The node fills the %s of the message; innerExcep becomes the cause.
        super(innerExcep, "%s has been removed", node);
    }
}

// end of file
