package egr.eai.ofml.xoi;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Controls contents of generated geometry hashes, see {@link XBase}.
 */
public enum GeoHashFlag implements Flag<GeoHashFlag>
{
    /**
     * Exclude geometry of sub-elements.
     */
    ExcludeChildren(0x0000_0001),

    /**
     * Include modeling operations.
     */
    IncludeModeling(0x0000_0002),

    /**
     * Do not include material information.
     */
    ExcludeMaterials(0x0000_0004),

    /**
     * Do not include the selection mode.
     */
    ExcludeSelectionMode(                                  0x0000_0008),

    /**
     * Include 2D symbols.
     */
    Include2DSymbols(                                      0x0000_0010),

    /**
     * Take layer visibility into account.
     */
    LayerVisibility(                                       0x0000_0020);

    /**
     * Each constant's value is a distinct single bit (0x01 up to 0x20), so constants can be
     * combined in one mask without overlap.
     */
    public int value()
    {
        return m_value;
    }

    @Override
    public Flags<GeoHashFlag> flags()
    {
        return m_flags;
    }

    // ------------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------------

    /*
     * Hides external constructors.
     */
    private GeoHashFlag(int value)
    {
       m_value = value;
       // Built once per constant from this constant alone, so flags() returns the same instance
       // every time rather than a new one per call.
       m_flags = new Flags<>(this);
    }

    /*
     * The value represented by this particular flags instance.
     */
    private final int m_value;

    /*
     * The flags instance holding only this constant.
     */
    private final Flags<GeoHashFlag> m_flags;

}
