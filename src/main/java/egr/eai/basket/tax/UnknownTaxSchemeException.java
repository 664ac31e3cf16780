package egr.eai.basket.tax;

import egr.eai.basket.BasketException;

/**
 * A BasketException subtype that the scheme lookup and selection methods of the tax configurations
 * declare; its constructors forward a message or a format string with arguments, with or without a
 * cause.
 */
public class UnknownTaxSchemeException extends BasketException {

    private static final long serialVersionUID = -1394675976776157878L;

    public UnknownTaxSchemeException(String msg)
    {
        super(msg);
    }

    public UnknownTaxSchemeException(String fmtStr, Object... args)
    {
        super(fmtStr, args);
    }

    public UnknownTaxSchemeException(Throwable cause, String msg)
    {
        super(cause, msg);
    }

    public UnknownTaxSchemeException(Throwable cause, String fmtStr, Object... args)
    {
        super(cause, fmtStr, args);
    }
}
