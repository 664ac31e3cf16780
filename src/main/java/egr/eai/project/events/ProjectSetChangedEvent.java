package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when the project setting has been changed.
 */
public final class ProjectSetChangedEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param projectKey
	 * 			The key of the project.
	 * @throws NullArgumentException
	 * 			<code>projectKey</code> is <code>null</code>.
	 */
	public ProjectSetChangedEvent(ObjectKey projectKey) {
		// A null key makes ProjectSpecificEvent throw NullArgumentException, so the event always
		// holds a project key.
		super(projectKey);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = -6344978692599531808L;
}
