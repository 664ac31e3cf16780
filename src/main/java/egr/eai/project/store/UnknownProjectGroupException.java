/*
 * Project store exception that reports an unknown project group and keeps its name for callers to
 * read.
 */
package egr.eai.project.store;

public class UnknownProjectGroupException extends ProjectStoreException {
	private static final long serialVersionUID = -7767207576127966165L;
	private final String m_projectGroup;
	
	public UnknownProjectGroupException( final String projectGroup ) {
		// The name is put into the "%s" of the message and also stored in m_projectGroup.
		super( "unknown project group '%s'", projectGroup );
		m_projectGroup = projectGroup;
	}
	
	public final String getProjectGroup() { return m_projectGroup; }

}
