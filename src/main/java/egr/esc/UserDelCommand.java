/*
 * Deletes users, or with -A their admin roles, in one data domain through a single server call.
 * Every argument after the options is a user name, and -i sets a flag that is passed to the server
 * along with the list.
 */
package egr.esc;

import egr.eai.server.control.UserDatabaseServer;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;

import java.util.List;

final
class UserDelCommand extends Command {

  private final UserDatabaseServer m_userDbSrv;

  UserDelCommand(UserDatabaseServer userDbSrv) { m_userDbSrv = userDbSrv; }

  @Override
  void run(List<String> args) throws CommandException {
    
    int          i, n  = args.size();
    boolean   aFlag    = false;
    boolean iuFlag     = false;
    String dataDomain  = "";
    for(i = 1; i < n; ++i) {
      String arg = args.get(i);
      if(!arg.startsWith("-")) break;
      if(arg.equals("--")) { ++i; break; }

      switch(arg) {

        case "-D": case "--data-domain": {
          if(++i == n)
            throw new SyntaxException("%s: option " +
              "--data-domain requires an additional argument", args.get(0));
          dataDomain = args.get(i); continue;
        }
        case "-A":
          aFlag = true; continue;
        case "-i": case "--ignore-unknown":
          iuFlag = true; continue;
        default: throw new SyntaxException("%s: unknown option '%s'",
                                           args.get(0), arg);
      }
    }
    // The names are a view of args from the first non-option onward; with no names this is an
    // empty list, which is passed on without any check here.
    List<String> user= args.subList(i, n);
    
    try {
      if(aFlag)
           m_userDbSrv.deleteAdminRoles(dataDomain, user, iuFlag);
      else m_userDbSrv.deleteUsers(dataDomain, user, iuFlag);
    }
    catch(ProcedureFailureException e) {
      throw new CommandException(e.getMessage());
    }
    catch(RPCException e) {
      throw new CommandException(e, "failed to delete %s",
                                 aFlag? "admin role(s)" : "user(s)");
    }
  }
}
