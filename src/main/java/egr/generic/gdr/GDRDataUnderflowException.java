package egr.generic.gdr;

/**
 * An exception thrown when a data provider runs out of data to provide.
 *
 */
public abstract class GDRDataUnderflowException extends GDRDataSourceException {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -10460129683491379L;

	/**
	 * Creates the base for a data underflow exception.
	 *
	 * @param messagePattern Error message pattern.
	 */
	protected GDRDataUnderflowException(String messagePattern) {
		// Abstract, so callers can catch every running-out-of-data case through this one type.
		super(messagePattern);
	}
}
