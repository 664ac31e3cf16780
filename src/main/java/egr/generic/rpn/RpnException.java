/*
 * Checked exception for RPN processing; the format constructors use Locale.ROOT, so numbers in
 * messages are formatted the same whatever the default locale is.
 */
package egr.generic.rpn;

import java.util.Locale;

public class RpnException extends Exception {
	private static final long serialVersionUID = 6264673746689479940L;

	public RpnException(String message) {
		super(message);
	}
	
	public RpnException(String format, Object ...args) {
		super(String.format(Locale.ROOT, format, args));
	}
	
	public RpnException(Throwable cause, String message) {
		super(message, cause);
	}
	
	public RpnException(Throwable cause, String format, Object ...args) {
		super(String.format(Locale.ROOT, format, args), cause);
	}
}
