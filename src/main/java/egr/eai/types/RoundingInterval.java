package egr.eai.types;

import egr.eai.util.xml.AttributeParser;

public enum RoundingInterval {
    Undefined,
    RI_0_01,
    RI_0_05,
    RI_0_10,
    RI_0_25,
    RI_0_50,
    RI_1_00;

    //----
    // OBX string conversion
    //----

    public String toOBXString()
    {
        // Each string equals its constant name, and fromOBXString accepts exactly these strings.
        final String s;
        switch (this) {
            case Undefined: s = "Undefined"; break;
            case RI_0_01: s = "RI_0_01"; break;
            case RI_0_05: s = "RI_0_05"; break;
            case RI_0_10: s = "RI_0_10"; break;
            case RI_0_25: s = "RI_0_25"; break;
            case RI_0_50: s = "RI_0_50"; break;
            case RI_1_00: s = "RI_1_00"; break;
            default: throw new AssertionError();
        }
        return s;
    }

    public static RoundingInterval fromOBXString(String str)
        throws IllegalArgumentException
    {
        final RoundingInterval ri;
        // Matching is exact and case-sensitive. A null str throws NullPointerException from the
        // string switch.
        switch (str) {
            case "Undefined": ri = Undefined; break;
            case "RI_0_01": ri = RI_0_01; break;
            case "RI_0_05": ri = RI_0_05; break;
            case "RI_0_10": ri = RI_0_10; break;
            case "RI_0_25": ri = RI_0_25; break;
            case "RI_0_50": ri = RI_0_50; break;
            case "RI_1_00": ri = RI_1_00; break;
            default:
                throw new IllegalArgumentException("str: invalid rounding interval: " + str);
        }
        return ri;
    }

    //----
    // Parsing AttributeParser support
    //----

    private volatile static AttributeParser<RoundingInterval> s_parser = null;

    /**
     * Returns an attribute parser for the enumeration values. The
     * parser rejects the Undefined value.
     * <p>
     * The parser is created lazily. Concurrent first calls may create
     * more than one instance, but all of them behave identically and
     * hold no state, so any of them may be cached and used.
     */
    public static AttributeParser<RoundingInterval> parser()
    {
        AttributeParser<RoundingInterval> ret = s_parser;
        if (ret == null) {
            ret = new AttributeParser<RoundingInterval>() {
                @Override
                public RoundingInterval parse(String str)
                    throws IllegalArgumentException
                {
                    final RoundingInterval ret = RoundingInterval.fromOBXString(str);
                    // Undefined is accepted by fromOBXString but rejected here, with no message.
                    if (ret == RoundingInterval.Undefined) {
                        throw new IllegalArgumentException();
                    }
                    return ret;
                }
            };
            // Because the field is volatile, a stored parser is fully visible to other threads.
            s_parser = ret;
        }
        return ret;
    }

} // enum RoundingInterval
