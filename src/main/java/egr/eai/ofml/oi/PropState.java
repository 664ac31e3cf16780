/*
 * Defines property state flags for Flags sets, each carrying a single-bit value and a one-element
 * set of itself, and maps a legacy integer state to such a set.
 */
package egr.eai.ofml.oi;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Property state flags.
 *
 */
public enum PropState implements Flag<PropState> {
    /// Property is visible. (otherweise hidden)
    Visible,
    /// Property is editable. (otherweise read-only)
    Editable,
    /// Input is mandatory.
    InputRequired;


    public static final Flags<PropState> DEFAULT = new Flags<>(Visible, Editable);


    private final int m_value;
    private final Flags<PropState> m_flags;


    PropState() {

        // Bit values follow declaration order (Visible 1, Editable 2, InputRequired 4), so
        // reordering the constants changes them.
        m_value = 1 << ordinal();
        m_flags = new Flags<>(this);
    }


    @Override
    public int value() {
        return m_value;
    }

    @Override
    public Flags<PropState> flags() {
        return m_flags;
    }


    /**
     * A positive old state yields DEFAULT (Visible and Editable), zero yields Visible only, and a
     * negative one yields an empty set.
     */
    public static Flags<PropState> oldToNewState(int oldState) {
        if (oldState > 0) {
            return DEFAULT;
        } else if (oldState == 0) {
            return Visible.flags();
        }
        return Flags.empty();
    }

}
