package egr.eai.fw;

/**
 * Base class for exceptions related to the loading of a startup file.
 */
public abstract class StartupFileException extends FrameworkException
{
    private static final long serialVersionUID = -2667127820750864639L;

    /**
     * Protected because the class is abstract; the concrete subclasses forward to these.
     */
    protected StartupFileException(String msg) {
        super(msg);
    }

    /**
     * A call without args binds to the String-only overload instead of this one.
     */
    protected StartupFileException(String msg, Object... args) {
        super(msg, args);
    }

    protected StartupFileException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    protected StartupFileException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
