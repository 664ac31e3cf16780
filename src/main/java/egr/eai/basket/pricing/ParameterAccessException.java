package egr.eai.basket.pricing;

import egr.eai.exceptions.EAIException;

/**
 * With one string argument Java picks the String constructor over the varargs one, so a lone
 * message is passed on as msg, not as fmt.
 */
public class ParameterAccessException extends EAIException
{
	private static final long serialVersionUID = -1804923141099386534L;

	/**
	 * @param msg the detail message. The detail message is saved for later retrieval by the
	 *			{@link #getMessage()} method.
	 */
    public ParameterAccessException(String msg) {
		super(msg);
	}

	/**
	 * @param fmt the format string of the detail message. The detail message is saved for later
	 *			retrieval by the {@link #getMessage()} method.
	 * @param args optional arguments for the format.
	 */
    public ParameterAccessException(String fmt, Object... args) {
		super(fmt, args);
	}

	/**
	 * @param cause the cause of this exception. This is saved for later retrieval by the
	 *			{@link #getCause()} method. (A null value is permitted, and indicates that the
	 *			cause is nonexistent or unknown.)
	 * @param msg the detail message. The detail message is saved for later retrieval by the
	 *			{@link #getMessage()} method.
	 */
    public ParameterAccessException(Throwable cause, String msg) {
		// Likewise, a cause with a single string resolves here rather than to the varargs form
		// below.
		super(cause, msg);
	}

	/**
	 * @param cause the cause of this exception. This is saved for later retrieval by the
	 *			{@link #getCause()} method. (A null value is permitted, and indicates that the
	 *			cause is nonexistent or unknown.)
	 * @param fmt the format string of the detail message. The detail message is saved for later
	 *			retrieval by the {@link #getMessage()} method.
	 * @param args optional arguments for the format.
	 */
    public ParameterAccessException(Throwable cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}

}
