package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Flags for getting a property definition.
 */
public enum GetPropDefFlag implements Flag<GetPropDefFlag> {
    // ========== Enum values ==========

    /** Get the choice list if there is one. */
    FetchChoiceList;

    // ========== Object fields ==========

    /** Enum value. */
    private final int m_value = 1 << ordinal();

    /** Flags object for this enum object. */
    private final Flags<GetPropDefFlag> m_flags = new Flags<>(this);

    // ========== Public object methods ==========

    /**
     * Get the enum value.
     * @return Enum value.
     */
    @Override
    public int value() {
        // FetchChoiceList has ordinal 0, so its bit is 1. A new constant added before it would
        // take that bit.
        return m_value;
    }

    /**
     * Get the Flags object for this enum object.
     * @return Flags object.
     */
    @Override
    public Flags<GetPropDefFlag> flags() {
        // Each call returns the same object, created once per constant.
        return m_flags;
    }
}
