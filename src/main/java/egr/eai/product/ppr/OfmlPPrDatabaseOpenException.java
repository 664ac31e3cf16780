/*
 * Concrete OfmlPPrDatabaseException for failures when opening a price-profile database. Each
 * constructor forwards a message or format pattern, optionally with a cause, to the base class.
 */
package egr.eai.product.ppr;

public class OfmlPPrDatabaseOpenException extends OfmlPPrDatabaseException
{
	private static final long serialVersionUID = 4292576285354548443L;

	public OfmlPPrDatabaseOpenException(String msg) {
		super(msg);
	}

	public OfmlPPrDatabaseOpenException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public OfmlPPrDatabaseOpenException(String fmt, Object ... args) {
		super(fmt, args);
	}

	public OfmlPPrDatabaseOpenException(Throwable cause, String fmt, Object ... args) {
		super(cause, fmt, args);
	}
}
