/*
 * Abstract base for I/O-related archive errors; its single constructor needs a description and a
 * cause.
 */
package egr.generic.ar;

public abstract class ArIOException extends ArException
{
	private static final long serialVersionUID = -5736686753568887164L;

	public ArIOException(final String description, final Throwable cause)
	{
		super(description, cause);
	}
}
