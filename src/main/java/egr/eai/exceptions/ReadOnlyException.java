package egr.eai.exceptions;

/**
 * Exception class for operations that modify a read-only state.
 */
public class ReadOnlyException extends EAIException
{
	/**
	 * Stateless. All constructors forward message, format values and cause unchanged to
	 * EAIException.
	 */
	public ReadOnlyException(String m)			{super(m);}
	public ReadOnlyException(String m, Object... a)	{super(m,a);}
	public ReadOnlyException(Throwable x, String m)	{super(x,m);}
	public ReadOnlyException(Throwable x, String f, Object... a)
	{
		super(x,f,a);
	}

	private static final long serialVersionUID = -590738732958759198L;
}
