package egr.eai.ofml;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Object creation flags.
 * 
 *
 */
public enum CreateObjectFlag implements Flag<CreateObjectFlag>
{
	/** An object is to be updated to an object of a new catalog version. */
	Update(),
	/** The specified position is valid. */
	PositionValid(),
	/** The specified rotation is valid. */
	RotationValid(),
	/** Always use the given position in checkAdd. */
	CheckAddAlwaysUsePosition(),
	/** Do no collision check in checkAdd. */
	CheckAddNoCollisionCheck(),
	/** An object is to be re-created. */
	Recreate(),
	
	/** Use the setup configuration. */
	UseSetupConfiguration(),
	
	/** The object is created during catalog migration. */
	Migrate(),
	/** No history is needed. */
	NoHistory(),
	
	/** Do not traverse upwards. */
	NoUpwardTraversal(),

	/**
	 * Do not set the creation mode for the new object.
	 */
	DontSetCreationMode();

	/**
	 * Each constant gets its own bit from its ordinal: Update 1, PositionValid 2, RotationValid 4,
	 * up to DontSetCreationMode 1<<10 = 1024. Reordering or inserting constants changes these
	 * values.
	 */
	private final int m_value = 1<<ordinal();
	private final Flags<CreateObjectFlag> m_flags = new Flags<CreateObjectFlag>(this);

	/**
	 * the value
	 */
	@Override
	public int value()
	{
		return m_value;
	}

	/**
	 * the flags
	 */
	@Override
	public Flags<CreateObjectFlag> flags()
	{
		return m_flags;
	}

}
