/*
 * Abstract base whose four protected constructors pass a message, or a message template with
 * arguments, with or without an inner cause, straight to EAIException; subclasses pick which forms
 * to offer.
 */
package egr.eai.fw;

import egr.eai.exceptions.EAIException;

/**
 * Base class for registry-related exceptions.
 */
public abstract class RegistryException extends EAIException
{
    private static final long serialVersionUID = -136065980585307644L;

    protected RegistryException(String msg) {
        super(msg);
    }

    protected RegistryException(String msg, Object... args) {
        super(msg, args);
    }

    protected RegistryException(Throwable innerExcep, String msg) {
        super(innerExcep, msg);
    }

    protected RegistryException(Throwable innerExcep, String msg, Object... args) {
        super(innerExcep, msg, args);
    }
}

// end of file
