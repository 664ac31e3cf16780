/*
 * A distinct ProjectStoreException subtype for failures while setting up a project store. Each of
 * its four constructors forwards unchanged to the base class, with or without a cause; the fmt
 * variants pass a format string and its arguments.
 */
package egr.eai.project.store;

public class ProjectStoreInitializationException extends ProjectStoreException {
	private static final long serialVersionUID = 2448227126921217308L;
	
	public ProjectStoreInitializationException( String msg ) {
		super( msg );
	}
	
	public ProjectStoreInitializationException( String fmt, Object... args ) {
		super( fmt, args );
	}
	
	public ProjectStoreInitializationException( Throwable cause, String msg ) {
		super( cause, msg );
	}
	
	public ProjectStoreInitializationException( Throwable cause, String fmt, Object... args ) {
		super( cause, fmt, args );
	}
}
