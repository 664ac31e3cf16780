/*
 * Maps the ten length units to the strings used in XML attributes and back, and supplies a shared
 * AttributeParser for them. getXMLValue and fromXMLValue are exact inverses for every unit, and
 * the parser only delegates to fromXMLValue.
 */
package egr.eai.gf;

import egr.eai.util.xml.AttributeParser;

public enum LengthUnit {
    MM("mm"), CM("cm"), DM("dm"), M("m"), IN("in"),
    FT("ft"), IN_DQ("in_dq"), FT_SQ("ft_sq"), Architectural("architectural"), YD("yd");

    private final String m_xmlValue;

    /**
     * Parser cached lazily by parser(); it is volatile so a thread that reads it sees a fully
     * built instance.
     */
    private static volatile AttributeParser<LengthUnit> s_parser;

    private LengthUnit(String xmlValue) {
        m_xmlValue = xmlValue;
    } /* LengthUnit() */

    public String getXMLValue() {
        return m_xmlValue;
    } /* getXMLValue() */

    /**
     * Matching is case-sensitive: "ft_sq" gives FT_SQ, but "FT" throws IllegalArgumentException. A
     * null argument makes the String switch throw NullPointerException.
     */
    public static LengthUnit fromXMLValue(String str) throws IllegalArgumentException {
        switch (str) {
            case "mm":
                return MM;
            case "cm":
                return CM;
            case "dm":
                return DM;
            case "m":
                return M;
            case "in":
                return IN;
            case "ft":
                return FT;
            case "in_dq":
                return IN_DQ;
            case "ft_sq":
                return FT_SQ;
            case "architectural":
                return Architectural;
            case "yd":
                return YD;
            default:
                throw new IllegalArgumentException("str: invalid length unit: " + str);
        } /* switch */
    } /* fromXMLValue() */

    public static AttributeParser<LengthUnit> parser() {
        AttributeParser<LengthUnit> parser = s_parser;
        // Threads racing here may each build a parser, and the last store wins; every copy behaves
        // alike since each only calls fromXMLValue.
        if (parser == null) {
            parser = new AttributeParser<LengthUnit>() {
                @Override
                public LengthUnit parse(String attrib) throws IllegalArgumentException {
                    return LengthUnit.fromXMLValue(attrib);
                } /* parse() */
            };
            s_parser = parser;
        } /* if */
        return parser;
    } /* parser() */

} /* enum LengthUnit */
