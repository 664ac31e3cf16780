/*
 * Abstract EAIException subtype; a plain message has each "%%" collapsed to '%', so "50%% full"
 * becomes "50% full".
 */
package egr.eai.exceptions;

public abstract class DatabaseException extends EAIException
{

	public DatabaseException(String m)			{super(m);}
	public DatabaseException(Throwable x, String m)	{super(x,m);}
	public DatabaseException(String f, Object... a)	{super(f,a);}

	public DatabaseException(Throwable x, String f, Object... a)
	{
		 super(x,f,a);
	}

	private static final long serialVersionUID = -3748131479393231034L;
}
