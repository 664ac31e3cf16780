package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when the name of a project has changed.
 */
public final class ProjectNameChangedEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param	projectKey
	 * 			The key of the project.
	 * @throws NullArgumentException
	 * 			<code>projectKey</code> is <code>null</code>.
	 */
	public ProjectNameChangedEvent(ObjectKey projectKey) {
		// The key is validated by ProjectSpecificEvent. A null key throws NullArgumentException
		// there, not here.
		super(projectKey);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = 868193441908897758L;
}
