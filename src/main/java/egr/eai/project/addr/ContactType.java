package egr.eai.project.addr;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * Database and XML values must each be unique across the constants. A duplicate fails class
 * initialization with an AssertionError from the static initializer.
 */
@GDCType(module = "egr.eai.rpc.project.addr")
@XmlType(name="ContactType")
public enum ContactType {
	/**
	 * Sales representative (Vertreter).
	 */
	Sale(0, "sale"),
	/**
	 * Warehouse (Lager).
	 */
	Warehouse(1, "warehouse"),
	/**
	 * Installer (Montage).
	 */
	Installer(2, "installer"),
	/**
	 * Support (Support).
	 */
	Support(3, "support"),
	/**
	 * Employee.
	 */
	Employee(4, "employee"),
	/**
	 * Client (Endkunde).
	 */
	Client(5, "client"),
	;
	
	/**
	 * Returns the database value of this contact type.
	 */
	public short getDBValue() {
		return m_dbValue;
	}
	
	/**
	 * Returns the XML value of this contact type.
	 */
	public String getXMLValue() {
		return m_xmlValue;
	}

	/**
	 * Returns a list of all available contact types.
	 */
	public static List<ContactType> getValues() {
		return s_values;
	}
	
	/**
	 * Returns the contact type for the given database value.
	 * 
	 * @param dbv
	 * 		Database value.
	 * @throws IllegalArgumentException 
	 * 		No contact type was found for the database value.
	 */
	public static ContactType fromDBValue(short dbv)
			throws IllegalArgumentException {
		// The short is boxed for the lookup. An unknown value yields null from the map and is
		// reported as IllegalArgumentException.
		ContactType type = s_byDBValue.get(dbv);
		if (type == null)
			throw new IllegalArgumentException("dbv: invalid contact type value: " + dbv);
		return type;
	}
	
	/**
	 * Returns the contact type for the given XML value.
	 * 
	 * @param xmlValue
	 * 		Contact type name.
	 * @throws IllegalArgumentException
	 * 		No contact type found for the given XML value.
	 */
	public static ContactType fromXMLValue(String xmlValue)
			throws IllegalArgumentException {
		// A null or unknown string finds no entry in the HashMap and ends in
		// IllegalArgumentException.
		ContactType type = s_byXMLValue.get(xmlValue);
		if (type == null)
			throw new IllegalArgumentException("str: invalid contact type: " + xmlValue);
		return type;
	}
	
	/**
	 * Returns a parser for contact types.
	 */
	public static AttributeParser<ContactType> parser() {
		// The volatile field is read once into a local. Two threads may each build a parser, but
		// both only delegate to fromXMLValue, so either one works.
		AttributeParser<ContactType> s_parser = ContactType.s_parser;
		if (s_parser == null) {
			s_parser = new AttributeParser<ContactType>() {
				@Override
				public ContactType parse(String xmlValue) throws IllegalArgumentException {
					return fromXMLValue(xmlValue);
				}
			};
			ContactType.s_parser = s_parser;
		}
		return s_parser;
	}
	
	// Constructor.
	ContactType(int dbValue, String xmlValue) {
		// Values outside the short range would wrap silently, so keep database values small.
		this.m_dbValue = (short)dbValue;
		this.m_xmlValue = xmlValue;
	}

	// Database value map.
	private static Map<Short, ContactType> initByDBValueMap(ContactType[] values) {
		Map<Short, ContactType> result = new HashMap<Short, ContactType>();
		for (ContactType value : values) {
			// put returns the earlier constant with the same key, which signals a duplicate.
			ContactType t = result.put(value.getDBValue(), value);
			if (t != null)
				throw new AssertionError(value);
		}
		return result;
	}
	
	// XML value map.
	private static Map<String, ContactType> initByXMLValueMap(ContactType[] values) {
		Map<String, ContactType> result = new HashMap<String, ContactType>();
		for (ContactType value : values) {
			ContactType t = result.put(value.getXMLValue(), value);
			if (t != null)
				throw new AssertionError(value);
		}
		return result;
	}
	
	// Static members.
	private static final Map<Short, ContactType>    s_byDBValue;
	private static final Map<String, ContactType>   s_byXMLValue;
	private final static ImmutableList<ContactType> s_values;
	private volatile static AttributeParser<ContactType> s_parser;
	
	// Fields.
	private final short m_dbValue;
	private final String m_xmlValue;
	
	// Static initializer.
	static {
		// This runs after all constants are constructed, so both maps see every constant.
		ContactType[] values = values();
		s_byDBValue = initByDBValueMap(values);
		s_byXMLValue = initByXMLValueMap(values);
		s_values = Immutable.wrap(values);
	}
}
