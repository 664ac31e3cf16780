/*
 * Describes one tax category: its identifier, its localized name, and its rate together with
 * whether that rate is read-only.
 */
package egr.eai.basket.tax;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.util.TranslationMap;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageList;

public interface ITaxCategory {

    String getId();
    String getName(LanguageList lang);
    TranslationMap getName();

    Decimal64 getRate();
    boolean isRateReadOnly();

    /**
     * Returns null unless an implementation overrides it; the calculation rule default below does
     * the same.
     */
    default TaxRateUnit getRateUnit() { return null; }

    default CalculationRule getCalculationRule() { return null; }
}
