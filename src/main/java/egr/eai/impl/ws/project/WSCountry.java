package egr.eai.impl.ws.project;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs an ISO 3166 country code, sent as a required attribute, with its display name as a
 * required element.
 */
@XmlType(name = "CountryData")
public final class WSCountry {
	@XmlAttribute(required = true)
	public String iso3166code;
	@XmlElement(required = true)
	public String displayName;
}
