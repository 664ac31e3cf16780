/*
 * Maps the four number representations to their XML attribute strings and back, and supplies a
 * shared AttributeParser. getXMLValue and fromXMLValue are exact inverses for every constant, and
 * the parser delegates to fromXMLValue.
 */
package egr.eai.gf;

import egr.eai.util.xml.AttributeParser;

public enum UnitRepresentation {
    Scientific("scientific"), Fixed("fixed"), Auto("auto"), Fraction("fraction");

    private final String m_xmlValue;

    /**
     * Lazily built parser cache; volatile so readers see a fully built instance.
     */
    private static volatile AttributeParser<UnitRepresentation> s_parser;

    private UnitRepresentation(String xmlValue) {
        m_xmlValue = xmlValue;
    } /* UnitRepresentation() */

    public String getXMLValue() {
        return m_xmlValue;
    } /* getXMLValue() */

    /**
     * Case-sensitive: "auto" gives Auto, while "Auto" throws IllegalArgumentException; null throws
     * NullPointerException from the String switch.
     */
    public static UnitRepresentation fromXMLValue(String str) throws IllegalArgumentException {
        switch (str) {
            case "scientific":
                return Scientific;

            case "fixed":
                return Fixed;

            case "auto":
                return Auto;

            case "fraction":
                return Fraction;

            default:
                throw new IllegalArgumentException("str: invalid unit representation: " + str);
        } /* switch */
    } /* fromXMLValue() */

    public static AttributeParser<UnitRepresentation> parser() {
        AttributeParser<UnitRepresentation> parser = s_parser;
        // Concurrent first calls may build separate parsers; they behave identically, and the last
        // store wins.
        if (parser == null) {
            parser = new AttributeParser<UnitRepresentation>() {
                @Override
                public UnitRepresentation parse(String str) throws IllegalArgumentException {
                    return fromXMLValue(str);
                } /* parse() */
            };
            s_parser = parser;
        } /* if */
        return parser;
    } /* parser() */

} /* enum UnitRepresentation */
