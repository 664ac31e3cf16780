package egr.eai.basket.tax;

import egr.eai.basket.BasketException;

/**
 * A BasketException subtype thrown by category lookups such as getTaxCategory; each constructor
 * takes a message or a format string with arguments, with or without a cause, and forwards it.
 */
public class UnknownTaxCategoryException extends BasketException {

    private static final long serialVersionUID = -7906374786116160962L;

    public UnknownTaxCategoryException(String msg) {
        super(msg);
    }

    public UnknownTaxCategoryException(String fmtStr, Object... args) {
        super(fmtStr, args);
    }

    public UnknownTaxCategoryException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public UnknownTaxCategoryException(Throwable cause, String fmtStr, Object... args) {
        super(cause, fmtStr, args);
    }
}
