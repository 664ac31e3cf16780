/*
 * Holds article search criteria received as XML attributes and turns them into a
 * SearchArticleParameterSet. The display mode comes from the caller's LookupOptions, not from the
 * request.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.SearchArticleParameterSet;
import egr.eai.product.catalog.VarCodeType;
import egr.generic.Flags;
import egr.generic.Strings;
import egr.generic.Util;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SearchArticleParameterSet")
public final class WSSearchArticleParameterSet extends WSBasicSearchParameterSet {

	@XmlAttribute
	public String brandId;

	@XmlAttribute
	public String manufacturerId;

	@XmlAttribute
	public String seriesId;

	@XmlAttribute
	public String baseArticleNumber;

	@XmlAttribute
	public VarCodeType varCodeType;

	@XmlAttribute
	public String variantCode;
	
	SearchArticleParameterSet convert (
			LookupOptions options) {
		
        // Each missing attribute is replaced through gEnsureNonNull, so the domain object never
        // sees a null. A missing varCodeType becomes VarCodeType.None. The flags are wrapped in a
        // new Flags instance.
        return new SearchArticleParameterSet(
        		options.displayMode,
        		new Flags(Util.gEnsureNonNull(this.flags)),
        		Util.gEnsureNonNull(this.views),
        		Strings.gEnsureNonNull(this.brandId),
        		Strings.gEnsureNonNull(this.manufacturerId),
        		Strings.gEnsureNonNull(this.seriesId),
        		Strings.gEnsureNonNull(this.baseArticleNumber),
                Util.gEnsureNonNull( this.varCodeType, VarCodeType.None),
        		Strings.gEnsureNonNull(this.variantCode));
	}
}
