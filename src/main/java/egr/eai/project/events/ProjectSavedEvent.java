package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when a project has been saved.
 */
public final class ProjectSavedEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param	project
	 * 			The key of the project that has been saved.
	 * @throws NullArgumentException
	 * 			<code>project</code> is <code>null</code>.
	 */
	public ProjectSavedEvent(ObjectKey project) {
		// The key is checked for null in ProjectSpecificEvent, which throws NullArgumentException
		// before storing it.
		super(project);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = 5427852361062192730L;
}
