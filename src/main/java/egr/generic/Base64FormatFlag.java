package egr.generic;

/**
 * A binary option enumeration containing flags for Base64 formatting. Can be combined with {@link Flags}.
 */
public enum Base64FormatFlag implements Flag<Base64FormatFlag> {

    //************************************************************************************************
    // Constants

    InsertLineFeed,
    /**
     * Each bit is 1 << ordinal(): InsertLineFeed 1, NoPadding 2, Base64URL 4. Reordering the
     * constants changes the values.
     */
    NoPadding,
    Base64URL;

    public static Flags<Base64FormatFlag> None = Flags.empty();
    /**
     * Combines no padding with the URL alphabet flag.
     */
    public static Flags<Base64FormatFlag> URL = new Flags<>(NoPadding, Base64URL);

    //************************************************************************************************
    // Non-public implementation

    private final int                   m_value = (1 << ordinal());
    private final Flags<Base64FormatFlag>   m_flags = new Flags<>(this);

    @Override
    public int value() {

        return m_value;
    }

    @Override
    public Flags<Base64FormatFlag> flags() {

        return m_flags;
    }
}
