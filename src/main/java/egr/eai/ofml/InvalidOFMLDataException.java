package egr.eai.ofml;

/**
 *  The runtime detected a mistake in a dictionary or package. Programmers
 * typically should not run into such a exception.
 *
 *
 */
public class InvalidOFMLDataException extends InvalidResultException {
	private static final long serialVersionUID = 6334222576827648955L;

	/**
	 * @param object the object that caused the issue
	 * @param message formattable string containing details of the error
	 * @param params optional parameters to put into message
	 *
	 * @see String#format(String, Object...)
	 */
	public InvalidOFMLDataException(ObjectPath object, String message, Object... params) {
		// The message is prefixed with the object path. A null object prints as "null", and params
		// are applied to message by format.
		super(object + ": " + format(message, params));
	}
}
