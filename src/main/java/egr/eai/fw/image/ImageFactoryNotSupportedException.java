package egr.eai.fw.image;

/**
 * Keeps ImageException's cause-first argument order; every constructor passes its arguments
 * straight through.
 */
public class ImageFactoryNotSupportedException extends ImageException
{
	// Public constructors.
	/**
	 * Construct a new ImageFactoryNotSupportedException object with specified simple message string.
	 *
	 * @param msg_
	 *           simple message string.
	 */
	public ImageFactoryNotSupportedException(String msg_)
	{
		super(msg_);
	}

	/**
	 * Construct a new ImageFactoryNotSupportedException object with specified message string and cause.
	 *
	 * @param cause_
	 *           the cause of this exception.
	 *
	 * @param msg_
	 *           message string
	 */
	public ImageFactoryNotSupportedException(Throwable cause_, String msg_)
	{
		// A cause and a message with nothing more bind here, not to the varargs constructor, since
		// fixed-arity overloads are tried first.
		super(cause_, msg_);
	}

	/**
	 * Construct a new ImageFactoryNotSupportedException object with specified message string and object arguments.
	 * The message can include values substituted into the string from vararg objects.
	 *
	 * @param msg_
	 *           message string
	 *
	 * @param args_
	 *           object arguments
	 *
	 * @see MessageFormat for details of the message string and placeholders.
	 */
	public ImageFactoryNotSupportedException(String msg_, Object... args_)
	{
		super(msg_, args_);
	}

	/**
	 * Construct a new ImageFactoryNotSupportedException object with specified message string, cause and object
	 * arguments. The message can include values substituted into the string from vararg objects.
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
	public ImageFactoryNotSupportedException(Throwable cause_, String msg_, Object... args_)
	{
		super(cause_, msg_, args_);
	}

	// Private constants.
	private static final long serialVersionUID = 968155982728395268L;
}
