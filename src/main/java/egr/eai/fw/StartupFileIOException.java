package egr.eai.fw;

/**
 * Signals that a general I/O error occurred while reading or writing the startup file.
 */
public final class StartupFileIOException extends StartupFileException
{
    private static final long serialVersionUID = -1440104659485749718L;

    public StartupFileIOException(String msg) {
        super(msg);
    }

    /**
     * Java picks the String-only overload when no args are passed.
     */
    public StartupFileIOException(String msg, Object... args) {
        super(msg, args);
    }

    public StartupFileIOException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    /**
     * innerExcep is passed on as the cause, and args fill the format in msg.
     */
    public StartupFileIOException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
