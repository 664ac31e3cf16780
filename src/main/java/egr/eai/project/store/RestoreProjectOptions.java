/*
 * Holds one RestoreMode for projects and one for project versions, exported as a non-extensible
 * GDC type. Both modes start equal, either Augment or a mode passed to the constructor. Setters
 * reject null.
 */
package egr.eai.project.store;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, module = "egr.eai.rpc.project.store" )
public class RestoreProjectOptions {
	private RestoreMode m_projMode;
	private RestoreMode m_projVersMode;
	
	/**
	 * Augment here matches the defaultValue declared on both GDC elements.
	 */
	public RestoreProjectOptions() {
		this( RestoreMode.Augment );
	}
	
	/**
	 * Gives both modes the same value; use the setters to make them differ.
	 */
	public RestoreProjectOptions( RestoreMode mode ) {
		m_projMode = mode;
		m_projVersMode = mode;
	}
	
	@GDCElement( id = 1, defaultValue = "Augment" )
	public RestoreMode getProjectMode() { return m_projMode; }
	
	/**
	 * A null argument throws NullArgumentException naming "projMode", and the old mode is kept.
	 */
	public void setProjectMode( RestoreMode projMode ) {
		m_projMode = checkNonNull( projMode, "projMode" );
	}
	
	@GDCElement( id = 2, defaultValue = "Augment" )
	public RestoreMode getProjectVersionMode() { return m_projVersMode; }
	
	public void setProjectVersionMode( RestoreMode projVersMode ) {
		m_projVersMode = checkNonNull( projVersMode, "projVersMode" );
	}
	
	/**
	 * Returns its argument so each setter can check and assign in one expression.
	 */
	private static <T> T checkNonNull( T arg, String argName ) {
		if( arg == null )
			throw new NullArgumentException( argName );
		else
			return arg;
	}
}
