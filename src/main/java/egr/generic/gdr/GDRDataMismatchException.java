package egr.generic.gdr;

/**
 * An exception thrown if a decoded element is valid to the decoder, but not what was expected in the current decoding
 * context.
 *
 */
public class GDRDataMismatchException extends GDRDecoderException {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -4873367994840931575L;

	/**
	 * Creates a new data mismatch exception.
	 *
	 * @param messagePattern The message pattern for the exception.
	 * @param params Any arguments for {@code messagePattern}.
	 */
	public GDRDataMismatchException(String messagePattern, Object... params) {
		// Pattern and params go to the superclass unchanged. The item decoded fine; only what the
		// context expected differs.
		super(messagePattern, params);
	}
}
