/*
 * Base for control-client commands: run receives the whole argument list with the command name
 * first, and printf writes to standard output using locale-neutral formatting.
 */
package egr.esc;

import java.util.List;
import java.util.Locale;

abstract class Command
{
    abstract void run(final List<String> args)
        throws CommandException;

    protected final void printf(
        final String format,
        final Object... args)
    {
        System.out.printf(Locale.ROOT, format, args);
    }
}
