/*
 * Read-only XML view of a tax category. Each getter delegates to the wrapped ITaxCategory when it
 * is called, and the name is localized with the language list given at construction. There is no
 * no-argument constructor or setter, so the class only carries output.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.tax.ITaxCategory;
import egr.generic.LanguageList;
import egr.generic.Util;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaxCategory", propOrder = {"name"})
public final class WSTaxCategory {
	WSTaxCategory(ITaxCategory category, LanguageList languages) {
		assert category != null;
		assert languages != null;
		m_category = category;
		m_lang = languages;
	}
	
	private final ITaxCategory m_category;
	private final LanguageList m_lang;

	@XmlAttribute(required = true)
	public String getIdentifier() {
		return m_category.getId();
	}

	@XmlElement(required = true)
	public String getName() {
		return m_category.getName(m_lang);
	}
	
	@XmlAttribute(required = false)
	public BigDecimal getRate() {
		// Uses the nilable decimal conversion for this optional attribute.
		return BasketWebService.xsNilableDecimal(m_category.getRate());
	}
	
	@XmlAttribute(required = true)
	public boolean isRateReadOnly() {
		return m_category.isRateReadOnly();
	}
	
	@XmlAttribute(required = false)
	public String getRateUnit() {
		// gMapNullable applies toString only to a rate unit that is present.
		return Util.gMapNullable(m_category.getRateUnit(), ru -> ru.toString());
	}
	
	@XmlAttribute(required = false)
	public CalculationRule getCalculationRule() {
		return m_category.getCalculationRule();
	}
}
