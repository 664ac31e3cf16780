/*
 * Lists how a pricing procedure line is inserted, Always, Manual or Auto, and converts each
 * constant to and from its text form; parser() lazily wraps fromOBXString in an AttributeParser.
 */
package egr.eai.basket.pricing;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LineInsertMode")
public enum LineInsertMode {

    Always,
    Manual,
    Auto;

    public String toOBXString() {
        switch (this) {
            case Always: return "Always";
            case Manual: return "Manual";
            case Auto: return "Auto";
            default: throw new AssertionError();
        }
    }

    /**
     * Exact, case-sensitive match; unknown text throws IllegalArgumentException and null throws
     * NullPointerException from the string switch.
     */
    public static LineInsertMode fromOBXString(String str) throws IllegalArgumentException {
        switch (str) {
            case "Always": return Always;
            case "Manual": return Manual;
            case "Auto": return Auto;
            default: throw new IllegalArgumentException("str: invalid line insert mode: " + str);
        }
    }

    public static AttributeParser<LineInsertMode> parser() {
        AttributeParser<LineInsertMode> p = s_parser;
        // Racing threads may each build a parser; they behave alike, and volatile makes the stored
        // one visible.
        if (p == null) {
            s_parser = p = new AttributeParser<LineInsertMode>() {
                @Override public LineInsertMode parse(String str) throws IllegalArgumentException {
                    return fromOBXString(str);
                }
            };
        }
        return p;
    }
    private static volatile AttributeParser<LineInsertMode> s_parser;
}
