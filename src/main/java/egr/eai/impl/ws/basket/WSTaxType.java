/*
 * XML view of a tax type that localizes the abbreviation and the name through the stored language
 * list and wraps each category as a WSTaxCategory sharing that list.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.tax.ITaxType;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaxType", propOrder = {"abbreviation", "name", "taxCategories"})
public final class WSTaxType {
	WSTaxType(ITaxType type, LanguageList languages) {
		assert type != null;
		assert languages != null;
		m_type = type;
		m_lang = languages;
	}
	
	private final ITaxType m_type;
	private final LanguageList m_lang;

	@XmlAttribute(required = true)
	public String getIdentifier() {
		return m_type.getId();
	}

	@XmlAttribute(required = true)
	public String getRateUnit() {
		// The rate unit is a required attribute here, unlike in WSTaxCategory, so it is
		// dereferenced without a null check.
		return m_type.getRateUnit().toString();
	}
	
	@XmlElement(required = true)
	public String getAbbreviation() {
		return m_type.getAbbreviation(m_lang);
	}
	
	@XmlElement(required = true)
	public String getName() {
		return m_type.getName(m_lang);
	}
	
	@XmlAttribute(required = false)
	public boolean getHasEnumerableCategories() {
		// The get prefix makes the bean property name hasEnumerableCategories.
		return m_type.hasEnumerableCategories();
	}
	
	@XmlElement(required = false)
	public List<WSTaxCategory> getTaxCategories() {
		return Immutable.map(m_type.getTaxCategories(), it -> new WSTaxCategory(it, m_lang)); 
	}
}
