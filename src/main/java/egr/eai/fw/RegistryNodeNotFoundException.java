package egr.eai.fw;

/**
 * Thrown whenever a requested node in the registry cannot be located.
 */
public class RegistryNodeNotFoundException extends RegistryException
{
    private static final long serialVersionUID = 3837784910423031489L;

     public RegistryNodeNotFoundException(IRegNode parent, String lookFor) {
        // lookFor fills the first placeholder and parent the second.
        super("registry node with name '%s' not found in %s", lookFor, parent);
    }

    public RegistryNodeNotFoundException(String msg) {
        super(msg);
    }
}

// end of file
