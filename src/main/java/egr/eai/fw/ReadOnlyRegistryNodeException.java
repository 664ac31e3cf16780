/*
 * Registry exception whose message comes from the template "%s is read-only" filled with the node.
 */
package egr.eai.fw;

public class ReadOnlyRegistryNodeException extends RegistryException
{
    private static final long serialVersionUID = -1969574457266094968L;

    public ReadOnlyRegistryNodeException(IRegNode node) {
        super("%s is read-only", node);
    }
}
