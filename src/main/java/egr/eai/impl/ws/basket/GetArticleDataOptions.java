/*
 * Holds the options of an article data request, bound from XML elements and attributes, and
 * validate fills each option the caller left out with a fixed default. The three overridden
 * accessors unbox the Boolean fields, so they rely on validate having run first; on a fresh,
 * unvalidated instance they would throw a NullPointerException.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetArticleDataOptions", propOrder = {
	"noProperties",
	"fetchCatalogImage",
	"fetchCatalogIcon",
	"viewId"
})
public final class GetArticleDataOptions implements PropValueOptions
{
	@XmlElement public Boolean noProperties;
	@XmlElement public Boolean fetchCatalogImage;
	@XmlElement public Boolean fetchCatalogIcon;
	@XmlElement public String viewId;
	
	@XmlAttribute public Boolean separateCurrencies;
	@XmlAttribute public Boolean highResPropValueIcons;
	@XmlAttribute public Boolean fetchPropValueImages;
	@XmlAttribute public Boolean enableBooleanPropType;
	
	@Override public boolean highResPropValueIcons() { return highResPropValueIcons; }
	@Override public boolean fetchPropValueImages() { return fetchPropValueImages; }
	@Override public boolean isBooleanPropTypeEnabled() { return enableBooleanPropType; }
	
	static GetArticleDataOptions validate(GetArticleDataOptions options)
	{
		if ( options == null )
			options = new GetArticleDataOptions();
		
		if ( options.noProperties == null )
			options.noProperties = false;
		// fetchCatalogImage is the only option here that defaults to true; every other Boolean
		// defaults to false and viewId to the empty string.
		if ( options.fetchCatalogImage == null )
			options.fetchCatalogImage = true;
		if ( options.fetchCatalogIcon == null )
			options.fetchCatalogIcon = false;
		if ( options.viewId == null )
			options.viewId = "";
		
		if ( options.separateCurrencies == null )
			options.separateCurrencies = false;
		if ( options.highResPropValueIcons == null )
			options.highResPropValueIcons = false;
		
		if ( options.fetchPropValueImages == null )
			options.fetchPropValueImages = false;
		
		if ( options.enableBooleanPropType == null )
			options.enableBooleanPropType = false;
		
		return options;
	}
}
