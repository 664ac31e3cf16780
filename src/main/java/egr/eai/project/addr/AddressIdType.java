/*
 * Enumerates the three kinds of address identifier and maps each constant to two spellings: a text
 * prefix for the colon-separated text form of AddressId and an XML attribute value for its XML
 * form. toPrefix, fromPrefix and the streaming parsePrefix handle prefixes. fromXMLValue handles
 * XML values by looking them up in a map built once from values(), and parser() lazily creates an
 * AttributeParser that delegates to it.
 */
package egr.eai.project.addr;

import egr.eai.util.xml.AttributeParser;
import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.gdr.convert.annotation.GDCType;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

// The type of an address identification.

@XmlType(name="AddressIdType")
@GDCType(module="egr.eai.rpc.project.addr")
public enum AddressIdType {
    //## CONSTANT ##//
    //# value #//

    /**
     * Global Location Number
     */
    GLN("GLN"),

    /**
     * Data Universal Numbering System (issued by Dun & Bradstreet)
     */
    DUNS("DUNS"),

    /**
     * IIS control number
     */
    IIS("IIS");

    //## CONSTRUCTION ##//
    //# field #//

    private final String m_xmlValue;

    //# constructor #//

    AddressIdType(String xmlValue) {
        m_xmlValue = xmlValue;
    }

    //## PROPERTY ##//

    public String toPrefix() {
        // The default branch is reached only if a constant exists without a matching case here.
        switch (this) {
            case GLN:  return "GLN";
            case DUNS: return "DUNS";
            case IIS:  return "IIS";
            default:
                throw new AssertionError(this);
        }
    }

    public static AddressIdType fromPrefix(String input)
            throws IllegalArgumentException {
        // The input is first converted by Strings.gToUpper, and the result must then equal one of
        // the three upper-case prefixes exactly.
        switch (Strings.gToUpper(input)) {
            case "GLN":  return GLN;
            case "DUNS": return DUNS;
            case "IIS":  return IIS;
            default:
                throw new IllegalArgumentException("invalid address type prefix");
        }
    }

    //## TEXT PARSING ##//

    public static AddressIdType parsePrefix(CharacterIterator it)
            throws ParseException {
        String str;
        AddressIdType type;
        // The first character, upper-cased as ASCII, selects the candidate constant and the
        // letters that must follow; for example, d or D selects DUNS and leaves UNS to match.
        switch (CType.asciiToUpper(it.current())) {
            case 'G':
                str = "LN";
                type = GLN;
                break;
            case 'D':
                str = "UNS";
                type = DUNS;
                break;
            case 'I':
                str = "IS";
                type = IIS;
                break;
            default:
                str = null;
                type = null;
                break;
        }

        if (type != null) { // got prefix
            assert str != null;
            // Each next() advances before it compares, so the loop consumes exactly the remaining
            // prefix letters; on a mismatch the iterator stays on the offending character, and
            // that position goes into the exception.
            for (int i = 0, end = str.length(); i < end; i++) {
                if (CType.asciiToUpper(it.next()) != str.charAt(i)) {
                    type = null; // error: unknown prefix
                    break;
                }
            }
        }

        if (type == null) {
            throw egr.generic.Util.gNewParseException(it, "invalid or unknown address id prefix");
        }

        // Steps past the last prefix letter; for gln:5 the loop ends on n, and this call leaves
        // the iterator on the colon that AddressId.parse checks next.
        it.next();
        return type;
    }

    public String getXMLValue() {
        return m_xmlValue;
    }

    /**
     * Cached without locking; two threads may each create a parser, but every instance only
     * delegates to fromXMLValue, so whichever one is kept behaves the same.
     */
    private static volatile AttributeParser<AddressIdType> s_parser;

    public static AttributeParser<AddressIdType> parser() {
        AttributeParser<AddressIdType> p = s_parser;
        if (p == null) {
            s_parser = (p = new AttributeParser<AddressIdType>() {
                @Override
                public AddressIdType parse(String str) throws IllegalArgumentException {
                    return fromXMLValue(str);
                }
            });
        }
        return p;
    }

    /**
     * Converts the specified attribute value to the corresponding
     * <tt>AddressIdType</tt> constant.
     */
    public static AddressIdType fromXMLValue(String str)
            throws IllegalArgumentException {
        // The lookup is exact and case-sensitive, and a null string finds no entry in the HashMap,
        // so both cases end in the exception below.
        AddressIdType type = s_byXMLValue.get(str);
        if (type == null) {
            throw new IllegalArgumentException("str: invalid address ID type: " + str);
        }
        return type;
    }

    // Maps attribute values to the corresponding constants.
    private static final Map<String,AddressIdType> s_byXMLValue = initByXMLValueMap(values());

    // Returns a map that maps each constant's XML value to the corresponding
    // constant.
    private static Map<String,AddressIdType> initByXMLValueMap(AddressIdType[] values) {
        // Called while the enum class initialises, after all constants exist, so the array passed
        // in holds every constant.
        HashMap<String,AddressIdType> m =  new HashMap<>();
        for (AddressIdType v : values) {
            m.put(v.getXMLValue(), v);
        }
        return m;
    }
}
