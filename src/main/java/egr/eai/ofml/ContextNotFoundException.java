package egr.eai.ofml;

/**
 * The specified context was not found.
 * 
 *
 */
public class ContextNotFoundException extends OFMLException
{

	private static final long serialVersionUID = 96141625570224352L;
	private final String m_contextId;

	/**
	 * Create a new ContextNotFoundException.
	 * 
	 * @param contextId			The contextId that was not found.
	 */
	public ContextNotFoundException(String contextId)
	{
		// The message is just the bare context id.
		super(contextId);
		m_contextId = contextId;
	}

	/**
	 * Create a new ContextNotFoundException.
	 * 
	 * @param contextId			The contextId that was not found.
	 * @param extra				A message giving further information about the missing context.
	 * 							This message will be appended to the context id.
	 */
	public ContextNotFoundException(String contextId, String extra)
	{
		// The message becomes "id: extra", while getContextId still returns the bare id; for
		// example, "c1" with "closed" gives "c1: closed".
		super(contextId + ": " + extra); //$NON-NLS-1$
		m_contextId = contextId;
	}

	/**
	 * @return The context id that was not found.
	 */
	public final String getContextId()
	{
		return m_contextId;
	}
}
