/*
 * Hands out a Transport through acquire and takes it back through release.
 */
package egr.generic.rpc;

public interface TransportProvider {

    Transport acquire() throws RPCException;

    void release(Transport trans) throws RPCException;

}
