/*
 * Maps five edit modes of a pricing condition to and from OBX strings that equal their constant
 * names. Conversion in both directions covers every constant, so writing a mode and reading it
 * back gives the same constant. parser() exposes fromOBXString for attribute parsing.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

/** defines if/how a pricing condition can be edited
  */
@XmlType(name = "ConditionEditMode")
public enum ConditionEditMode {

    Never,

    IfCondRecFound,

    IfCondRecNotFound,

    ManualWithDefault,

    Manual;


    /**
     * The default branch cannot be reached while each constant has a case; adding a constant
     * without one makes this throw AssertionError.
     */
    public String toOBXString() {
        switch (this) {
            case Never:
                return "Never";
            case IfCondRecFound:
                return "IfCondRecFound";
            case IfCondRecNotFound:
                return "IfCondRecNotFound";
            case ManualWithDefault:
                return "ManualWithDefault";
            case Manual:
                return "Manual";
            default:
                throw new AssertionError();
        }
    }


    /**
     * Matching is exact and case-sensitive, so for example "manual" is rejected with
     * IllegalArgumentException; a null str throws NullPointerException from the string switch.
     */
    public static ConditionEditMode fromOBXString(String str)
    throws IllegalArgumentException {
        switch (str) {
            case "Never":
                return Never;
            case "IfCondRecFound":
                return IfCondRecFound;
            case "IfCondRecNotFound":
                return IfCondRecNotFound;
            case "ManualWithDefault":
                return ManualWithDefault;
            case "Manual":
                return Manual;
            default:
                throw new IllegalArgumentException("str: invalid condition edit mode: " + str);
        }
    }



    private static volatile AttributeParser<ConditionEditMode> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<ConditionEditMode> parser() {
        // The volatile field is read once into a local so the null check and the return use the
        // same value; threads racing here may each create a parser, which does no harm because the
        // parser holds no state.
        AttributeParser<ConditionEditMode> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<ConditionEditMode>() {
                @Override
                public ConditionEditMode parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
