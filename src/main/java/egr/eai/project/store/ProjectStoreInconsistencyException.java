/*
 * A distinct ProjectStoreException subtype, so callers can catch inconsistency failures apart from
 * other store errors. Each constructor forwards unchanged to the base class, with or without a
 * cause; the fmt variants pass a format string and its arguments.
 */
package egr.eai.project.store;

public class ProjectStoreInconsistencyException extends ProjectStoreException {
	private static final long serialVersionUID = -2619659318147353947L;
	
	public ProjectStoreInconsistencyException( String msg ) {
		super( msg );
	}
	
	public ProjectStoreInconsistencyException( String fmt, Object... args ) {
		super( fmt, args );
	}
	
	public ProjectStoreInconsistencyException( Throwable cause, String msg ) {
		super( cause, msg );
	}
	
	public ProjectStoreInconsistencyException( Throwable cause, String fmt, Object... args ) {
		super( cause, fmt, args );
	}
}
