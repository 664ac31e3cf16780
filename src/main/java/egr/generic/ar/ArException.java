/*
 * Abstract checked root of these archive exceptions; each constructor passes straight to the
 * matching Exception constructor.
 */
package egr.generic.ar;

public abstract class ArException extends Exception
{
	private static final long serialVersionUID = 697477037502097289L;

	public ArException()
	{
		super();
	}

	public ArException(final String msg)
	{
		super(msg);
	}

	public ArException(final Throwable cause)
	{
		super(cause);
	}

	public ArException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
