/*
 * Abstract base for the registration exceptions in this package, itself an EAIException. The
 * constructors are protected, so only subclasses are created, and each forwards the message,
 * arguments and cause unchanged.
 */
package egr.eai.dsr;

import egr.eai.exceptions.EAIException;

public abstract class DataRegistrationException extends EAIException {

	private static final long serialVersionUID = 902214900271095394L;

	protected DataRegistrationException(String msg) {
		super(msg);
	}

	protected DataRegistrationException(String msg, Object... args) {
		super(msg, args);
	}

	protected DataRegistrationException(Throwable cause, String msg) {
		super(cause, msg);
	}

	protected DataRegistrationException(Throwable cause, String msg,
			Object... args) {
		super(cause, msg, args);
	}
}
