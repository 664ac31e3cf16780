package egr.eai.basket.tax;

import egr.generic.LanguageList;

import java.util.Currency;
import java.util.List;
import java.util.Optional;

public interface ITaxScheme {

    String getId();
    String getCountry();
    String getRegion();

    String getVariantName(LanguageList lang);
    /**
     * Returns the currency that is valid for this tax scheme.
     * @return The currency of this tax scheme.
     */
    Currency getCurrency();

    ITaxType getTaxType(String typeId) throws UnknownTaxTypeException;
    List<? extends ITaxType> getTaxTypes();

    List<OrderedTax> getOrderedTaxes();

    Optional<? extends ITaxGroup> getTaxGroup(String groupId);
    List<? extends ITaxGroup> getTaxGroups();

    /**
     * Builds a new key on every call. Keys compare by country and region, so schemes sharing both
     * give equal keys; null country or region throws.
     */
    default TaxInfoKey getTaxInfoKey() {
        return new TaxInfoKey(getCountry(), getRegion());
    }
}
