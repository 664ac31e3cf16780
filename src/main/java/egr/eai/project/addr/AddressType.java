/*
 * Enumerates the roles an address can play and gives each one a short database code and an XML
 * attribute value. Static initialisation builds a map keyed by code, a map keyed by XML value and
 * a shared list of all constants. fromDBValue and fromXMLValue resolve input through the maps and
 * throw IllegalArgumentException for unknown input. parser() wraps fromXMLValue for reading XML
 * attributes.
 */
package egr.eai.project.addr;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="AddressType")
@GDCType(module="egr.eai.rpc.project.addr")
public enum AddressType {
    //## CONSTANT ##//
    //# value #//

    /**
     * The company/person that the goods are sold to.
     */
    SoldTo(0, "sold-to"),

    ShipTo(1, "ship-to"),

    BillTo(2, "bill-to"),

    Payer(3, "payer"),

    Carrier(4, "carrier"),

    /**
     * The company/person that supplies the goods.
     */
    Supplier(5, "supplier"),

    EndUser(6, "end-user"),

    InstallationCompany(7, "inst-co"),

    InstallationLocation(8, "inst-loc"),

    /**
     * A branch.
     */
    Branch(9, "branch"),

    InCharge(10, "in-charge");

    //## CONSTRUCTION ##//
    //# field #//

    private final short m_dbValue;
    private final String m_xmlValue;

    //# constructor #//

    AddressType(int dbValue, String xmlValue) {
        // Codes are passed as int and narrowed to short, so each code must fit the short range;
        // the codes given run from 0 to 10.
        m_dbValue = (short) dbValue;
        m_xmlValue = xmlValue;
    }

    //## PROPERTY ##//

    public short getDBValue() {
        return m_dbValue;
    }

    public String getXMLValue() {
        return m_xmlValue;
    }

    //## FACTORY ##//

    public static List<AddressType> getValues() {
        // Returns the list built once in the static initialiser, the same instance on every call.
        return s_values;
    }

    public static AddressType fromDBValue(short dbv)
            throws IllegalArgumentException {
        // The short argument is boxed to Short, the key type of the map; fromDBValue((short) 4)
        // gives Carrier, while 11 finds no entry and throws.
        AddressType type = s_byDBValue.get(dbv);
        if (type == null) {
            throw new IllegalArgumentException("dbv: invalid address type value: " +
                                               dbv);
        }
        return type;
    }

    public static AddressType fromXMLValue(String str)
            throws IllegalArgumentException {
        // Exact lookup: inst-co gives InstallationCompany, but a different case or a null string
        // throws.
        AddressType type = s_byXMLValue.get(str);
        if (type == null) {
            throw new IllegalArgumentException("str: invalid address type: " + str);
        }
        return type;
    }

    //## TEXT PARSING ##//

    private static volatile AttributeParser<AddressType> s_parser;

    public static AttributeParser<AddressType> parser() {
        AttributeParser<AddressType> p = s_parser;
        if (p == null) {
            // Cached without locking; a second parser created by a race only delegates to
            // fromXMLValue, so either instance works.
            s_parser = (p = new AttributeParser<AddressType>() {
                @Override
                public AddressType parse(String str) throws IllegalArgumentException {
                    return fromXMLValue(str);
                }
            });
        }
        return p;
    }

    //## CONSTANT MAP ##//

    private static final Map<Short,AddressType> s_byDBValue;
    private static final Map<String,AddressType> s_byXMLValue;

    static {
        // values() returns a new array on each call, so it is fetched once and shared by both map
        // builders.
        AddressType[] values = values();
        s_byDBValue = initByDBValueMap(values);
        s_byXMLValue = initByXMLValueMap(values);
    }

    private static final ImmutableList<AddressType> s_values;

    static {
        s_values = Immutable.wrap(AddressType.values());
    }

    private static Map<Short,AddressType> initByDBValueMap(AddressType[] values) {
        Map<Short,AddressType> m = new HashMap<Short,AddressType>();
        for (AddressType v : values) {
            // put returns the previous mapping, so a non-null result means two constants share a
            // code, and class initialisation fails with AssertionError.
            final AddressType e = m.put(v.getDBValue(), v);
            if (e != null) {
                throw new AssertionError(v);
            }
        }
        return m;
    }

    private static Map<String,AddressType> initByXMLValueMap(AddressType[] values) {
        Map<String,AddressType> m = new HashMap<String,AddressType>();
        for (AddressType v : values) {
            // The same duplicate check for XML values, so no two constants can resolve from one
            // attribute value.
            AddressType e = m.put(v.getXMLValue(), v);
            if (e != null) {
                throw new AssertionError(v);
            }
        }
        return m;
    }
}
