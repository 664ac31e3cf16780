/*
 * Changes a user's password and roles in a data domain through a single modifyUser call. -R names
 * roles and may repeat; -a appends them, -r removes them, and with neither they replace the
 * current roles. The password comes from -p, or with -q is read twice from the console. Mode and
 * role set are settled before the call, so the server always receives a mode character and a
 * non-null set.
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

final
class UserModCommand extends Command {

  private final UserDatabaseServer m_userDbSrv;

  UserModCommand(UserDatabaseServer userDbSrv) { m_userDbSrv = userDbSrv; }

  @Override
  void run(List<String> args) throws CommandException {
    
    int          i, n  = args.size();
    String dataDomain  = "";
    String    pwValue  = "";
    Character opM      = null;
    Set<String> userRoles = null;
    boolean      askPw = false;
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
        case "-a": case "--append": {
          // -a and -r overwrite each other, so whichever is given last decides the mode.
          opM = 'a'; continue;
        }
        case "-r": case "--remove": {
          opM = 'r'; continue;
        }
        case "-R": case "--roles": {
          if(++i == n)
            throw new SyntaxException("%s: option " +
              "--roles requires an additional argument", args.get(0));
          // The set is created on the first -R only, so a null set later means no roles were
          // named.
          if(userRoles == null) userRoles = new SortedArraySet<String>();
          userRoles.addAll(Immutable.wrap(Strings.gSplit(args.get(i), ',')));
          continue;
        }
        case "-p": case "--password": {
          if(++i == n)
            throw new SyntaxException("%s: option " +
              "--password requires an additional argument", args.get(0));
          pwValue = args.get(i); continue;
        }
        case "-q": case "--query-password": {
          askPw = true; continue;
        }
        default:
          throw new SyntaxException("%s: unknown option '%s'",
                                    args.get(0), arg);
      }
    }
    if(n - i != 1)
      throw new SyntaxException("%s: one additional argument " + 
                                "(user name) expected", args.get(0));
    String  userName = args.get(i);

    // -q wins over -p: the password read from the console replaces any value given with -p.
    if(askPw) {
      Console console = System.console();
      if(console == null)
        throw new CommandException("%s: no console to query password from",
                                   args.get(0));
      char[] passwd = console.readPassword("Password: ");
      char[] cpy    = null;
      // The retype prompt is read only when the first prompt returned a password; a null from
      // either read means end of input.
      if(passwd != null)
        cpy = console.readPassword("Retype password: ");
      if(passwd == null || cpy == null)
        throw new CommandException("%s: end-of-input reading password",
                                   args.get(0));
      if(!Arrays.equals(passwd, cpy))
        throw new CommandException("%s: passwords do not match", args.get(0));

      pwValue = new String(passwd);
    }

    // without -a/-r, given roles replace the current ones ('s'), otherwise nothing is added
    if(opM == null) opM = userRoles == null? 'a' : 's';
    // An empty set is passed when no roles were named, so with the resulting mode 'a' nothing is
    // appended.
    if(userRoles == null)
      userRoles = Immutable.emptySet();

    try {
      // pwValue is still the empty string when neither -p nor -q was given.
      m_userDbSrv.modifyUser(dataDomain, userName, pwValue, opM,
                             userRoles);
    }
    catch(ProcedureFailureException e) {
      // Procedure failures keep only the server's message; other RPC errors are wrapped together
      // with their cause.
      throw new CommandException(e.getMessage());
    }
    catch(RPCException e) {
      throw new CommandException(e, "failed to modify user");
    }
  }
}
