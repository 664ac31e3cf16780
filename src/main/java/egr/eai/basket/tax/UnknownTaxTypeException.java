/*
 * A BasketException subtype declared by tax type lookups such as getTaxType; each constructor
 * forwards a message or a format string with arguments, optionally with a cause.
 */
package egr.eai.basket.tax;

import egr.eai.basket.BasketException;

public class UnknownTaxTypeException extends BasketException {

    private static final long serialVersionUID = -6772782557315270407L;

    public UnknownTaxTypeException(String msg) {
        super(msg);
    }

    public UnknownTaxTypeException(String fmtStr, Object... args) {
        super(fmtStr, args);
    }

    public UnknownTaxTypeException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public UnknownTaxTypeException(Throwable cause, String fmtStr, Object... args) {
        super(cause, fmtStr, args);
    }
}
