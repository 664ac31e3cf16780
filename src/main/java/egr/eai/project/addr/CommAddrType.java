/*
 * Enumerates the kinds of communication address, each tied to a lower-case XML value, and resolves
 * XML values back to constants through a map built at class initialisation. fromXMLValue serves
 * both the lazily cached AttributeParser and the type segment that CommAddress reads when it
 * parses text.
 */
package egr.eai.project.addr;

import egr.eai.util.xml.AttributeParser;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * The type of a {@link CommAddress communication address}.
 */
@XmlType(name="CommAddrType")
@GDCType(module="egr.eai.rpc.project.addr")
public enum CommAddrType {
    //## CONSTANT ##//
    //# value #//

    Phone("phone"),

    Fax("fax"),

    Mobile("mobile"),

    /** <i>World Wide Web.</i>
      */
    WWW("www"),

    /** <i>EMail.</i>
      */
    EMail("email");

    //## CONSTRUCTION ##//
    //# field #//

    private final String m_xmlValue;

    //# constructor #//

    CommAddrType(String xmlValue) {
        m_xmlValue = xmlValue;
    }

    //## PROPERTY ##//

    public String getXMLValue() {
        return m_xmlValue;
    }

    //## FACTORY ##//

    public static CommAddrType fromXMLValue(String str)
            throws IllegalArgumentException {
        // Matching is exact: phone resolves to Phone, but PHONE or a null string finds no entry
        // and throws.
        CommAddrType type = s_byXMLValue.get(str);
        if (type == null) {
            throw new IllegalArgumentException("str: invalid communication " +
                                               "address type: " + str);
        }
        return type;
    }

    //## TEXT PARSING ##//

    private static volatile AttributeParser<CommAddrType> s_parser;

    /**
     * Cached without locking; a duplicate parser created by a race only delegates to fromXMLValue,
     * so either instance works.
     */
    public static AttributeParser<CommAddrType> parser() {
        AttributeParser<CommAddrType> p = s_parser;
        if (p == null) {
            s_parser = (p = new AttributeParser<CommAddrType>() {
                @Override
                public CommAddrType parse(String str) throws IllegalArgumentException {
                    return fromXMLValue(str);
                }
            });
        }
        return p;
    }

    //## CONSTANT MAP ##//

    private static final Map<String,CommAddrType> s_byXMLValue;

    static {
        // Runs after all constants are created, so values() holds every one of them.
        s_byXMLValue = initByXMLValueMap(values());
    }

    private static Map<String,CommAddrType> initByXMLValueMap(CommAddrType[] values) {
        Map<String,CommAddrType> m = new HashMap<String,CommAddrType>();
        for (CommAddrType v : values) {
            m.put(v.getXMLValue(), v);
        }
        return m;
    }
}
