/*
 * I/O failure tied to one entry. The message starts with the entry's file name, and the entry
 * field is transient, so deserialized copies return null.
 */
package egr.generic.zip;

import java.io.IOException;

public class ZipEntryIOException extends ZipIOException {
	private static final long serialVersionUID = -4821067139298762253L;
	private final transient ZipEntry m_entry;

	public ZipEntryIOException(final ZipEntry entry, final IOException cause) {
		super(entry.getFileName() + ": " + cause.getMessage(), cause);
		m_entry = entry;
	}

	public final ZipEntry getZipEntry() {
		return m_entry;
	}
}
