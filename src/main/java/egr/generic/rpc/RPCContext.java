package egr.generic.rpc;

import java.net.URI;

/**
 * RPC caller context.
 */
public abstract class RPCContext
{
    /**
     * Subclasses supply getServerBase; this base class holds no state.
     */
    protected RPCContext () {}


    /**
     * Returns the base URI of the server on which the caller is running.
     *
     * @return  URI pointing to the caller server
     */
    public abstract URI getServerBase ();
}
