package egr.eai.basket.tax;

import egr.eai.util.TranslationMap;
import egr.generic.LanguageList;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Optional;

public interface ITaxType {

    String getId();

    /**
     * Rate unit and rounding level are set per tax type, not per category.
     */
    TaxRateUnit getRateUnit();
    OrderLevel getRoundingPosition();

    String getAbbreviation(LanguageList lang);
    TranslationMap getAbbreviation();
    String getName(LanguageList lang);
    TranslationMap getName();

    /**
     * Retrieves the tax category with the given identifier.
     * @param catId A tax category identifier.
     * @param date An optional validity date.
     *
     * @return Returns the tax category.
     * @throws UnknownTaxCategoryException No matching tax category is available.
     */
    ITaxCategory getTaxCategory(String catId, Optional<LocalDate> date)
        throws UnknownTaxCategoryException;

    boolean hasEnumerableCategories();
    Collection<? extends ITaxCategory> getTaxCategories();
}
