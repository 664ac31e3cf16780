package egr.eai.jrt;

import egr.eai.ofml.OFMLRuntimeException;

/**
 * Base class for JRT exceptions.
 *
 *
 */
public class JRTException extends OFMLRuntimeException
{

	/**
	 * Serialization id; keep it fixed. Every constructor forwards unchanged to
	 * OFMLRuntimeException, so catching that also catches JRT errors.
	 */
	private static final long serialVersionUID = -3153171966150683331L;

	/**
	 * Create a new JRTException.
	 *
	 */
	public JRTException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a new JRTException.
	 *
	 */
	public JRTException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	/**
	 * Create a new JRTException.
	 *
	 */
	public JRTException(String msg, Object... args)
	{
		super(msg, args);
	}

	/**
	 * Create a new JRTException.
	 *
	 */
	public JRTException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}

}
