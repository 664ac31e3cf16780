package egr.eai.project.store;

/**
 * Exception thrown on when an operation in the {@link ProjectStore}
 * fails due to insufficient security permissions of the current
 * session.
 */

public class PermissionDeniedException extends ProjectStoreException {

	/**
	 * Keep this value unchanged so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8357616093212906583L;

	/**
	 * Every constructor passes its arguments unchanged to ProjectStoreException.
	 */
	public PermissionDeniedException(final String msg) { super(msg); }
	public PermissionDeniedException(final String fmt, final Object... args) { super(fmt, args); }
	
	public PermissionDeniedException(final Throwable cause, String msg) { super(cause, msg); }
	public PermissionDeniedException(final Throwable cause, final String fmt, final Object... args) { super(cause, fmt, args); }

}
