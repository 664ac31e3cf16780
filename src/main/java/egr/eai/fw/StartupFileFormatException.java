/*
 * Final StartupFileException that only forwards its arguments; it offers a plain message or a
 * message template with arguments, each with or without an inner cause, so an underlying error can
 * be chained.
 */
package egr.eai.fw;

/**
 * Signals that the startup file could not be parsed.
 */
public final class StartupFileFormatException extends StartupFileException
{
    private static final long serialVersionUID = 7296717741365327781L;

    public StartupFileFormatException(String msg) {
        super(msg);
    }

    public StartupFileFormatException(String msg, Object... args) {
        super(msg, args);
    }

    public StartupFileFormatException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    public StartupFileFormatException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
