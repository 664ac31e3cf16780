/*
 * Holds one tax category of a basket tax type. The id, unit, rule and read-only flag are fixed,
 * but the rate can be changed and reset. Name and default rate come from a base category. That
 * base is either given at construction or looked up by id in the type's base type for the tax
 * scheme's date. Every rate change is reported to the owning type.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.tax.IBasketTaxCategory;
import egr.eai.basket.tax.ITaxCategory;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.util.TranslationMap;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.Optional;

final class BasketTaxCategory implements IBasketTaxCategory {

  private final BasketTaxType m_type;
  private final String m_id;
  private final boolean m_readOnly;
  private final TaxRateUnit m_rateUnit;
  private final CalculationRule m_calcRule;

  private Decimal64 m_rate;
  /**
   * Null until resolved; set by the copying constructor or lazily by getBaseCategory.
   */
  private ITaxCategory m_baseCategory;

  BasketTaxCategory(BasketTaxType type, String id, Decimal64 rate,
      boolean readOnly, TaxRateUnit rateUnit, CalculationRule calcRule) {
    this(type, id, rate, readOnly, rateUnit, calcRule, null);
  }

  /**
   * Copies the base category's id, rate, read-only flag, unit and rule, and keeps the base itself
   * so no later lookup is needed.
   */
  BasketTaxCategory(BasketTaxType type, ITaxCategory baseCategory) {
    this(type, baseCategory.getId(), baseCategory.getRate(),
        baseCategory.isRateReadOnly(), baseCategory.getRateUnit(),
        baseCategory.getCalculationRule(), baseCategory);
  }

  private BasketTaxCategory(BasketTaxType type, String id, Decimal64 rate, boolean readOnly,
      TaxRateUnit rateUnit, CalculationRule calcRule, ITaxCategory baseCategory) {
    assert type != null;
    assert !Strings.gIsNullOrEmpty(id);
    assert rate != null;
    m_type = type;
    m_id = id;
    m_readOnly = readOnly;
    m_rateUnit = rateUnit;
    m_calcRule = calcRule;
    m_rate = rate;
    m_baseCategory = baseCategory;
  }

  @Override
  public String getId() {
    return m_id;
  }

  @Override
  public String getName(LanguageList languages) {
    ITaxCategory baseCategory = getBaseCategory();
    // Without a resolvable base category the name is empty.
    return baseCategory != null ? baseCategory.getName(languages) : "";
  }

  @Override
  public TranslationMap getName() {
    ITaxCategory baseCategory = getBaseCategory();
    return baseCategory != null ? baseCategory.getName() : TranslationMap.EMPTY;
  }

  @Override
  public Decimal64 getRate() {
    return m_rate;
  }

  @Override
  public boolean isRateReadOnly() {
    return m_readOnly;
  }

  @Override
  public TaxRateUnit getRateUnit() {
    return m_rateUnit;
  }

  @Override
  public CalculationRule getCalculationRule() {
    return m_calcRule;
  }

  @Override
  public void setRate(Decimal64 rate) throws ReadOnlyException {
    // Null and non-finite rates are rejected before the read-only check, so a bad argument is
    // reported even on a read-only category. The type is notified only after the new rate is
    // stored.
    if (rate == null) {
      throw new NullArgumentException("rate");
    }
    if (!rate.isFinite()) {
      throw new IllegalArgumentException("rate: must be finite");
    }
    if (isRateReadOnly()) {
      throw new ReadOnlyPropertyException(this, "rate");
    }
    m_rate = rate;
    m_type.notifyTaxRateChanged(m_id, rate);
  }

  public void resetRate() {
    // Read-only categories are left unchanged without an error, unlike setRate.
    if (isRateReadOnly()) {
      return;
    }
    m_rate = getDefaultRate();
    m_type.notifyTaxRateChanged(m_id, m_rate);
  }

  public Decimal64 getDefaultRate() {
    ITaxCategory baseCategory = getBaseCategory();
    // Without a base category this falls back to the current rate, so resetRate then stores the
    // same value and still notifies the type.
    return baseCategory != null ? baseCategory.getRate() : getRate();
  }

  private ITaxCategory getBaseCategory() {
    // A failed lookup is not cached: a missing base type or unknown category returns null, and the
    // lookup runs again on the next call.
    if (m_baseCategory == null) {
      BasketTaxType type = this.m_type;
      ITaxType baseType = type.getBaseType();
      if (baseType == null) {
        return null;
      }
      try {
        Optional date = type.getTaxScheme().getTaxDate();
        m_baseCategory = baseType.getTaxCategory(getId(), date);
      } catch (UnknownTaxCategoryException e) {
        return null;
      }
    }
    return m_baseCategory;
  }
}
