package egr.eai.fw.licensing;

//======================================================================================================================
// LicenseDirectoryException class.
/**
 * General exception for license directory errors.
 */
public class LicenseDirectoryException extends LicenseManagerInitializationException // checkstyle: resume
{
	// Public constructors.
	// !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
	// egr:security_protectedAccess_begin
	/**
	 * Construct a new LicenseDirectoryException object with specified simple message string.
	 *
	 * @param msg_
	 *           simple message string.
	 */
	public LicenseDirectoryException(String msg_)
	{
		// All four constructors pass their arguments to the superclass unchanged and keep the
		// cause-first order.
		super(msg_);
	}

	/**
	 * Construct a new LicenseDirectoryException object with specified message string and object arguments. The message
	 * can include values substituted into the string from vararg objects.
	 *
	 * @param msg_
	 *           message string
	 *
	 * @param args_
	 *           object arguments
	 *
	 * @see MessageFormat for details of the message string and placeholders.
	 */
	public LicenseDirectoryException(String msg_, Object... args_)
	{
		super(msg_, args_);
	}

	/**
	 * Construct a new LicenseDirectoryException object with specified message string and cause.
	 *
	 * @param cause_
	 *           the cause of this exception.
	 *
	 * @param msg_
	 *           message string
	 */
	public LicenseDirectoryException(Throwable cause_, String msg_)
	{
		// A cause and a message with nothing more bind here rather than to the varargs
		// constructor, because Java tries fixed-arity overloads first.
		super(cause_, msg_);
	}

	/**
	 * Construct a new LicenseDirectoryException object with specified message string, cause and object arguments. The
	 * message can include values substituted into the string from vararg objects.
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
	public LicenseDirectoryException(Throwable cause_, String msg_, Object... args_)
	{
		super(cause_, msg_, args_);
	}
	// egr:security_protectedAccess_end
	// ------------------------------------

	// Private constants
	private static final long serialVersionUID = 1361973586515224324L;
}
