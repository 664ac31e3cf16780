package egr.eai.project.store;

/**
 * Exception thrown on when an operation to create a new
 * project fails because the persistent store already contains
 * a project with the same project ID.
 */

public class ProjectAlreadyExistsException extends ProjectStoreException {

	/**
	 * Keep this value unchanged so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 4839716485907010184L;

	/**
	 * Every constructor passes its arguments unchanged to ProjectStoreException.
	 */
	public ProjectAlreadyExistsException(final String msg) { super(msg); }
	public ProjectAlreadyExistsException(final String fmt, final Object... args) { super(fmt, args); }
	
	public ProjectAlreadyExistsException(final Throwable cause, String msg) { super(cause, msg); }
	public ProjectAlreadyExistsException(final Throwable cause, final String fmt, final Object... args) { super(cause, fmt, args); }

}
