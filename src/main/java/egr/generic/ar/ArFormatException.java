/*
 * Concrete checked error for format problems; it can be thrown directly or subclassed, as
 * ArEntryNameException does.
 */
package egr.generic.ar;

public class ArFormatException extends ArException
{
	private static final long serialVersionUID = 3040381076185512014L;

	public ArFormatException()
	{
		super();
	}

	public ArFormatException(String msg)
	{
		super(msg);
	}

	public ArFormatException(Throwable cause)
	{
		super(cause);
	}

	public ArFormatException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
