/*
 * Full XML view of a tax scheme. Simple getters delegate to ITaxScheme, while tax types and tax
 * groups are wrapped into WSTaxType and WSTaxGroup on each call, and WSTaxType in turn wraps its
 * categories. The language list is passed down, so variant, type, abbreviation and category names
 * are all localized with the same list.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.OrderedTax;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.Currency;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaxScheme", propOrder = {"variantName", "taxTypes", "orderedTaxes", "taxGroups"})
public final class WSTaxScheme {
	WSTaxScheme(ITaxScheme scheme, LanguageList languages) {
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
	
	@XmlAttribute(required = true)
	public String getCurrency() {
		Currency c = m_scheme.getCurrency();
		// A scheme without a currency emits an empty string, so the required attribute is still
		// present.
		return c != null ? c.getCurrencyCode() : "";
	}
	
	@XmlElement(required = false)
	public List<WSTaxType> getTaxTypes() {
		// New wrappers are built on every call and hold references to the scheme's objects, so the
		// output reflects the scheme at the time it is marshalled.
		return Immutable.map(m_scheme.getTaxTypes(), it -> new WSTaxType(it, m_lang)); 
	}

	@XmlElement(required = false)
	public List<OrderedTax> getOrderedTaxes() {
		return m_scheme.getOrderedTaxes();
	}
	
	@XmlElement(required = false)
	public List<WSTaxGroup> getTaxGroups() {
		return Immutable.map(m_scheme.getTaxGroups(), it -> new WSTaxGroup(it)); 
	}
}
