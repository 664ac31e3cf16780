/*
 * Checked base exception for web-service faults. The message is built once, at construction: msg
 * is applied as a format string to args, then one line is appended for each exception in the cause
 * chain.
 */
package egr.eai.ws;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

public abstract class WebServiceFault extends Exception
{
    private static final long serialVersionUID = 6465362479190537951L;

    //========================================================================
    // Interface
    //========================================================================

    protected WebServiceFault(String msg, Object... args)
    {
        // With no cause and no args, format returns msg unchanged.
        super(format(null, msg, args));
    }

    protected WebServiceFault(Throwable cause, String msg, Object... args)
    {
        super(format(cause, msg, args), cause);
    }

    //========================================================================
    // Exception
    //========================================================================

    @GDCElement(id = 1)
    @Override
    public @GDCNullable String getMessage()
    {
        // Overridden so that getMessage carries the GDC element id and nullable markers.
        return super.getMessage();
    }

    //========================================================================
    // Static Helper Functions
    //========================================================================

    private static String format(Throwable cause, String msg, Object... args)
    {
        // Null args and empty args are treated alike. With no cause either, msg is returned
        // unformatted, so a '%' in it is never interpreted.
        final boolean nullArgs = args == null || args.length == 0;

        if (nullArgs && cause == null)
            return msg;

        StringBuilder sb = new StringBuilder();

        if (nullArgs)
            sb.append(msg);
        else {
            try {
                // Locale.ROOT makes the output independent of the default locale. A
                // format/argument mismatch falls back to the raw msg.
                new Formatter(sb, Locale.ROOT).format(msg, args);
            }
            catch (IllegalFormatException ex) {
                // Discards any partly formatted output before writing the raw text.
                sb.setLength(0);
                sb.append(msg);
            }
        }

        // Each cause adds a "caused by: ClassName" line, with ": message" appended unless the
        // message is null or equals the next cause's toString. For example, new
        // RuntimeException(new IOException("x")) produces "caused by: java.lang.RuntimeException"
        // and then "caused by: java.io.IOException: x".
        while (cause != null) {
            sb.append('\n');
            sb.append("    caused by: ");

            sb.append(cause.getClass().getName());
            String message = cause.getMessage();

            cause = cause.getCause();

            if (message == null || (cause != null && message.equals(cause.toString())))
                continue;

            sb.append(": ");
            sb.append(message);
        }

        return sb.toString();
    }
}
