/*
 * Format error about an entry name, with its message built from a format string and arguments.
 */
package egr.generic.ar;

import egr.generic.Strings;

public class ArEntryNameException extends ArFormatException
{
	private static final long serialVersionUID = -8487749397181626398L;

	public ArEntryNameException(final String format, final Object... args)
	{
		super(Strings.gFormatString(format, args));
	}
}
