/*
 * Holds a separate RestoreMode for each of five kinds of store-wide data: user information, admin
 * roles, price lists, number schemes and project groups. It is exported as a non-extensible GDC
 * type whose elements have ids 1 to 5. Every mode starts as Augment, or as one mode passed to the
 * constructor. Each setter rejects null through checkNonNull, so only the constructor sets a mode
 * without that check.
 */
package egr.eai.project.store;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType( extensible = false, module = "egr.eai.rpc.project.store" )
public final class RestoreProjectStoreOptions {

	/**
	 * Each of these five fields backs one GDC element and one getter and setter pair.
	 */
	private RestoreMode m_userInfoMode;
	private RestoreMode m_adminRolesMode;
	private RestoreMode m_priceListsMode;
	private RestoreMode m_numberSchemesMode;
	private RestoreMode m_projectGroupsMode;
	
	/**
	 * Augment matches the defaultValue declared on all five GDC elements, so a default instance
	 * and a decoded instance with no elements agree.
	 */
	public RestoreProjectStoreOptions() {
		this( RestoreMode.Augment );
	}
	
	/**
	 * Applies one mode to all five kinds, for example RestoreMode.Replace for all of them; callers
	 * then adjust single kinds through the setters.
	 */
	public RestoreProjectStoreOptions( RestoreMode mode ) {
		m_userInfoMode = mode;
		m_adminRolesMode = mode;
		m_priceListsMode = mode;
		m_numberSchemesMode = mode;
		m_projectGroupsMode = mode;
	}
	
	/**
	 * The ids 1 to 5 on these getters are the element ids in the GDC encoding.
	 */
	@GDCElement( id = 1, defaultValue = "Augment" )
	public RestoreMode getUserInformationMode() { return m_userInfoMode; }
	
	/**
	 * A null argument throws NullArgumentException naming "userInfoMode" and leaves the current
	 * mode unchanged; the other four setters behave the same way.
	 */
	public void setUserInformationMode( RestoreMode userInfoMode ) {
		m_userInfoMode = checkNonNull( userInfoMode, "userInfoMode" );
	}
	
	@GDCElement( id = 2, defaultValue = "Augment" )
	public RestoreMode getAdminRolesMode() { return m_adminRolesMode; }
	
	public void setAdminRolesMode( RestoreMode adminRolesMode ) {
		m_adminRolesMode = checkNonNull( adminRolesMode, "adminRolesMode" );
	}
	
	@GDCElement( id = 3, defaultValue = "Augment" )
	public RestoreMode getPriceListsMode() { return m_priceListsMode; }
	
	public void setPriceListsMode( RestoreMode priceListsMode ) {
		m_priceListsMode = checkNonNull( priceListsMode, "priceListsMode" );
	}
	
	@GDCElement( id = 4, defaultValue = "Augment" )
	public RestoreMode getNumberSchemesMode() { return m_numberSchemesMode; }
	
	public void setNumberSchemesMode( RestoreMode numberSchemesMode ) {
		m_numberSchemesMode = checkNonNull( numberSchemesMode, "numberSchemesMode" );
	}
	
	@GDCElement( id = 5, defaultValue = "Augment" )
	public RestoreMode getProjectGroupsMode() { return m_projectGroupsMode; }
	
	public void setProjectGroupsMode( RestoreMode projectGroupsMode ) {
		m_projectGroupsMode = checkNonNull( projectGroupsMode, "projectGroupsMode" );
	}
	
	/**
	 * Returns its argument unchanged when it is not null, so each setter checks and assigns in a
	 * single expression.
	 */
	private static <T> T checkNonNull( T arg, String argName ) {
		if( arg == null )
			throw new NullArgumentException( argName );
		else
			return arg;
	}
}
