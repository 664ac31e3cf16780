/*
 * Exception for invalid pricing procedure data, a narrower PricingProcedureDataException; its four
 * constructors pass a plain message or a format string with arguments, with or without a cause, to
 * the superclass.
 */
package egr.eai.basket.pricing;

public class InvalidPricingProcedureDataException extends PricingProcedureDataException {

    private static final long serialVersionUID = 7987010708040883686L;

    public InvalidPricingProcedureDataException(String msg) {
        super(msg);
    }

    public InvalidPricingProcedureDataException(String fmt, Object... args) {
        super(fmt, args);
    }

    public InvalidPricingProcedureDataException(Throwable e, String msg) {
        super(e, msg);
    }

    public InvalidPricingProcedureDataException(Throwable e, String fmt, Object... args) {
        super(e, fmt, args);
    }
}
