/*
 * Concrete OfmlPPrDatabaseException for data-access failures. Its constructors only forward a
 * message or format pattern, with or without a cause, to the base class.
 */
package egr.eai.product.ppr;

public class OfmlPPrDataAccessException extends OfmlPPrDatabaseException
{
	private static final long serialVersionUID = -2467524160653810954L;

	public OfmlPPrDataAccessException(String msg) {
		super(msg);
	}

	public OfmlPPrDataAccessException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public OfmlPPrDataAccessException(String fmt, Object ... args) {
		super(fmt, args);
	}

	public OfmlPPrDataAccessException(Throwable cause, String fmt, Object ... args) {
		super(cause, fmt, args);
	}
}
