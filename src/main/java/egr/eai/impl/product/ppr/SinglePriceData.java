/*
 * One side (purchase or sales) of a price adjustment. It holds either a fixed numeric value or an
 * index string, an optional currency, and a score that ProfileTable uses to rank competing
 * records.
 */
package egr.eai.impl.product.ppr;

import egr.epr.ieee754.Decimal64;

import java.util.Currency;

final class SinglePriceData {

    /**
     * A shared instance with a NaN value, an empty index and score -1, used as the lowest-ranked
     * starting value.
     */
    static final SinglePriceData NOT_SPECIFIED = new SinglePriceData();

    final Decimal64 value;
    final String index;
    final Currency currency;
    /**
     * currency value: {@code -1} (not specified), {@code 0} (non-match), {@code 1} (no currency) and {@code 2} (match)<br>
     * All other values are invalid.
     */
    final int score;


    private SinglePriceData() {
        value = Decimal64.NaN;
        index = "";
        currency = null;
        score = -1;
    }


    SinglePriceData(Decimal64 value, String index, Currency currency, int score) {
        assert value != null;
        assert index != null;
        assert score >= -1 && score <= 2;

        this.value = value;
        this.index = index;
        this.currency = currency;
        this.score = score;
    }


    /**
     * A fixed price is any non-NaN value; index entries always carry NaN.
     */
    boolean isFixedPrice() {
        return !value.isNaN();
    }


    /**
     * An entry counts as given if it has either a fixed value or a non-empty index.
     */
    boolean isSpecified() {
        return isFixedPrice() || !index.isEmpty();
    }
}
