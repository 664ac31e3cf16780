package egr.eai.ofml.xoi;

import egr.eai.ofml.oi.PriceComponent;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.Currency;
import java.util.List;

/**
 *  Contains the sales and purchase prices of an article together with
 *  their currencies and price components.
 */
public final class ArticlePriceInfo {

    /**
     *  Creates an article price information object.
     *  @param  salesCy Sales currency; may be 'null'.
     *  @param  purchaseCy Purchase currency; may be 'null'.
     *  @param  salesPrice Actual sales price amount. Its currency is 'salesCy'.
     *  @param  purchasePrice Purchase price amount. Its currency is 'purchaseCy'.
     *  @param  components Price component information; may be empty.
     *  @throws IllegalArgumentException A price is neither finite nor 'NaN',
     *          a non-zero finite price has no currency, or a 'NaN' price has
     *          a currency. This also applies to the prices of each component.
     *  @throws NullArgumentException One of the prices or the component list
     *          is 'null'.
     */
    public ArticlePriceInfo(
        Currency salesCy, Currency purchaseCy,
        Decimal64 salesPrice, Decimal64 purchasePrice,
        List<PriceComponent> components
    ) {
        // Currencies may be null, but prices may not. A NaN price is allowed only together with a
        // null currency.
        if (salesPrice == null)
            throw new NullArgumentException("salesPrice");
        if (purchasePrice == null)
            throw new NullArgumentException("purchasePrice");
        if (components == null)
            throw new NullArgumentException("components");

        checkPrice(salesCy, salesPrice, "salesPrice");
        checkPrice(purchaseCy, purchasePrice, "purchasePrice");
        // Component prices are checked against the article's currencies, not their own. A
        // component can carry a non-zero sales price only when salesCy is set.
        for (PriceComponent i: components) {
            checkPrice(salesCy, i.getSalesPrice(), "components[].salesPrice");
            checkPrice(purchaseCy, i.getPurchasePrice(), "components[].purchasePrice");
        }

        m_salesCy = salesCy;
        m_purchaseCy = purchaseCy;
        m_salesPrice = salesPrice;
        m_purchasePrice = purchasePrice;
        m_components = Immutable.copy(components);
    }

    private final Currency m_salesCy;
    private final Currency m_purchaseCy;
    private final Decimal64 m_salesPrice;
    private final Decimal64 m_purchasePrice;
    private final ImmutableList<PriceComponent> m_components;

    public Currency getSalesCurrency() {
        return m_salesCy;
    }
    public Currency getPurchaseCurrency() {
        return m_purchaseCy;
    }
    public Decimal64 getSalesPrice() {
        return m_salesPrice;
    }
    public Decimal64 getPurchasePrice() {
        return m_purchasePrice;
    }
    public List<PriceComponent> getPriceComponents() {
        return Immutable.wrap(m_components);
    }

    /**
     * The rules for each price are as follows. A zero finite price is accepted with or without a
     * currency, and a non-zero finite price needs one. NaN must have no currency, and infinities
     * are rejected. Example: with a null currency, a price of 0 passes and a price of 5 fails.
     */
    private static void checkPrice(Currency cy, Decimal64 price, String argName) {
        if (price.isFinite()) {
            if ((cy == null) && !price.isZero())
                throw new IllegalArgumentException(argName + ": non-zero price requires valid currency");
        }
        else if (price.isNaN()) {
            if (cy != null)
                throw new IllegalArgumentException(argName + ": invalid price with non-null currency");
        }
        else
            throw new IllegalArgumentException(argName + ": " + price);
    }

}
