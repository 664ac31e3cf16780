/*
 * EAIException subtype with no state; isLogicError stays false, and a lone "%s" format with one
 * argument becomes that argument's toString.
 */
package egr.eai.exceptions;

public class NameNotFoundException extends EAIException
{

	public NameNotFoundException(String m)			{super(m);}
	public NameNotFoundException(String f, Object... a)	{super(f,a);}
	public NameNotFoundException(Throwable x, String m)	{super(x,m);}
	
	public NameNotFoundException(Throwable x, String f, Object... a)
	{
		 super(x,f,a);
	}

	private static final long serialVersionUID = 3967919008721704120L;

}
