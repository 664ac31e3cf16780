/*
 * Holds the XML attribute options of a choice list request; validate replaces each missing value
 * with a default, and the accessors required by PropValueOptions unbox fields, so they rely on
 * validate having run.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetChoiceListOptions")
public final class GetChoiceListOptions implements PropValueOptions
{
	@XmlAttribute public Boolean convertSurcharge;
	@XmlAttribute public Boolean formatSurcharge;
	@XmlAttribute public Boolean discardSurcharge;
	@XmlAttribute public Boolean highResPropValueIcons;
	@XmlAttribute public Boolean fetchPropValueImages;
	@XmlAttribute public Boolean enableBooleanPropType;
	
	@Override public boolean highResPropValueIcons() { return highResPropValueIcons; }
	@Override public boolean fetchPropValueImages() { return fetchPropValueImages; }
	@Override public boolean isBooleanPropTypeEnabled() { return enableBooleanPropType; }
	
	static GetChoiceListOptions validate(GetChoiceListOptions options) {
		if ( options == null )
			options = new GetChoiceListOptions();
		if ( options.convertSurcharge == null )
			options.convertSurcharge = true;
		if ( options.formatSurcharge == null )
			options.formatSurcharge = true;
		// discardSurcharge follows formatSurcharge after that has been defaulted: with neither
		// given both end up true, while formatSurcharge=false and no discardSurcharge gives
		// discardSurcharge=false.
		if ( options.discardSurcharge == null )
			options.discardSurcharge = options.formatSurcharge;
		if ( options.highResPropValueIcons == null )
			options.highResPropValueIcons = false;
		if ( options.fetchPropValueImages == null )
			options.fetchPropValueImages = false;
		if ( options.enableBooleanPropType == null )
			options.enableBooleanPropType = false;
		return options;
	}
}
