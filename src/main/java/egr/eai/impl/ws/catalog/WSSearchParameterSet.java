/*
 * Holds a free-text search request received as XML and turns it into a SearchParameterSet, adding
 * display mode, languages and item types from LookupOptions.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.SearchParameterSet;
import egr.generic.Flags;
import egr.generic.Strings;
import egr.generic.Util;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SearchParameterSet")
public final class WSSearchParameterSet extends WSBasicSearchParameterSet {

	@XmlElement(required = true)
	public String query;
	
	@XmlElement
	public String filter;
	
	SearchParameterSet convert (
			LookupOptions options) {
		
        // The query is passed through unchanged because its element is required. Only the optional
        // filter is guarded against null.
        return new SearchParameterSet(
        		options.displayMode,
        		new Flags(Util.gEnsureNonNull(this.flags)),
        		Util.gEnsureNonNull(this.views),
        		options.languages,
        		options.itemTypes,
                this.query,
                Strings.gEnsureNonNull(this.filter));
	}
}
