package egr.eai.ofml;

/**
 * Error during context selection.<br/>
 *
 *
 */
public class ContextSelectionException extends OFMLException
{

	/**
	 * Serialization id; keep it fixed. All constructors forward unchanged to OFMLException, the
	 * same base as ContextNotFoundException.
	 */
	private static final long serialVersionUID = 8929495134208738495L;

	/**
	 * Create a new ContextSelectionException.
	 *
	 */
	public ContextSelectionException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a new ContextSelectionException.
	 *
	 */
	public ContextSelectionException(String msg, Object... args)
	{
		super(msg, args);
	}

	/**
	 * Create a new ContextSelectionException.
	 *
	 */
	public ContextSelectionException(Throwable cause, String msg)
	{
		super(cause, msg);
	}

	/**
	 * Create a new ContextSelectionException.
	 *
	 */
	public ContextSelectionException(Throwable cause, String msg, Object... args)
	{
		super(cause, msg, args);
	}

}
