package egr.eai.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;

/**
 * Priced result of one item. The net value is the net price multiplied by the quantity.
 */
public interface IPriceInfo {

    boolean isInactive();

    Decimal64 getQuantity();

    Quantity getUnitSize();

    /**
     * @return  Der Nettobetrag pro Mengeneinheit
     */
    Money getNetPrice();

    /**
     * Nettobetrag * Menge
     */
    Money getNetValue();

    Money getTax();

    /**
     * @return  Zus&auml;tzliche Informationen zur Preisfindung
     */
    Collection<PriceInfoElement> getExtraPriceInfo();
}
