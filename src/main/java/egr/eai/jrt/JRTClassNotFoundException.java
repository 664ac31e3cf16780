package egr.eai.jrt;

/**
 * A JRT class cannot be found.
 * 
 *
 */
public class JRTClassNotFoundException extends JRTReflectionException
{

	/**
	 * Serialization id; keep it fixed, since changing it makes earlier serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -2828013879749197067L;

	/**
	 * Create a new JRTClassNotFoundException.
	 *
	 */
	public JRTClassNotFoundException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a new JRTClassNotFoundException.
	 *
	 */
	public JRTClassNotFoundException(String msg, Object... args)
	{
		// All constructors pass their arguments unchanged to JRTReflectionException, so catching
		// that type also covers this one.
		super(msg, args);
	}

	/**
	 * Create a new JRTClassNotFoundException.
	 * 
	 */
	public JRTClassNotFoundException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	/**
	 * Create a new JRTClassNotFoundException.
	 * 
	 */
	public JRTClassNotFoundException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}

}
