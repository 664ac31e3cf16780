/*
 * Narrows a tax type so that its categories come back as IBasketTaxCategory instances.
 */
package egr.eai.basket.tax;

import java.util.Collection;

public interface IBasketTaxType extends ITaxType {

    IBasketTaxCategory getTaxCategory(String catId)
        throws UnknownTaxCategoryException;
    @Override
    Collection<? extends IBasketTaxCategory> getTaxCategories();
}
