/*
 * Turns the options of a completion query from a SOAP request into a ListCompletionsOptions
 * object, reporting rejected values as argument errors.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ListCompletionsOptions;
import egr.eai.project.store.ProjectAttribute;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP data type listing options that are relevant to a project completion query operation.
 * @see ListCompletionsOptions
 */
@XmlType(name = "ListCompletionsOptions")
public final class WSListCompletionsOptions {
	@XmlAttribute
	public String projectGroupPattern;
	@XmlAttribute
	public AddressType addressType;
	@XmlAttribute
	public ContactType contactType;
	@XmlAttribute
	public Integer limit;
	@XmlAttribute
	public ProjectAttribute filterAttribute;
	@XmlAttribute
	public Boolean ignoreCase;
	@XmlElement(required = true)
	public String prefix;

	/**
	 * Unlike the other option converters here, src must not be null, because the first field
	 * access dereferences it. Any IllegalArgumentException raised by a setter is rethrown as an
	 * ArgumentException on options.
	 */
	static ListCompletionsOptions convert(WSListCompletionsOptions src) throws ArgumentException {
		try {
			ListCompletionsOptions dest = new ListCompletionsOptions();
			String projectGroupPattern = src.projectGroupPattern;
			// Only the group pattern is guarded; the other values, null included, go straight to
			// their setters.
			if (projectGroupPattern != null) dest.setProjectGroupPattern(projectGroupPattern);
			dest.setFilterAttribute(src.filterAttribute);
			dest.setAddressType(src.addressType);
			dest.setContactType(src.contactType);
			dest.setPrefix(src.prefix);
			// A missing ignoreCase attribute counts as false.
			dest.setIgnoreCase(Boolean.TRUE.equals(src.ignoreCase));
			dest.setLimit(src.limit);
			return dest;
		} catch (IllegalArgumentException e) {
			throw new ArgumentException("options", e.getMessage());
		}
	}
}
