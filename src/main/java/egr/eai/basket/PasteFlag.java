package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

/** Flags controlling the pasting of items into a basket. */
public enum PasteFlag implements Flag<PasteFlag> {

    /** Reuse the original item IDs.
     *  @see #ReturnOriginalItemIds */
    ReuseItemIds,

    /** Return the item IDs of the original items rather than those of the newly created items. */
    ReturnOriginalItemIds,

    /** Ignore composable geometries when pasting. */
    IgnoreComposableGeometries,

    //----------------------------------------------
    ;

    //----------------------------------------------

    @Override public int value () {
        return m_value;
    }

    @Override public Flags<PasteFlag> flags () {
        return m_flags;
    }

    /**
     * One bit per constant by position: ReuseItemIds 1, ReturnOriginalItemIds 2,
     * IgnoreComposableGeometries 4. Reordering the constants changes these values.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<PasteFlag> m_flags = new Flags<>(this);

}   // PasteFlag
