/*
 * Parses the options of an add-auth-user command line into a data root, user name, role set,
 * expiration policy and expiration time, then asks the authenticated-user registry server to
 * register the user and prints the token it returns. Options are scanned from the second argument
 * on, until the first non-option word or "--", and any word left over is a syntax error. A
 * procedure failure reported by the server is rethrown as a command error carrying only the
 * server's message, while other RPC errors are wrapped with a fixed message.
 */
package egr.esc;

import egr.eai.fw.auth.ExpirationPolicy;
import egr.eai.server.control.AuthUserRegistryServer;
import egr.generic.Immutable;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCException;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

final class AddAuthUserCommand extends Command
{
    /**
     * Registry proxy supplied by the dispatcher; each run makes exactly one call on it.
     */
    private final AuthUserRegistryServer m_authUsrReg;

    AddAuthUserCommand(AuthUserRegistryServer authUsrReg)
    {
        m_authUsrReg = authUsrReg;
    }

    @Override
    void run(final List<String> args)
        throws CommandException
    {
        // Index 0 holds the command name, which prefixes every error message, so option scanning
        // starts at 1.
        int argi = 1;
        final int numArgs = args.size();

        // Values sent to the server when the matching option is absent: empty data root and user
        // name, no roles, single-use policy and a one-minute lifetime.
        String dataRoot = "";

        String userName = "";

        SortedArraySet<String> grantedRoles = new SortedArraySet<>();

        ExpirationPolicy expirationPolicy = ExpirationPolicy.SingleUse;

        Duration expirationTime = Duration.ofMinutes(1L);

        // Options that take a value move argi onto that value inside the switch, so the loop's own
        // increment then lands on the next option.
        for (; argi < numArgs; ++argi) {
            final String arg = args.get(argi);

            // A bare word ends option parsing; the check after the loop then rejects it.
            if (!arg.startsWith("-")) {
                break;
            }

            if (arg.equals("--")) {
                // Step past "--" itself so that argi equals numArgs when nothing follows it.
                ++argi;
                break;
            }

            switch (arg) {
            case "-D":
            case "--data-domain":
                // The pre-increment moves argi onto the value; reaching numArgs means the option
                // was the last argument.
                if (++argi == numArgs) {
                    throw new SyntaxException(
                        "%s: option %s requires an additional argument",
                        args.get(0),
                        arg);
                }
                dataRoot = args.get(argi);
                break;
            case "-U":
            case "--user":
                if (++argi == numArgs) {
                    throw new SyntaxException(
                        "%s: option %s requires an additional argument",
                        args.get(0),
                        arg);
                }
                userName = args.get(argi);
                break;
            case "-R":
            case "--roles":
                if (++argi == numArgs) {
                    throw new SyntaxException(
                        "%s: option %s requires an additional argument",
                        args.get(0),
                        arg);
                }
                // The value is split on commas and merged into the set, so repeated -R options
                // accumulate and duplicate names collapse; for example "-R a,b -R b,c" yields {a,
                // b, c}.
                grantedRoles.addAll(Immutable.wrap(Strings.gSplit(args.get(argi), ',')));
                break;
            case "-p":
            case "--expiration-policy":
                if (++argi == numArgs) {
                    throw new SyntaxException(
                        "%s: option %s requires an additional argument",
                        args.get(0),
                        arg);
                }
                // Policy names may be abbreviated and are matched ignoring case
                final String s = args.get(argi).toLowerCase(Locale.ROOT);
                // The minimum prefix lengths keep matches unambiguous: "d" alone selects Default,
                // "s" is rejected because it fits both SingleUse and Session, and "si" or "se"
                // select one of them.
                if (s.length() >= 1 && "default".startsWith(s)) {
                   expirationPolicy = ExpirationPolicy.Default;
                } else if (s.length() >= 2 && "singleuse".startsWith(s)) {
                    expirationPolicy = ExpirationPolicy.SingleUse;
                } else if (s.length() >= 2 && "session".startsWith(s)) {
                    expirationPolicy = ExpirationPolicy.Session;
                } else {
                    throw new SyntaxException(
                        "%s: value of option %s must be one of D(efault), Si(ngleUse) or Se(ssion) (ignoring case)",
                        args.get(0),
                        arg);
                }
                break;
            case "-t":
            case "--expiration-time":
                if (++argi == numArgs) {
                    throw new SyntaxException(
                        "%s: option %s requires an additional argument",
                        args.get(0),
                        arg);
                }
                try {
                    // Duration.parse takes ISO-8601 durations, for example "PT30S" for thirty
                    // seconds or "PT2H" for two hours.
                    expirationTime = Duration.parse(args.get(argi));
                } catch (final DateTimeParseException e) {
                    throw new SyntaxException(
                        "%s: value of option %s is not a valid duration",
                        args.get(0),
                        arg);
                }
                break;
            default:
                throw new SyntaxException("%s: unknown option '%s'", args.get(0), arg);
            }
        }

        // This holds only when a non-option word stopped the loop, including any word that follows
        // "--".
        if (argi != numArgs) {
            throw new SyntaxException("%s: command does not accept any non-option arguments", args.get(0));
        }

        try {
            final String authToken = m_authUsrReg.addAuthenticatedUser(
                dataRoot,
                userName,
                grantedRoles,
                expirationPolicy,
                expirationTime);
            printf("%s\n", authToken);
        } catch (final ProcedureFailureException e) {
            throw new CommandException(e.getMessage());
        } catch (final RPCException e) {
            throw new CommandException(e, "failed to add authenticated user");
        }
    }
}
