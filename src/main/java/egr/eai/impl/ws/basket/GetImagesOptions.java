/*
 * Holds the options of an image request; validate copies three nullable attributes into the plain
 * underscore fields with defaults, and getImageFlags turns generate and useCache into image flags.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.GetImageFlag;
import egr.generic.Flags;
import egr.generic.Util;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetImagesOptions")
public final class GetImagesOptions extends ItemSelectionOptions
{
	@XmlAttribute public Boolean useCache;
	@XmlAttribute public Boolean generate;
	@XmlAttribute public Boolean itemIds;
	@XmlAttribute public Boolean attributes;
	@XmlAttribute public Boolean resolveURIs;
	
	boolean _itemIds;
	boolean _attributes;
	boolean _resolveURIs;
	
	/**
	 * generate wins over useCache: generate=true gives USE_CACHE_OR_GENERATE whatever useCache
	 * says, otherwise useCache=true gives UseCache alone, and anything else gives no flags.
	 */
	Flags<GetImageFlag> getImageFlags() {
		if ( Boolean.TRUE.equals(generate) )
			return GetImageFlag.USE_CACHE_OR_GENERATE;
		else if ( Boolean.TRUE.equals(useCache) )
			return GetImageFlag.UseCache.flags();
		else
			return Flags.empty();
	}
	
	static GetImagesOptions validate(GetImagesOptions options) {
		if ( options == null )
			options = new GetImagesOptions();
		options._itemIds = Util.gEnsureNonNull(options.itemIds, false);
		options._attributes = Util.gEnsureNonNull(options.attributes, false);
		options._resolveURIs = Util.gEnsureNonNull(options.resolveURIs, true);
		return options;
	}
}
