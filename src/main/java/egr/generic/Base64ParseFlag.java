/*
 * Lists options for parsing Base64 text as bit flags, each constant carrying one distinct bit and
 * a one-member Flags set, with predefined combinations for common option sets.
 */
package egr.generic;

/**
 * A binary option enumeration containing flags for BASE64 parsing. Can be combined with {@link Flags}.
 */
public enum Base64ParseFlag implements Flag<Base64ParseFlag> {

    //************************************************************************************************
    // Constants

    IgnoreLineFeed,
    /**
     * Bits follow declaration order, from IgnoreLineFeed = 1 to Base64URL = 32, so reordering
     * constants changes their values.
     */
    IgnoreExtraPadding,
    IgnoreNonBase64Char,
    OptionalPadding,
    RejectPadding,
    Base64URL;

    public static Flags<Base64ParseFlag> None = Flags.empty();
    public static Flags<Base64ParseFlag> Lenient = new Flags<>(IgnoreLineFeed, IgnoreExtraPadding, IgnoreNonBase64Char, OptionalPadding);
    public static Flags<Base64ParseFlag> NoPadding = new Flags<>(OptionalPadding, RejectPadding);

    //************************************************************************************************
    // Non-public implementation

    private final int                    m_value = (1 << ordinal());
    private final Flags<Base64ParseFlag>   m_flags = new Flags<>(this);

    @Override
    public int value() {

        return m_value;
    }

    @Override
    public Flags<Base64ParseFlag> flags() {

        return m_flags;
    }
}
