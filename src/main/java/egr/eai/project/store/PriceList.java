/*
 * Immutable description of a price list: an id, a startup string, user roles, display names per
 * language, and an optional availability flag for the current user. The constructor rejects null
 * arguments and null elements, then stores the roles as an ImmutableSet and the names as an
 * immutable LanguageMap. Getters return the stored objects directly. The GDC annotations number
 * the serialized elements 1 to 5. The nested factory passes its public fields to the same
 * constructor, so deserialized instances go through the same checks.
 */
package egr.eai.project.store;

import egr.generic.Immutable;
import egr.generic.ImmutableSet;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.Optional;
import java.util.Set;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                            //
//                                   P R I C E   L I S T                                      //
//                                                                                            //
////////////////////////////////////////////////////////////////////////////////////////////////

@GDCType(extensible = false,
		 module = "egr.eai.rpc.project.store",
		 factoryClass = PriceList.GDCFactory.class)

public final class PriceList {

	/********************************************************************************************
	 *                                      MEMBER VALUES
	 ********************************************************************************************/
	
	private final String                  m_id;
	/**
	 * Never null; the serialized element declares an empty-string default.
	 */
	private final String                  m_startup;
	private final ImmutableSet<String>    m_userRoles;
	private final LanguageMap<String>     m_displayNames;
	/**
	 * Not knowing the availability is expressed as Optional.empty(), because a null Optional is
	 * rejected.
	 */
	private final Optional<Boolean>       m_availableToCurrUser;
	
	/********************************************************************************************
	 *                                     CONSTRUCTOR
	 ********************************************************************************************/
	
	public PriceList(final String id,
					 final String startup,
					 final Set<String> userRoles,
					 final LanguageMap<String> displayNames,
					 final Optional<Boolean> availableToCurrUser)
	{
		if( id == null )
			throw new NullArgumentException("id");
		
		if( startup == null )
			throw new NullArgumentException("startup");
		
		if( userRoles == null )
			throw new NullArgumentException("userRoles");
		
		// This runs only after the set itself has passed the null check. The singular argument
		// name "userRole" tells a null element apart from a null set.
		if( userRoles.stream().anyMatch(s -> s == null))
			throw new NullArgumentException("userRole");
		
		if( displayNames == null )
			throw new NullArgumentException("displayNames");
		
		// Checks the map's values; a null display name for any language fails with the name
		// "displayName".
		if( displayNames.values().contains(null) )
			throw new NullArgumentException("displayName");
		
		// The Optional itself must be present, even when it holds no value.
		if( availableToCurrUser == null )
			throw new NullArgumentException("availableToCurrUser");
		
		m_id                  = id;
		m_startup             = startup;
		// The ImmutableSet returned by copySet is what getUserRoles hands out.
		m_userRoles           = Immutable.copySet(userRoles);
		// getDisplayNames relies on this conversion; its assert checks that the stored map is
		// immutable.
		m_displayNames        = displayNames.asImmutableMap();
		m_availableToCurrUser = availableToCurrUser;
	}
	
	/********************************************************************************************
	 *                                    PUBLIC METHODS
	 ********************************************************************************************/
	
	// ---------- id ----------
	
	@GDCElement(id = 1)
	public String getId( ) {
		return m_id;
	}

	// ---------- startup ----------
	
	@GDCElement(id = 2, defaultValue = "")
    public String getStartup( ) {
		return m_startup;
	}
	
	// ---------- userRoles ----------
	
	@GDCElement(id = 3, defaultValue = "[]")
	public Set<String> getUserRoles( ) {
		return m_userRoles;
	}
	
	// ---------- displayNames ----------
	
	@GDCElement(id = 4)
	public LanguageMap<String> getDisplayNames() {
		// The local copy shadows the field name but holds the same reference.
		final LanguageMap<String> m_displayNames = this.m_displayNames;
		// Only evaluated when assertions are enabled with -ea; otherwise the map is returned
		// unchecked.
		assert m_displayNames.isImmutable();
		return m_displayNames;
	}

	// ---------- availableToCurrentUser ----------
	
	@GDCElement(id = 5)
	public Optional<Boolean> isAvailableToCurrentUser( ) {
		return m_availableToCurrUser;
	}
	
	/********************************************************************************************
	 *                                GDC FACTORY CLASS
	 ********************************************************************************************/
	
	static final class GDCFactory {
		
		public String id;
		public String startup;
		public Set<String> userRoles;
		public LanguageMap<String> displayNames;
		public Optional<Boolean> availableToCurrentUser;
		
		/**
		 * Any field still null when this runs makes the constructor throw NullArgumentException,
		 * so an incomplete factory produces no instance.
		 */
		PriceList createInstance() {
			return new PriceList(id, startup, userRoles, displayNames, availableToCurrentUser);
		}
	}
}
