/*
 * Callback told when a country's current tax scheme or a single tax rate changes.
 */
package egr.eai.basket.tax;

import egr.epr.ieee754.Decimal64;

public interface ITaxConfigChangeListener {

    void currentTaxSchemeChanged(String country);

    void taxRateChanged(String country, String taxType, String taxCategory, Decimal64 rate);
}
