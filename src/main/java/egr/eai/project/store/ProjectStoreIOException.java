/*
 * Project store exception that carries an underlying I/O cause; both constructors pass the cause
 * and either a message or a format string with arguments to ProjectStoreException.
 */
package egr.eai.project.store;

public class ProjectStoreIOException extends ProjectStoreException {
	private static final long serialVersionUID = 8532709744099819675L;
	
	public ProjectStoreIOException( Throwable cause, String msg ) {
		super( cause, msg );
	}
	
	public ProjectStoreIOException( Throwable cause, String fmt, Object... args ) {
		super( cause, fmt, args );
	}
}
