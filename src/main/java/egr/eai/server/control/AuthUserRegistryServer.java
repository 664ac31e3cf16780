/*
 * Declares a single-method RPC program that registers an authenticated user with an expiration
 * policy and lifetime and returns a string.
 */
package egr.eai.server.control;

import egr.eai.fw.auth.ExpirationPolicy;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.time.Duration;
import java.util.Set;

@RPCProgram (module = "esc", name = "AuthUserRegistry")
public interface AuthUserRegistryServer
{
    @RPCMethod (id = 1, name = "addUser")
    public String addAuthenticatedUser (
        String userId, String userName, Set<String> asWho, ExpirationPolicy expPolic, Duration lifeTime)
            throws RPCException;
}
