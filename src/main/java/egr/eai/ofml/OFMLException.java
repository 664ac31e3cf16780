package egr.eai.ofml;

import egr.eai.exceptions.EAIException;

/**
 * Abstract base class for every exception concerning the OFML module.
 *
 * 
 */
public abstract class OFMLException extends EAIException{
	private static final long serialVersionUID = 2670087157867475685L;

	/**
	 * Constructs a new exception with a detailed message.
	 * @param message the detailed message.
	 */
	protected OFMLException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with a detail message given by a pattern which
	 * may take arguments. The arguments of this method are applied to the
	 * Formatter from the java base library to generate the detailed message.
	 *
	 * @param message the detail message pattern.
	 * @param args possible arguments
	 *
	 * @see java.lang.String#format(String, Object...)
	 */
	protected OFMLException(String message, Object... args) {
		// A call with only a message resolves to the String-only constructor, not this one,
		// because Java prefers non-varargs overloads.
		super(message, args);
	}

	/**
	 * Constructs a new exception with a detailed message and a causing
	 * exception.
	 * @param cause the causing exception, may be null
	 * @param message the message of this exception, mustn't be null
	 */
	protected OFMLException(Throwable cause, String message) {
		super(cause, message);
	}

	/**
	 * Constructs a new exception with a detail message given by a pattern which
	 * may take arguments and a causing exception. The arguments of this method
	 * are applied to the Formatter from the java base library to generate the
	 * detailed message.
	 *
	 * @param cause the causing exception, may be null
	 * @param message formattable string containing details of the error
	 * @param params optional parameters to put into message
	 *
	 * @see String#format(String, Object...)
	 */
	protected OFMLException(Throwable cause, String message, Object... params) {
		// Calls with a cause and no params resolve to the (Throwable, String) constructor instead
		// of this one.
		super(cause, message, params);
	}
}
