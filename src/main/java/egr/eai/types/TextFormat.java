/*
 * Maps text format constants to and from their lowercase OBX strings, and only IML and Plain have
 * such a string.
 */
package egr.eai.types;

import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

/**
 * Values for the format of formatted text.
 */
@XmlType(name="TextFormat")
@GDCType(module="egr.eai.rpc.types")
public enum TextFormat {
    None,
    IML,
    XML,
    JSON,
    HTML,
    Plain;

    public String getOBXValue()
    {
        final String obxValue;
        switch (this) {
        case IML:
            obxValue = "iml";
            break;
        case Plain:
            obxValue = "plain";
            break;
        default:
            // Any other constant, such as None or JSON, reaches this branch and raises
            // AssertionError.
            throw new AssertionError();
        }
        return obxValue;
    }

    public static TextFormat fromOBXValue(String str)
        throws IllegalArgumentException
    {
        final TextFormat format;
        // Matching is exact and case-sensitive, so "Plain" is rejected, and a null str throws
        // NullPointerException from the string switch.
        switch (str) {
        case "plain":
            format = Plain;
            break;
        case "iml":
            format = IML;
            break;
        default:
            throw new IllegalArgumentException("str: invalid text format: " + str);
        }
        return format;
    }
}
