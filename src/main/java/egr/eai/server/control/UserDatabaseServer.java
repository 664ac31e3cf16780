/*
 * Declares the RPC program for user and admin role management: listing by filter string, adding,
 * modifying and deleting users, plus listing, adding and deleting admin roles. Each method carries
 * an id, and no two share one within the program. Every call can fail with RPCException.
 */
package egr.eai.server.control;

import egr.eai.fw.auth.UserInformation;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.Collection;

@RPCProgram (module = "esc", name = "Users")
public interface UserDatabaseServer
{
    @RPCMethod (id = 1, name = "list")
    public Collection<UserInformation> listUsers (String filter) throws RPCException;

    @RPCMethod (id = 2, name = "add")
    public void addUser (String userName, String password, String newPasswd, Collection<String> asWho)
        throws RPCException;

    // The disable flags arrive as a plain int, so several flags may be combined in the one value.
    @RPCMethod (id = 3, name = "modify")
    public void modifyUser (
        String userName, String oldPasswd, String newPasswd, int disableFlags, Collection<String> asWho)
            throws RPCException;

    // One call takes a whole collection of user names and a cascade switch, beside a single user
    // name.
    @RPCMethod (id = 4, name = "delete")
    public void deleteUsers (String userName, Collection<String> userNames, boolean cascade) throws RPCException;

    @RPCMethod (id = 5, name = "listAdmin")
    public Collection<String> listAdminRoles (String filter) throws RPCException;

    @RPCMethod (id = 6, name = "addAdmin")
    public void addAdminRole (String userName, String newPasswd) throws RPCException;

    @RPCMethod (id = 7, name = "deleteAdmin")
    public void deleteAdminRoles (String userName, Collection<String> roleNames, boolean cascade) throws RPCException;
}
