/*
 * Enum of store permissions usable as bit flags. The constructor gives each constant the bit 1 <<
 * ordinal and a Flags set holding only that constant. ALL holds every constant.
 */
package egr.eai.project.store;

import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Immutable;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                            //
//                                P E R M I S S I O N                                         //
//                                                                                            //
////////////////////////////////////////////////////////////////////////////////////////////////

public enum Permission implements Flag<Permission> {

	/**
	 * Declaration order fixes the bits: Create=1, Read=2, Write=4, Delete=8, List=16. Reordering
	 * or inserting constants changes every later value.
	 */
	Create,
	Read,
	Write,
	Delete,
	List;
	
	/**
	 * Built from values() during class initialization, after all constants exist, so it contains
	 * all five.
	 */
	public static Flags<Permission> ALL = new Flags<>(Immutable.asList(values()));
	
	/********************************************************************************************
	 *                                      MEMBER VARIABLES
	 ********************************************************************************************/
	
	private final int               m_value;
	private final Flags<Permission> m_flags;

	
	/********************************************************************************************
	 *                                     CONSTRUCTOR
	 ********************************************************************************************/
	
	private Permission()
	{
		// For example, Delete has ordinal 3, so its value is 1 << 3 = 8.
		m_value = 1 << this.ordinal();
		m_flags = new Flags<>(this);
	}
	
	/********************************************************************************************
	 *                                 PUBLIC 
	 ********************************************************************************************/
	
	/* (non-Javadoc)
	 * @see egr.generic.Flag#value()
	 */
	
	@Override
	public int value() { return m_value; }

	/* (non-Javadoc)
	 * @see egr.generic.Flag#flags()
	 */
	
	@Override
	public Flags<Permission> flags() { return m_flags; }
}
