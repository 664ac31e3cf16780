package egr.eai.jrt;

/**
 * A JRT method cannot be found.
 * 
 *
 */
public class JRTMethodNotFoundException extends JRTReflectionException
{

	/**
	 * Serialization id; keep it fixed. All constructors forward unchanged to
	 * JRTReflectionException, so catching that also covers this type.
	 */
	private static final long serialVersionUID = -792094706960613985L;

	/**
	 * Create a new JRTMethodNotFoundException.
	 *
	 */
	public JRTMethodNotFoundException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a new JRTMethodNotFoundException.
	 *
	 */
	public JRTMethodNotFoundException(String msg, Object... args)
	{
		super(msg, args);
	}

	/**
	 * Create a new JRTMethodNotFoundException.
	 * 
	 */
	public JRTMethodNotFoundException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	/**
	 * Create a new JRTMethodNotFoundException.
	 * 
	 */
	public JRTMethodNotFoundException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}

}
