/*
 * Summary of a tax scheme with only its id, country, region and localized variant name, the subset
 * WSTaxScheme exposes without currency, taxes or groups. Getters read the scheme at the time it is
 * marshalled.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.tax.ITaxScheme;
import egr.generic.LanguageList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaxSchemeDescription", propOrder = {"variantName"})
public final class WSTaxSchemeDescription {
	// Unlike the other tax wrappers this constructor is public; null arguments are caught only
	// when assertions are enabled.
	public WSTaxSchemeDescription(ITaxScheme scheme, LanguageList languages) {
		assert scheme != null;
		assert languages != null;
		m_scheme = scheme;
		m_lang = languages;
	}
	
	private final ITaxScheme m_scheme;
	private final LanguageList m_lang;

	@XmlAttribute(required = true)
	public String getIdentifier() {
		return m_scheme.getId();
	}

	@XmlAttribute(required = true)
	public String getCountry() {
		return m_scheme.getCountry();
	}
	
	@XmlAttribute(required = true)
	public String getRegion() {
		return m_scheme.getRegion();
	}
	
	@XmlElement(required = true)
	public String getVariantName() {
		return m_scheme.getVariantName(m_lang);
	}
}
