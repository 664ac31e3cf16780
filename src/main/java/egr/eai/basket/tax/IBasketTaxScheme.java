package egr.eai.basket.tax;

import egr.eai.exceptions.ArgumentException;
import egr.generic.Pair;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The overrides narrow type lookups to basket tax types, so callers get settable categories
 * without casting.
 */
public interface IBasketTaxScheme extends ITaxScheme {

    @Override
    IBasketTaxType getTaxType(String typeId)
        throws UnknownTaxTypeException;

    @Override
    List<? extends IBasketTaxType> getTaxTypes();

    /**
     * Returns the global tax date.
     * @return Returns the global tax date.
     */
    Optional<LocalDate> getTaxDate();


    /**
     * Validates the tax type and the tax category.
     * @param typeId A tax type identifier.
     * @param catId An optional tax category identifier.
     */
    void validateTaxTypeAndCategory(String typeId, Optional<String> catId)
        throws ArgumentException, UnknownTaxTypeException, UnknownTaxCategoryException;


    /**
     * Throws UnknownTaxTypeException when typeId is not known to this scheme.
     */
    Set<String> getExclusiveTaxTypes(String typeId)
        throws UnknownTaxTypeException;

    /**
     * A convenience method returning a pair with a standard tax category and
     * a standard tax type.
     * @return Returns a pair with the standard tax category and the standard tax type.
     * @throws UnknownTaxTypeException The scheme is not adequately configured.
     * @throws UnknownTaxCategoryException The scheme is not adequately configured.
     */
    Pair<IBasketTaxCategory,IBasketTaxType> getStandardVATTaxCategory()
        throws UnknownTaxTypeException, UnknownTaxCategoryException;
}
