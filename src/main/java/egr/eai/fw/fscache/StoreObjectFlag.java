package egr.eai.fw.fscache;

import egr.generic.Flag;
import egr.generic.Flags;

public enum StoreObjectFlag
	implements Flag<StoreObjectFlag>
{
	/**
	 * Earmark a file cache entry against eviction.
	 */
	Lock,

	/**
	 * Store an object in the global file cache area.
	 */
	Global
	;

	private final int                   m_value;
	private final Flags<StoreObjectFlag> m_flags;

	StoreObjectFlag()
	{
		final int ord = ordinal();
		// The bit value comes from declaration order: Lock is 1 and Global is 2, so reordering or
		// inserting constants changes their bits.
		m_value = (1 << ord);
		m_flags = new Flags<>(this);
	}

	@Override
	public int value()
	{
		return m_value;
	}

	@Override
	public Flags<StoreObjectFlag> flags()
	{
		return m_flags;
	}
}
