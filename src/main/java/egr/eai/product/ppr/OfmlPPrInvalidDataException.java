/*
 * Concrete OfmlPPrDatabaseException for invalid price-profile data. Its constructors forward a
 * message or format pattern, with or without a cause, to the base class.
 */
package egr.eai.product.ppr;

public class OfmlPPrInvalidDataException extends OfmlPPrDatabaseException
{
	private static final long serialVersionUID = -8589213466503534801L;

	public OfmlPPrInvalidDataException(String msg) {
		super(msg);
	}

	public OfmlPPrInvalidDataException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public OfmlPPrInvalidDataException(String fmt, Object ... args) {
		super(fmt, args);
	}

	public OfmlPPrInvalidDataException(Throwable cause, String fmt, Object ... args) {
		super(cause, fmt, args);
	}
}
