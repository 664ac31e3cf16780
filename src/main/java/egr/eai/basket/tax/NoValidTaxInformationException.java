/*
 * A separate BasketException subtype, so callers can catch this failure on its own; its four
 * constructors pass a plain message or a format string with arguments, with or without a cause,
 * straight to BasketException.
 */
package egr.eai.basket.tax;

import egr.eai.basket.BasketException;

public class NoValidTaxInformationException extends BasketException {

    private static final long serialVersionUID = -8682999242941516185L;


    public NoValidTaxInformationException(String msg) {
        super(msg);
    }

    public NoValidTaxInformationException(String fmtStr, Object... args) {
        super(fmtStr, args);
    }

    public NoValidTaxInformationException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public NoValidTaxInformationException(Throwable cause, String fmtStr, Object... args) {
        super(cause, fmtStr, args);
    }
}
