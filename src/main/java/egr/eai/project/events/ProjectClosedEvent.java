package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when a project has been closed.
 */
public final class ProjectClosedEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param projectKey
	 * 		The key of the project that has been closed.
	 * @throws NullArgumentException
	 * 		<code>projectKey</code> is <code>null</code>.
	 */
	public ProjectClosedEvent(ObjectKey projectKey) {
		// A null key is rejected in ProjectSpecificEvent with NullArgumentException, so every
		// event carries a key.
		super(projectKey);
	}

	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = 1160393362774936002L;
}
