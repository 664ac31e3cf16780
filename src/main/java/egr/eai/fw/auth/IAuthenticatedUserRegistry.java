/*
 * Declares a service that adds a user with a password, roles, expiration policy and duration, and
 * looks up a user's information within a session.
 */
package egr.eai.fw.auth;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IService;
import egr.eai.fw.ISession;

import java.time.Duration;
import java.util.Set;

public interface IAuthenticatedUserRegistry
extends IService
{
    public String addUser(String userName, String password, Set<String> roles, ExpirationPolicy mode, Duration expirationTime) throws ArgumentException;
    
    public UserInformation getUser(ISession session, String userName);
}
