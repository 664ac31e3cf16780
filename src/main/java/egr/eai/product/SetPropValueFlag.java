/*
 * Options that say which kinds of change flags to compute when a property value is set; each
 * constant carries its own single-bit value and a one-element flag set.
 */
package egr.eai.product;

import egr.generic.Flag;
import egr.generic.Flags;

public enum SetPropValueFlag implements Flag<SetPropValueFlag> {

	ComputeVisibilityChangeFlags, ComputeValueChangeFlags, ComputeChoiceListChangeFlags;

	/**
	 * Combined set of all three constants, for callers that want every kind of change computed.
	 */
	public static final Flags<SetPropValueFlag> COMPUTE_ALL_CHANGE_FLAGS = new Flags<>(ComputeVisibilityChangeFlags, ComputeValueChangeFlags, ComputeChoiceListChangeFlags);

	/**
	 * One bit per constant, taken from its position: visibility is 1, value is 2, choice list is
	 * 4. Reordering or inserting constants changes these bit values.
	 */
	private final int m_value = 1 << ordinal();

	private final Flags<SetPropValueFlag> m_flags = new Flags<>(this);

	@Override
	public int value() {
		return m_value;
	}

	@Override
	public Flags<SetPropValueFlag> flags() {
		return m_flags;
	}

}
