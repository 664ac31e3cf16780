/*
 * Ties an I/O failure to the archive entry it concerns.
 */
package egr.generic.ar;

import java.io.IOException;

public class ArEntryIOException extends ArIOException
{
	private static final long serialVersionUID = 1625808176427049649L;

	/**
	 * Because the field is transient, a deserialized exception has no entry and getArEntry returns
	 * null.
	 */
	private final transient ArEntry m_entry;

	public ArEntryIOException(final ArEntry entry, final IOException cause)
	{
		// The message reads "name: cause message", and a null entry or cause throws
		// NullPointerException here.
		super(entry.getName() + ": " + cause.getMessage(), cause);
		m_entry = entry;
	}

	public final ArEntry getArEntry()
	{
		return m_entry;
	}
}
