package egr.eai.project.events;

import egr.generic.ObjectKey;

/**
 * Event that is raised when the language of a project has changed.
 */
public class ProjectLanguageChangeEvent extends ProjectEvent {
	/**
	 * Initializes the event.
	 * 
	 * @param	projectKey
	 * 			The key of the project.
	 * 
	 * @exception NullArgumentException
	 * 				<code>projectKey</code> is <code>null</code>.
	 */
	public ProjectLanguageChangeEvent(ObjectKey projectKey)  {
		// Unlike its siblings this class is not final. Subclasses still get the null-key check
		// from ProjectSpecificEvent.
		super(projectKey);
	}
	
	/**
	 * Serial version ID.
	 */
	private static final long	serialVersionUID = -1395335205858838897L;

}
