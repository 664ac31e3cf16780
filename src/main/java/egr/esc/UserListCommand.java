/*
 * Prints either the admin roles or the users of a data domain, one per line, fetched with a single
 * server call. No positional arguments are accepted. Each user line pads the name to the longest
 * name's width and then lists that user's roles joined with commas.
 */
package egr.esc;

import egr.eai.fw.auth.UserInformation;
import egr.eai.server.control.UserDatabaseServer;
import egr.generic.Strings;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

final
class UserListCommand extends Command {

  private final UserDatabaseServer m_userDbSrv;

  UserListCommand(UserDatabaseServer userDbSrv) { m_userDbSrv = userDbSrv; }

  @Override
  void run(List<String> args) throws CommandException {
    
    int          i, n  = args.size();
    boolean   aFlag    = false;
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
        default: throw new SyntaxException("%s: unknown option '%s'",
                                           args.get(0), arg);
      }
    }
    if(i != n)
      throw new SyntaxException("%s: unexpected argument", args.get(0));
    
    try {
      if(aFlag)
           for(String adminRole : m_userDbSrv.listAdminRoles(dataDomain))
             printf("%s\n", adminRole);
      else {
        Collection<UserInformation> userInfos=m_userDbSrv.listUsers(dataDomain);
        // Width of the name column; an empty user list gives 0, and the loop below then prints
        // nothing.
        int        mxLen = userInfos.stream().mapToInt((uI) -> uI.getName().length()).max().orElse(0);
        // Builds the per-line format. For a longest name of 5 it becomes "%-5s    %s\n", so "bob"
        // with roles r1 and r2 prints as "bob      r1,r2". Locale.ROOT keeps the formatted width
        // independent of the default locale.
        String       fmt = String.format(Locale.ROOT, "%%-%ds    %%s\n", mxLen);
        for(UserInformation userInfo: userInfos)
          printf(fmt, userInfo.getName(), Strings.gJoin(userInfo.getRoles(),","));
      }
    }
    catch(ProcedureFailureException e) {
      throw new CommandException(e.getMessage());
    }
    catch(RPCException e) {
      throw new CommandException(e, "failed to list %s",
                                 aFlag? "admin roles" : "users");
    }
  }
}
