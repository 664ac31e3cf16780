/*
 * Abstract EAIException subtype with public constructors, usable only through subclasses;
 * formatted messages use Locale.ROOT and fall back to the raw format if invalid.
 */
package egr.eai.exceptions;

public abstract class DataProcessingException extends EAIException
{

	public DataProcessingException(String m)			{super(m);}
	public DataProcessingException(Throwable x, String m)	{super(x,m);}
	public DataProcessingException(String f, Object... a)	{super(f,a);}

	public DataProcessingException(Throwable x, String f, Object... a)
	{
		 super(x,f,a);
	}

	private static final long serialVersionUID = -5623438434675821370L;
}
