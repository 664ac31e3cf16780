/*
 * Final StartupFileException with no state of its own; its four constructors forward a plain
 * message or a template with arguments, optionally preceded by the inner cause.
 */
package egr.eai.fw;

/**
 * Signals that the startup file name was invalid.
 */
public final class StartupFileNameException extends StartupFileException
{
    private static final long serialVersionUID = -2977192185808448126L;

    public StartupFileNameException(String msg) {
        super(msg);
    }

    public StartupFileNameException(String msg, Object... args) {
        super(msg, args);
    }

    public StartupFileNameException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    public StartupFileNameException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
