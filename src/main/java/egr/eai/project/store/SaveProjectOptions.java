/*
 * Holds the settings for saving a project: a project group, a price list and two boolean flags.
 * The strings start empty and the booleans start false. The setters reject null with
 * NullArgumentException. A non-empty string is checked through IDCheck before it is stored, so a
 * stored value is either empty or has passed that check.
 */
package egr.eai.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.util.IDCheck;
import egr.generic.NullArgumentException;

public final class SaveProjectOptions {
	private String m_projGroup;
	private String m_priceList;
	private boolean m_noVersionCheck;
	private boolean m_autoDelete;
	
	/**
	 * The empty strings are the defaults; both setters accept an empty string without validation.
	 */
	public SaveProjectOptions() {
		m_projGroup = "";
		m_priceList = "";
	}
	
	public String getProjectGroup() {
		return m_projGroup;
	}
	
	/**
	 * An invalid non-empty group throws ArgumentException and keeps the old value. For example, ""
	 * is stored without any check, while a non-empty name must pass IDCheck.isValidProjectGroup.
	 */
	public void setProjectGroup( final String projectGroup ) throws ArgumentException {
		if( projectGroup == null )
			throw new NullArgumentException( "projectGroup" );
		else if( !projectGroup.isEmpty() && !IDCheck.isValidProjectGroup( projectGroup ))
			throw new ArgumentException( "projectGroup", "invalid project group" );
		else
			m_projGroup = projectGroup;
	}
	
	public String getPriceList() {
		return m_priceList;
	}
	
	/**
	 * Unlike setProjectGroup, this stores the string returned by IDCheck.validateUnicodeIdentifier
	 * rather than the argument, so the stored value can differ from what was passed in.
	 */
	public void setPriceList( String priceList ) throws ArgumentException {
		if( priceList == null )
			throw new NullArgumentException( "priceList" );
		else if( !priceList.isEmpty() )
			priceList = IDCheck.validateUnicodeIdentifier( "priceList", priceList );
		// Reached for an empty string, which is stored as given, or for the validated string.
		m_priceList = priceList;
	}
	
	public boolean getNoVersionCheck() {
		return m_noVersionCheck;
	}
	
	/**
	 * Plain flag setter with no validation.
	 */
	public void setNoVersionCheck( final boolean noCheck ) {
		m_noVersionCheck = noCheck;
	}
	
	public boolean getAutoDelete() {
		return m_autoDelete;
	}
	
	public void setAutoDelete( final boolean autoDelete ) {
		m_autoDelete = autoDelete;
	}
	
}
