/*
 * Turns the nullable XML attributes of an item fields request into a set of field flags;
 * getGetFieldFlags treats null as false, so it works on an instance that was never defaulted.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.GetFieldFlag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetItemFieldsOptions")
public final class GetItemFieldsOptions extends ItemSelectionOptions {
	@XmlAttribute Boolean useDefault;
	@XmlAttribute Boolean expandVariables;
	@XmlAttribute Boolean resolveURI;
	@XmlAttribute Boolean useImageCache;
	@XmlAttribute Boolean generateImages;

	Flags<GetFieldFlag> getGetFieldFlags() {
		Flags<GetFieldFlag> flags = Flags.empty();
		if (Boolean.TRUE.equals(useDefault))
			flags = flags.set(GetFieldFlag.UseDefault);
		if (Boolean.TRUE.equals(expandVariables))
			flags = flags.set(GetFieldFlag.ExpandVariables);
		// generateImages implies UseImageCache as well, so useImageCache is only consulted when
		// generateImages is not true.
		if (Boolean.TRUE.equals(generateImages)) {
			flags = flags.set(GetFieldFlag.UseImageCache, GetFieldFlag.GenerateImages);
		} else if (Boolean.TRUE.equals(useImageCache)) {
			flags = flags.set(GetFieldFlag.UseImageCache);
		}
		return flags;
	}
}
