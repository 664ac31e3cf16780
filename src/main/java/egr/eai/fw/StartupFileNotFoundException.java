/*
 * Final StartupFileException that adds nothing beyond its four forwarding constructors: plain
 * message, template with arguments, and both of these with an inner cause to chain.
 */
package egr.eai.fw;

/**
 * Signals that the startup file could not be located.
 */
public final class StartupFileNotFoundException extends StartupFileException
{
    private static final long serialVersionUID = 8341310998086231830L;

    public StartupFileNotFoundException(String msg) {
        super(msg);
    }

    public StartupFileNotFoundException(String msg, Object... args) {
        super(msg, args);
    }

    public StartupFileNotFoundException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    public StartupFileNotFoundException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
