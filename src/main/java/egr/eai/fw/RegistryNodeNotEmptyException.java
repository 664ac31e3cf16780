/*
 * Registry exception exposing all four RegistryException constructor forms: a plain message or a
 * template with arguments, each with or without an inner cause, passed through unchanged.
 */
package egr.eai.fw;

public class RegistryNodeNotEmptyException extends RegistryException
{
    private static final long serialVersionUID = -3943419750003221625L;

    public RegistryNodeNotEmptyException(String msg) {
        super(msg);
    }

    public RegistryNodeNotEmptyException(String msg, Object... args) {
        super(msg, args);
    }

    public RegistryNodeNotEmptyException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    public RegistryNodeNotEmptyException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
