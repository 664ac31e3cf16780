/*
 * Holds the description and noInternal attributes of a multi-article features request; validate
 * defaults both to false and getFlags maps them onto GetArticleFeaturesFlag values.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetMultiArticleFeaturesOptions")
public final class GetMultiArticleFeaturesOptions extends ItemSelectionOptions {
	@XmlAttribute public Boolean description;
	@XmlAttribute public Boolean noInternal;

	Flags<GetArticleFeaturesFlag> getFlags() {
		// Starts from an empty set and sets Description and NoInternal according to the two
		// fields, which validate makes non-null.
		return Flags.<GetArticleFeaturesFlag>empty().set(GetArticleFeaturesFlag.Description, description).set(GetArticleFeaturesFlag.NoInternal, noInternal);
	}

	static GetMultiArticleFeaturesOptions validate(BasicWebService<BasketServiceFault>.CallContext ctx, GetMultiArticleFeaturesOptions options) throws BasketServiceFault {
		if ( options == null )
			options = new GetMultiArticleFeaturesOptions();
		if ( options.description == null )
			options.description = false;
		if ( options.noInternal == null )
			options.noInternal = false;
		return options;
	}
}
