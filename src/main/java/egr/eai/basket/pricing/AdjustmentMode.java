/*
 * Names four adjustment modes and maps each to and from an OBX string equal to its constant name.
 * toOBXString and fromOBXString are inverses for every constant. parser() wraps fromOBXString, so
 * attribute parsing accepts exactly the strings toOBXString writes.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

public enum AdjustmentMode {
    DoNothing,
    Delete,
    SetToZero,
    ClearManualData;


    /**
     * The default branch cannot be reached while each constant has a case; a new constant without
     * a case here fails with AssertionError at run time.
     */
    public String toOBXString() {
        switch (this) {
            case DoNothing:
                return "DoNothing";
            case Delete:
                return "Delete";
            case SetToZero:
                return "SetToZero";
            case ClearManualData:
                return "ClearManualData";
            default:
                throw new AssertionError(this);
        }
    }


    /**
     * Matching is exact and case-sensitive, so "delete" is rejected; a null str throws
     * NullPointerException from the string switch.
     */
    public static AdjustmentMode fromOBXString(String str)
    throws IllegalArgumentException {
        switch (str) {
            case "DoNothing":
                return DoNothing;
            case "Delete":
                return Delete;
            case "SetToZero":
                return SetToZero;
            case "ClearManualData":
                return ClearManualData;
            default:
                throw new IllegalArgumentException("str: invalid margin adjustment mode: " + str);
        }
    }



    private static volatile AttributeParser<AdjustmentMode> s_parser;

    /** Gets the shared parser instance, created on first use.  This parser expects the string
      * returned by `toOBXString()` on the enum constants as values.
      */
    public static AttributeParser<AdjustmentMode> parser() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value; racing threads may each build a parser, which is harmless since it holds no
        // state.
        AttributeParser<AdjustmentMode> parser = s_parser;
        if (parser == null) {
            parser = new AttributeParser<AdjustmentMode>() {
                @Override
                public AdjustmentMode parse(String str)
                throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
            s_parser = parser;
        }
        return parser;
    }
}
