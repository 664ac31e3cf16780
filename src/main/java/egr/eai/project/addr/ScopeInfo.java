package egr.eai.project.addr;

import egr.eai.util.xml.AttributeParser;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * Indicates whether the address is an address kept with respect to a
 * business relationship or is a private address.
 */
@GDCType(module = "egr.eai.rpc.project.addr")
@XmlType(name="ScopeInfo")
public enum ScopeInfo {
	/**
	 * Business address kept with respect to a business relationship.
	 */
	Business("business"),
	/**
	 * Private address.
	 */
	Private("private"),
	/**
	 * New constants go before this semicolon. Their XML values must differ from the existing ones.
	 */
	;
	
	/**
	 * Returns the XML representation.
	 */
	public String getXMLValue() {
		return m_xmlValue;
	}
	
	/**
	 * Parses the <code>ScopeInfo</code> in XML representation and returns
	 * the respective <code>ScopeInfo</code>.
	 * 
	 * @param xmlValue
	 * 		XML string.
	 * @throws IllegalArgumentException
	 * 		<code>xmlValue</code> contains an invalid scope information.
	 */
	public static ScopeInfo fromXMLValue(String xmlValue)
			throws IllegalArgumentException {
		// A null or unknown string finds no entry and ends in IllegalArgumentException.
		ScopeInfo info = s_byXMLValue.get(xmlValue);
		if (info == null)
			throw new IllegalArgumentException("str: invalid scope information: " + xmlValue);
		return info;
	}
	
	/**
	 * Returns a parser for scope informations.
	 */
	public static AttributeParser<ScopeInfo> parser() {
		// Reads the volatile field once. A race may create two equivalent parsers, which is
		// harmless.
		AttributeParser<ScopeInfo> s_parser = ScopeInfo.s_parser;
		if (s_parser == null) {
			s_parser = new AttributeParser<ScopeInfo>() {
				@Override
				public ScopeInfo parse(String xmlValue) throws IllegalArgumentException {
					return fromXMLValue(xmlValue);
				}
			};
			ScopeInfo.s_parser = s_parser;
		}
		return s_parser;
	}
	
	// Constructor.
	ScopeInfo(String xmlValue) {
		this.m_xmlValue = xmlValue;
	}
	
	// XML value map.
	private static Map<String, ScopeInfo> initByXMLValueMap(ScopeInfo[] values) {
		Map<String, ScopeInfo> result = new HashMap<String, ScopeInfo>();
		// Duplicates are not checked. A later constant with the same XML value replaces the
		// earlier one here.
		for (ScopeInfo value : values)
			result.put(value.getXMLValue(), value);
		return result;
	}
	
	// Static members.
	private final static Map<String, ScopeInfo> s_byXMLValue;
	private volatile static AttributeParser<ScopeInfo> s_parser;
	
	// Fields.
	private final String m_xmlValue;
	
	// Static initializer.
	static {
		ScopeInfo[] values = values();
		s_byXMLValue = initByXMLValueMap(values);
	}
}
