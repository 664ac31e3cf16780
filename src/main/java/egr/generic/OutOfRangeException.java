package egr.generic;

import java.text.ParseException;

/**
 * Thrown to indicate that a parsed value is out of range as the
 * value is representable in the target data type.
 */
public class OutOfRangeException extends ParseException {
	private static final long serialVersionUID = -4472665881653130527L;

	/**
	 * errorOffset is the position in the parsed text, as in ParseException.
	 */
	public OutOfRangeException(String message, int errorOffset) {
		super(message, errorOffset);
	}
}
