/*
 * Read-only XML view of a pricing condition type: every annotated getter forwards to the wrapped
 * IConditionType, and the description is localised with the LanguageList given at construction.
 * Description and allowedCalculationRules are written as elements in that order, and all other
 * properties as attributes. No setters are declared.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.pricing.ConditionClass;
import egr.eai.basket.pricing.ConditionEditMode;
import egr.eai.basket.pricing.ConditionSign;
import egr.eai.basket.pricing.IAccessMethod;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.RoundingRule;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConditionType", propOrder = {"description", "allowedCalculationRules"})
public final class ConditionType
{
	// The constructor is package-private. Both arguments must be non-null, which only assertions
	// check, and the references are stored as given.
	ConditionType(IConditionType condType, LanguageList lang)
	{
		assert (condType != null);
		assert (lang != null);

		m_condType = condType;
		m_lang = lang;
	}

	@XmlAttribute(required = true)
	public String getName()
	{
		return m_condType.getName();
	}

	@XmlElement(required = true)
	public String getDescription()
	{
		return m_condType.getDisplayName(m_lang);
	}

	@XmlAttribute(required = false)
	public String getAccessMethod()
	{
		IAccessMethod accessMethod = m_condType.getAccessMethod();
		// A condition type without an access method yields an empty string instead of null.
		return (accessMethod != null) ? accessMethod.getName() : "";
	}

	@XmlAttribute(required = true)
	public ConditionClass getConditionClass()
	{
		return m_condType.getConditionClass();
	}

	@XmlAttribute(required = true)
	public ConditionSign getConditionSign()
	{
		return m_condType.getConditionSign();
	}

	@XmlAttribute(required = true)
	public CalculationRule getCalculationRule()
	{
		return m_condType.getCalculationRule();
	}

	@XmlElement(required = false)
	public List<CalculationRule> getAllowedCalculationRules()
	{
		IConditionType condType = m_condType;
		// When the calculation rule cannot change, the list is empty whatever
		// getAllowedCalculationRules holds, so clients see no alternatives to offer.
		if(condType.isCalculationRuleImmutable()) {
			return Immutable.emptyList();
		}
		return condType.getAllowedCalculationRules().toList(CalculationRule.class);
	}

	@XmlAttribute(required = true)
	public RoundingRule getRoundingRule()
	{
		return m_condType.getRoundingRule();
	}

	@XmlAttribute(required = true)
	public boolean isGroupCondition()
	{
		return m_condType.isGroupCondition();
	}

	@XmlAttribute(required = true)
	public boolean isHeaderCondition()
	{
		return m_condType.isHeaderCondition();
	}

	@XmlAttribute(required = true)
	public ConditionEditMode getEditMode()
	{
		return m_condType.getEditMode();
	}

	@XmlAttribute(required = true)
	public boolean isAmountEditable()
	{
		return m_condType.isAmountEditable();
	}

	@XmlAttribute(required = true)
	public boolean isQuantityRelationEditable()
	{
		return m_condType.isQuantityRelationEditable();
	}

	@XmlAttribute(required = true)
	public boolean isValueEditable()
	{
		return m_condType.isValueEditable();
	}

	@XmlAttribute(required = true)
	public boolean isCalculationRuleEditable()
	{
		return m_condType.isCalculationRuleEditable();
	}

	@XmlAttribute(required = true)
	public boolean isConditionDeletable()
	{
		return m_condType.isConditionDeletable();
	}

	@XmlAttribute(required = true)
	public boolean isDeferredCurrencyConversionEnabled()
	{
		return m_condType.isDeferredCurrencyConversionEnabled();
	}


	// These are fixed at construction, and every getter reads from m_condType, with m_lang used
	// only for the display name.
	private final IConditionType m_condType;
	private final LanguageList m_lang;
}
