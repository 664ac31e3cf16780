/*
 * Abstract base for price-profile database exceptions, extending DatabaseException. Its
 * constructors are protected, so only subclasses can be instantiated, while interface methods can
 * declare this single type.
 */
package egr.eai.product.ppr;

import egr.eai.exceptions.DatabaseException;

public abstract class OfmlPPrDatabaseException extends DatabaseException
{
	private static final long serialVersionUID = 7170289189960470460L;

	protected OfmlPPrDatabaseException(String msg) {
		super(msg);
	}

	protected OfmlPPrDatabaseException(Throwable cause, String msg) {
		super(cause, msg);
	}

	protected OfmlPPrDatabaseException(String fmt, Object ... args) {
		super(fmt, args);
	}

	protected OfmlPPrDatabaseException(Throwable cause, String fmt, Object ... args) {
		super(cause, fmt, args);
	}
}
