package egr.eai.project.events;

import egr.eai.fw.Event;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;

/**
 * Root class for project related events*/
public abstract class ProjectSpecificEvent extends Event {
	/**
	 * Initializes the event.
	 * 
	 * @param projectKey
	 * 		The key of the project referenced by the event.
	 * @throws NullArgumentException
	 * 		<code>projectKey</code> is <code>null</code>.
	 */
	protected ProjectSpecificEvent(ObjectKey projectKey) {
		// The check comes before the final field is assigned, so no event instance ever exists
		// with a null key.
		if (projectKey == null)
			throw new NullArgumentException("projectKey");
		this.m_projectKey = projectKey;
	}
	
	// Properties.
	/**
	 * Returns the key of the referenced project.
	 */
	public final ObjectKey getProjectKey() {
		// Final so subclasses cannot override it. The value is never null because the constructor
		// rejects null.
		return m_projectKey;
	}
	
	// Fields.
	private final ObjectKey m_projectKey;
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = -6825583849810635079L;
}
