/*
 * Declares the RPC program Session, which handles session lifecycle: openSession takes string
 * arguments and returns a UUID, which keepAlive and closeSession then take.
 */
package egr.eai.rpc.session;

import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.Map;
import java.util.UUID;

@RPCProgram(name = "Session")
public interface PSessionManager
{
   @RPCMethod(id = 1)
   boolean hasOpenSession() throws RPCException;

   /**
    * Only the returned UUID identifies the session in later calls.
    */
   @RPCMethod(id = 3)
   UUID openSession(Map<String, String> i_args) throws RPCException;

   @RPCMethod(id = 4)
   void closeSession(UUID i_sessionId) throws RPCException;

   @RPCMethod(id = 5)
   boolean keepAlive(UUID i_sessionId) throws RPCException;
}
