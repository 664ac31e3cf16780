package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when a project has been loaded.
 */
public final class ProjectLoadedEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param projectKey
	 * 			The key of the project that has been loaded.
	 * @throws NullArgumentException
	 * 			<code>projectKey</code> is <code>null</code>.
	 */
	public ProjectLoadedEvent(ObjectKey projectKey) {
		// Passes the key on unchanged. A null key raises NullArgumentException in
		// ProjectSpecificEvent before any field is set.
		super(projectKey);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = -8406417812122333109L;
}
