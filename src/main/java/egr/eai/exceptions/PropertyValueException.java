/*
 * EAIException subtype adding nothing; a Throwable passed in becomes the standard Exception cause
 * through EAIException.
 */
package egr.eai.exceptions;

public class PropertyValueException extends EAIException
{

	public PropertyValueException(String m)			{super(m);}
	public PropertyValueException(String m, Object... a)	{super(m,a);}
	public PropertyValueException(Throwable x, String m)	{super(x,m);}

	public PropertyValueException(Throwable x, String m, Object... a)
	{
		super(x,m,a);
	}

	private static final long serialVersionUID = -1267681081632801571L;

}
