package egr.eai.jrt;

/**
 * Base class for JRT reflection exceptions.
 *
 *
 */
public abstract class JRTReflectionException extends JRTException
{

	/**
	 * Abstract base: only subclasses such as class-not-found and method-not-found are thrown.
	 * Catch this type to handle both.
	 */
	private static final long serialVersionUID = 4077308481712949871L;

	/**
	 * Create a new JRTReflectionException.
	 *
	 */
	public JRTReflectionException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a new JRTReflectionException.
	 *
	 */
	public JRTReflectionException(String msg, Object... args)
	{
		super(msg, args);
	}

	/**
	 * Create a new JRTReflectionException.
	 *
	 */
	public JRTReflectionException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	/**
	 * Create a new JRTReflectionException.
	 *
	 */
	public JRTReflectionException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}

}
