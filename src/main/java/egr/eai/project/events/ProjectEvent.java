package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Root class for project related events*/
public abstract class ProjectEvent extends ProjectSpecificEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param projectKey
	 * 		The key of the project referenced by the event.
	 * @throws NullArgumentException
	 * 		<code>projectKey</code> is <code>null</code>.
	 */
	protected ProjectEvent(ObjectKey projectKey) {
		// Adds nothing to the base class. The null check on the key happens in
		// ProjectSpecificEvent.
		super(projectKey);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = -2148450752530338573L;
}
