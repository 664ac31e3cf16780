package egr.generic.gdr;

/**
 * An exception thrown when coded data is insufficient or uninterpretable.
 *
 */
public abstract class GDRDataSourceException extends GDRDecodingException {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -4370430438918772686L;

	/**
	 * Creates the base for a data source exception.
	 *
	 * @param messagePattern Error message pattern.
	 */
	protected GDRDataSourceException(String messagePattern) {
		// The four protected forms mirror the superclass, with or without a cause and with or
		// without parameters. Only subclasses can construct these.
		super(messagePattern);
	}

	/**
	 * Creates the base for a data source exception.
	 *
	 * @param messagePattern Error message pattern.
	 * @param params Parameters for the error message pattern.
	 */
	protected GDRDataSourceException(String messagePattern, Object[] params) {
		// params is a plain array here, not varargs, so subclasses pass their own varargs array
		// along.
		super(messagePattern, params);
	}

	/**
	 * Creates the base for a data source exception.
	 *
	 * @param cause The exception that caused this one.
	 * @param messagePattern Error message pattern.
	 */
	protected GDRDataSourceException(Throwable cause, String messagePattern) {
		super(cause, messagePattern);
	}

	/**
	 * Creates the base for a data source exception.
	 *
	 * @param cause The exception that caused this one.
	 * @param messagePattern Error message pattern.
	 * @param params Parameters for the error message pattern.
	 */
	protected GDRDataSourceException(Throwable cause, String messagePattern, Object[] params) {
		super(cause, messagePattern, params);
	}
}
