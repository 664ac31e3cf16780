/*
 * Maps the three sign restrictions of a pricing condition to and from OBX strings equal to their
 * constant names. Both conversions cover every constant, and parser() hands fromOBXString to
 * attribute parsing.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

/** sign restriction of a pricing condition.
  */
@XmlType(name = "ConditionSign")
public enum ConditionSign {
    NoRestriction,
    Negative,
    Positive;


    /**
     * A constant added without a case here makes the default branch throw AssertionError.
     */
    public String toOBXString() {
        switch (this) {
            case NoRestriction:
                return "NoRestriction";
            case Negative:
                return "Negative";
            case Positive:
                return "Positive";
            default:
                throw new AssertionError();
        }
    }


    /**
     * Case-sensitive; any other text throws IllegalArgumentException, and null throws
     * NullPointerException from the string switch.
     */
    public static ConditionSign fromOBXString(String str)
    throws IllegalArgumentException {
        switch (str) {
            case "NoRestriction":
                return NoRestriction;
            case "Negative":
                return Negative;
            case "Positive":
                return Positive;
            default:
                throw new IllegalArgumentException("str: invalid condition sign: " + str);
        }
    }



    private static volatile AttributeParser<ConditionSign> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<ConditionSign> parser() {
        // Reading the volatile field once keeps the check and the return consistent; a race may
        // only produce a second stateless parser.
        AttributeParser<ConditionSign> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<ConditionSign>() {
                @Override
                public ConditionSign parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
