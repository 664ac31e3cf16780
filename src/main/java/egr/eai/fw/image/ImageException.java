package egr.eai.fw.image;

import egr.eai.fw.FrameworkException;

public abstract class ImageException extends FrameworkException
{
	/**
	 * Construct a new ImageException object with specified message string.
	 *
	 * @param msg_
	 *           message string.
	 */
	public ImageException(String msg_)
	{
		// Formatting placeholders in msg_ is left to the varargs constructors.
		super(msg_);
	}

	/**
	 * Construct a new ImageException object with specified message string and cause.
	 *
	 * @param cause_
	 *           the cause of this exception.
	 *
	 * @param msg_
	 *           message string
	 */
	public ImageException(Throwable cause_, String msg_)
	{
		// FrameworkException takes the message first and the cause last, while this class takes
		// the cause first, so the order is swapped here.
		super(msg_, cause_);
	}

	/**
	 * Construct a new ImageException object with specified message string and object arguments. The message can
	 * include values substituted into the string from vararg objects.
	 *
	 * @param msg_
	 *           message string
	 *
	 * @param args_
	 *           object arguments
	 *
	 * @see MessageFormat for details of the message string and placeholders.
	 */
	public ImageException(String msg_, Object... args_)
	{
		// A call with only a message binds to the one-argument constructor, because Java tries
		// fixed-arity overloads before varargs.
		super(msg_, args_);
	}

	/**
	 * Construct a new ImageException object with specified message string, cause and object arguments. The message
	 * can include values substituted into the string from vararg objects.
	 *
	 * @param cause_
	 *           the cause of this exception.
	 *
	 * @param msg_
	 *           message string
	 *
	 * @param args_
	 *           object arguments
	 *
	 * @see MessageFormat for details of the message string and placeholders.
	 */
	public ImageException(Throwable cause_, String msg_, Object... args_)
	{
		super(msg_, args_, cause_);
	}

	// Private constants.
	private static final long serialVersionUID = -2472761901808339126L;
}
