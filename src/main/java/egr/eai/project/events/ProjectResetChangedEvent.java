package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when the reset of a project has changed.
 */
public final class ProjectResetChangedEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param projectKey
	 * 			The key of the project.
	 * @throws NullArgumentException
	 * 			<code>projectKey</code> is <code>null</code>.
	 */
	public ProjectResetChangedEvent(ObjectKey projectKey) {
		// A null key is rejected in ProjectSpecificEvent with NullArgumentException. The event
		// always carries a project key.
		super(projectKey);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = -4983103706042091627L;
}
