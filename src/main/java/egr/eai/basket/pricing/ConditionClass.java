/*
 * Names the three pricing condition classes and maps each to and from an OBX string equal to its
 * constant name. toOBXString and fromOBXString are inverses. parser() lets attribute parsing
 * accept exactly those strings.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConditionClass")
public enum ConditionClass {
    Price,
    PriceModifier,
    Tax;


    /**
     * A new constant without a case reaches the default branch and throws AssertionError.
     */
    public String toOBXString() {
        switch (this) {
            case Price:
                return "Price";
            case PriceModifier:
                return "PriceModifier";
            case Tax:
                return "Tax";
            default:
                throw new AssertionError();
        }
    }


    /**
     * Case-sensitive; unknown text throws IllegalArgumentException, and null throws
     * NullPointerException from the string switch.
     */
    public static ConditionClass fromOBXString(String str)
    throws IllegalArgumentException {
        switch (str) {
            case "Price":
                return Price;
            case "PriceModifier":
                return PriceModifier;
            case "Tax":
                return Tax;
            default:
                throw new IllegalArgumentException("str: invalid condition class: " + str);
        }
    }



    private static volatile AttributeParser<ConditionClass> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<ConditionClass> parser() {
        // The volatile field is read once so the check and the return agree; a race may only
        // create a second stateless parser.
        AttributeParser<ConditionClass> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<ConditionClass>() {
                @Override
                public ConditionClass parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
