package egr.eai.jrt;

/**
 * An error occurred while initializing the JRT script.
 * 
 *
 */
public class JRTInitializationException extends JRTException
{

	/**
	 * Serialization id; keep it fixed, since changing it makes earlier serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -1877322545837861693L;

	/**
	 * Create a new JRTInitializationException.
	 *
	 */
	public JRTInitializationException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a new JRTInitializationException.
	 *
	 */
	public JRTInitializationException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	/**
	 * Create a new JRTInitializationException.
	 *
	 */
	public JRTInitializationException(String msg, Object... args)
	{
		// Message and args are passed on unchanged to JRTException, as in every other constructor
		// here.
		super(msg, args);
	}

	/**
	 * Create a new JRTInitializationException.
	 *
	 */
	public JRTInitializationException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}

}
