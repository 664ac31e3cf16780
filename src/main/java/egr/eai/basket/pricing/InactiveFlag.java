/*
 * Bit flags giving why a price is inactive, each holding a single-bit value and a prebuilt Flags
 * set containing only itself; ALL combines both. toOBXString and fromOBXString map each constant
 * to and from its name text, and parser() wraps fromOBXString in a lazily created AttributeParser.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Flag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InactiveFlag")
public enum InactiveFlag implements Flag<InactiveFlag> {

    /**
     * Distinct single bits, 1 and 2, so both constants can be combined in one Flags set without
     * overlap.
     */
    NoData (1 << 0),
    SubsequentPrice (1 << 1)
    ;
    public static final Flags<InactiveFlag> NO_DATA = NoData.flags();
    public static final Flags<InactiveFlag> SUBSEQUENT_PRICE = SubsequentPrice.flags();
    public static final Flags<InactiveFlag> ALL = new Flags<>(NoData, SubsequentPrice);

    private final int m_value;
    private final Flags<InactiveFlag> m_flags;
    /**
     * Each constant caches a Flags of just itself; flags() returns it and NO_DATA and
     * SUBSEQUENT_PRICE reuse it.
     */
    private InactiveFlag(int value) {
        m_value = value;
        m_flags = new Flags<>(this);
    }

    @Override public int value() { return m_value; }
    @Override public Flags<InactiveFlag> flags() { return m_flags; }

    public String toOBXString() {
        switch (this) {
            case NoData: return "NoData";
            case SubsequentPrice: return "SubsequentPrice";
            default: throw new AssertionError();
        }
    }

    /**
     * Matching is exact and case-sensitive, so "nodata" throws IllegalArgumentException; a null
     * string throws NullPointerException from the string switch.
     */
    public static InactiveFlag fromOBXString(String str) throws IllegalArgumentException {
        switch (str) {
            case "NoData": return NoData;
            case "SubsequentPrice": return SubsequentPrice;
            default: throw new IllegalArgumentException("str: invalid inactive flag: " + str);
        }
    }

    public static AttributeParser<InactiveFlag> parser() {
        AttributeParser<InactiveFlag> p = s_parser;
        // Lazy creation without locking: racing threads may each build a parser, but all behave
        // alike, and volatile makes the stored instance visible to other threads.
        if (p == null) {
            s_parser = p = new AttributeParser<InactiveFlag>() {
                @Override public InactiveFlag parse(String str) throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
        }
        return p;
    }
    private static volatile AttributeParser<InactiveFlag> s_parser;
}
