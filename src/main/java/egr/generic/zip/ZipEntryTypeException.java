/*
 * Checked ZipException that carries only a message, with no cause.
 */
package egr.generic.zip;

public class ZipEntryTypeException extends ZipException {
	private static final long serialVersionUID = 617331034507403179L;

	public ZipEntryTypeException(final String message) {
		super(message);
	}
}
