/*
 * A BasketException subtype that XMLTaxConfigurationFactory.newInstance declares; every
 * constructor passes its arguments unchanged to BasketException.
 */
package egr.eai.basket.tax;

import egr.eai.basket.BasketException;

public class TaxConfigurationException extends BasketException {

    private static final long serialVersionUID = 8612198558816992695L;

    public TaxConfigurationException(String msg) {
        super(msg);
    }

    /**
     * A call with only a string binds to the single-argument constructor above, because Java
     * prefers the non-varargs overload.
     */
    public TaxConfigurationException(String msg, Object... args) {
        super(msg, args);
    }

    public TaxConfigurationException(Throwable cause, String fmtStr) {
        super(cause, fmtStr);
    }

    public TaxConfigurationException(Throwable cause, String fmtStr, Object... args) {
        super(cause, fmtStr, args);
    }
}
