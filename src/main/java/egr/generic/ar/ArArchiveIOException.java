/*
 * Reports an I/O failure concerning the archive as a whole, keeping the IOException as its cause.
 */
package egr.generic.ar;

import java.io.IOException;

public class ArArchiveIOException extends ArIOException
{
	private static final long serialVersionUID = -384825959788820473L;

	public ArArchiveIOException(final String description, final IOException cause)
	{
		super(description, cause);
	}

	@Override
	public IOException getCause()
	{
		// The cast holds because the only constructor sets the cause, and it must be an
		// IOException.
		return (IOException) super.getCause();
	}
}
