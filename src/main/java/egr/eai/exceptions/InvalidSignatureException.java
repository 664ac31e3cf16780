/*
 * EAIException subtype without state; format arguments are applied with Locale.ROOT, and an
 * invalid format leaves the raw format string as the message.
 */
package egr.eai.exceptions;

public class InvalidSignatureException extends EAIException
{

	public InvalidSignatureException(String m)		{super(m);}
	public InvalidSignatureException(String f, Object... a)	{super(f,a);}
	public InvalidSignatureException(Throwable x, String m) {super(x,m);}
	
	public InvalidSignatureException(Throwable x, String f, Object... a)
	{
		 super(x,f,a);
	}

	private static final long serialVersionUID = -7875759236749762239L;

}
