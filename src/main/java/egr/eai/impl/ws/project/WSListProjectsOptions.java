/*
 * Turns the options of a project listing query from a SOAP request into a ListProjectsOptions
 * object. Most values are applied only when present, and nested filter and sort elements convert
 * themselves.
 */
package egr.eai.impl.ws.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ListProjectsOptions;
import egr.generic.Immutable;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP data type listing options that are relevant to a project listing query operation.
 * @see ListProjectsOptions
 */
@XmlType(name = "ListProjectsOptions", propOrder = {
	"projectURI", "searchExpression", "filter", "orderBy", "resultAddressTypes"})
public final class WSListProjectsOptions {
	@XmlAttribute
	public String projectGroupPattern;
	@XmlAttribute
	public AddressType addressType;
	@XmlAttribute
	public ContactType contactType;
	@XmlAttribute
	public Integer offset;
	@XmlAttribute
	public Integer limit;
	@XmlElement
	public String projectURI;
	@XmlElement
	public String searchExpression;
	@XmlElement
	public WSProjectFilter filter;
	@XmlElement
	public List<WSProjectSortSpec> orderBy;
	@XmlElement
	public List<AddressType> resultAddressTypes;

	// A null src returns default options. Any IllegalArgumentException raised while converting,
	// such as a malformed URI, becomes an ArgumentException on options.
	static ListProjectsOptions convert(WSListProjectsOptions src) throws ArgumentException {
		try {
			ListProjectsOptions dest = new ListProjectsOptions();
			if (src != null) {
				String projectGroupPattern = src.projectGroupPattern;
				if (projectGroupPattern != null) dest.setProjectGroupPattern(projectGroupPattern);
				// These two are passed even when null, unlike the guarded values below.
				dest.setAddressType(src.addressType);
				dest.setContactType(src.contactType);
				String projectURI = src.projectURI;
				// URI.create throws IllegalArgumentException for text that is not a valid URI, for
				// example one containing a space, and the catch below reports it.
				if (projectURI != null) dest.setProjectURI(URI.create(projectURI));
				String searchExpression = src.searchExpression;
				if (searchExpression != null) dest.setSearchExpression(searchExpression);
				WSProjectFilter filter = src.filter;
				if (filter != null) dest.setFilter(filter.convert());
				List<WSProjectSortSpec> orderBy = src.orderBy;
				// Each sort spec is converted in list order into an immutable list, so the sort
				// priority sent by the client is kept.
				if (orderBy != null) dest.setOrderBy(Immutable.map(orderBy, WSProjectSortSpec::convert));
				List<AddressType> resultAddressTypes = src.resultAddressTypes;
				if (resultAddressTypes != null) dest.setResultAddressTypes(resultAddressTypes);
				Integer offset = src.offset;
				if (offset != null) dest.setOffset(offset);
				Integer limit = src.limit;
				if (limit != null) dest.setLimit(limit);
			}
			return dest;
		} catch (IllegalArgumentException e) {
			throw new ArgumentException("options", e.getMessage());
		}
	}
}
