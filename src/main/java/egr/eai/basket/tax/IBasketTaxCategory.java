/*
 * Adds rate editing to a tax category: setting a rate, which may throw ReadOnlyException,
 * resetting it, and reading the default rate.
 */
package egr.eai.basket.tax;

import egr.eai.exceptions.ReadOnlyException;
import egr.epr.ieee754.Decimal64;

public interface IBasketTaxCategory extends ITaxCategory {

    void setRate(Decimal64 rate)
        throws ReadOnlyException;
    void resetRate();

    Decimal64 getDefaultRate();
}
