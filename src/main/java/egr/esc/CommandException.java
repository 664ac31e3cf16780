/*
 * Error raised by commands, with constructors for a plain message, a format with arguments, and
 * either of these with a cause, all handed to the parent exception.
 */
package egr.esc;

import egr.eai.exceptions.EAIException;

class CommandException extends EAIException
{
    CommandException(final String message)
    {
        super(message);
    }

    CommandException(
        final String format,
        final Object... args)
    {
        super(format, args);
    }

    CommandException(final Throwable cause,
                     final String message)
    {
        super(cause, message);
    }

    CommandException(final Throwable cause,
                     final String format,
                     final Object... args)
    {
        super(cause, format, args);
    }
}
