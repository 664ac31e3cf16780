/*
 * Pairs the purchase side and the sales side of one price adjustment, and both must be non-null.
 */
package egr.eai.impl.product.ppr;

final class PriceData {

    final SinglePriceData purchase,
                          sale;


    PriceData(SinglePriceData purchase, SinglePriceData sale) {
        assert purchase != null;
        assert sale != null;

        this.purchase = purchase;
        this.sale = sale;
    }
}
