/*
 * Adds a user to a data domain with a password and optional roles, or with -A grants the admin
 * role to the named user. Options are parsed first and conflicting combinations rejected. When no
 * password was given, it is read twice from the console. One server call then makes the change,
 * and server failures become CommandExceptions that keep the server's message for procedure
 * failures.
 */
package egr.esc;

import egr.eai.server.control.UserDatabaseServer;
import egr.generic.Immutable;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;

import java.io.Console;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

class UserAddCommand extends Command {

  private final UserDatabaseServer m_userDbSrv;

  UserAddCommand(UserDatabaseServer userDbSrv) { m_userDbSrv = userDbSrv; }

  @Override
  void run(List<String> args) throws CommandException {
    
    int          i, n  = args.size();
    boolean   aFlag    = false;
    boolean   roles    = false;
    boolean   password = false;
    String dataDomain  = "";
    // Roles from repeated -R options accumulate in one sorted set, so duplicates collapse; for
    // example -R a,b -R b,c yields {a, b, c}.
    Set<String> userRoles = new SortedArraySet<String>();
    String    pwValue  = "";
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
        case "-R": case "--roles": {
          if(++i == n)
            throw new SyntaxException("%s: option " +
              "--roles requires an additional argument", args.get(0));
          userRoles.addAll(Immutable.wrap(Strings.gSplit(args.get(i), ',')));
          roles = true; continue;
        }
        case "-p": case "--password": {
          if(++i == n)
            throw new SyntaxException("%s: option " +
              "--password requires an additional argument", args.get(0));
          password = true; pwValue = args.get(i); continue;
        }
        default:
          throw new SyntaxException("%s: unknown option '%s'",
                                    args.get(0), arg);
      }
    }
    // Exactly one argument, the user name, must remain after the options.
    if(n - i != 1)
      throw new SyntaxException("%s: one additional argument " + 
                                "(user name) expected", args.get(0));
    String  userName = args.get(i);

    // -A takes only a user name, so role or password options given with it are rejected.
    if(aFlag) {
      if(roles)
        throw new SyntaxException("%s: -A and -R|--roles are mutually " +
                                  "exclusive", args.get(0));
      if(password)
        throw new SyntaxException("%s: -A and -p|--password are mutually " +
                                  "exclusive", args.get(0));
    }
    else if(pwValue.isEmpty()) {
      Console console = System.console();
      if(console == null)
        throw new CommandException("%s: no console to query password from",
                                   args.get(0));
      // The retype prompt is skipped when the first read hit end of input; a null from either read
      // aborts the command.
      char[] passwd = console.readPassword("Password: "), cpy = null;
      if(passwd != null)
        cpy = console.readPassword("Retype password: ");
      if(passwd == null || cpy == null)
        throw new CommandException("%s: end-of-input reading password",
                                   args.get(0));
      if(!Arrays.equals(passwd, cpy))
        throw new CommandException("%s: passwords do not match", args.get(0));

      pwValue = new String(passwd);
    }
    
    try {
      // With -A the role set and password are never used, because their options were rejected
      // above.
      if(aFlag)
           m_userDbSrv.addAdminRole(dataDomain, userName);
      else m_userDbSrv.addUser(dataDomain, userName, pwValue, userRoles);
    }
    catch(ProcedureFailureException e) {
      throw new CommandException(e.getMessage());
    }
    catch(RPCException e) {
      throw new CommandException(e, "failed to add %s", aFlag? "admin role" : "user");
    }
  }
}
