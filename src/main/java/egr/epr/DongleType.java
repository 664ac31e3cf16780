package egr.epr;

/**
 * Dongle types.
 */
public final class DongleType {
    /**
     * Type mask.
     */
    public static final int TYPE_MASK        = 0x1f;
    /**
     * No dongle.
     */
    public static final int TYPE_NONE        = 0;
    /**
     * Hardlock dongle.
     */
    public static final int TYPE_HARDLOCK   = 1;
    /**
     * 15039 matrix dongle.
     */
    public static final int TYPE_MATRIX_15039= 2;
    /**
     * HASP dongle.
     */
    public static final int TYPE_HASP_EGR    = 3;
    /**
     * HASP program number mask.
     */
    public static final int HASP_PROGNUM_MASK = 0x0fe0;
    /**
     * HASP program number bit shift.
     */
    public static final int HASP_PROGNUM_SHIFT= 5;
    /**
     * No local dongle locator option.
     */
    public static final int HASP_OPT_NO_LOCAL = 0x00008000;
    /**
     * No remote dongle locator option.
     */
    public static final int HASP_OPT_NO_REMOTE= 0x00004000;
    /**
     * Process locator option.
     */
    public static final int HASP_OPT_PROCESS  = 0x00002000;
    /**
     * Terminal Server locator option.
     */
    public static final int HASP_OPT_TS       = 0x00001000;

    /**
     * The low five bits hold the vendor type and all higher bits hold flags. For example, HASP
     * with HASP_OPT_TS is 0x1003.
     */
    private final int m_type;

    /*package*/ DongleType(int type) { m_type = type; }

    /**
     * Parameterized dongle type constructor.
     * 
     * @param type  dongle type (the number representing dongle vendor)
     * @param flags dongle type flags (bits outside of {@link #TYPE_MASK})
     */
    public DongleType(int type, int flags) {
        // type must be in 0..31 and flags must leave the low five bits clear, so the two parts
        // combine without overlap.
        if ((type & TYPE_MASK) != type)
            throw new IllegalArgumentException("type");
        if ((flags & TYPE_MASK) != 0)
            throw new IllegalArgumentException("flags");

        // Example: DongleType(TYPE_HASP_EGR, 7 << HASP_PROGNUM_SHIFT) stores 0x00E3, and
        // getFlags() returns 0x00E0.
        m_type = type | flags;
    }

    /**
     * Returns dongle type (the number representing dongle vendor).
     * 
     * @return dongle type
     */
    public int getType() { return m_type & TYPE_MASK; }

    /**
     * Returns dongle type flags (bits outside of {@link #TYPE_MASK}).
     * 
     * @return dongle type flags
     */
    public int getFlags() { return m_type & ~TYPE_MASK; }
}
