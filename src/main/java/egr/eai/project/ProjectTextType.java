package egr.eai.project;

import egr.eai.util.xml.AttributeParser;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectTextType")
@GDCType(module = "egr.eai.rpc.project")
public enum ProjectTextType {
    /**
     * XML strings equal the constant names; new constants need cases in both toXMLString and
     * fromXMLString.
     */
    HeaderText, FooterText;

    private static volatile AttributeParser<ProjectTextType> s_parser;

    /**
     * Gets the XML string representation of this enumeration.
     *
     * @return the XML string value
     * @see #fromXMLString
     * @see #parser
     */
    public String toXMLString() {
        switch (this) {
        case HeaderText:
            return "HeaderText";

        case FooterText:
            return "FooterText";

        // Reachable only if a constant is added without a matching case above.
        default:
            throw new AssertionError(this);
        }
    }

    /**
     * Creates a {@code ProjectTextType} from the specified string value.
     *
     * @param str the string representation
     * @return the corresponding {@code ProjectTextType} enumeration
     * @throws IllegalArgumentException if no project text type exists that
     *         matches {@code str}
     */
    public static ProjectTextType fromXMLString(String str)
            throws IllegalArgumentException {
        // Switching on a null String throws NullPointerException rather than
        // IllegalArgumentException; matching is case-sensitive.
        switch (str) {
        case "HeaderText":
            return HeaderText;

        case "FooterText":
            return FooterText;

        default:
            throw new IllegalArgumentException(
                    "str: invalid project text type: " + str);
        }
    }

    /**
     * Gets an {@code AttributeParser} that can be used to parse a
     * project text type from XML.
     *
     * @return the parser
     */
    public static AttributeParser<ProjectTextType> parser() {
        // Unsynchronized lazy creation; a race may build duplicate parsers, which are
        // interchangeable, and volatile makes the stored one visible.
        AttributeParser<ProjectTextType> p = s_parser;

        if (p == null) {
            p = new AttributeParser<ProjectTextType>() {
                @Override
                public ProjectTextType parse(String str)
                        throws IllegalArgumentException {
                    return fromXMLString(str);
                }
            };

            s_parser = p;
        }

        return p;
    }
}
