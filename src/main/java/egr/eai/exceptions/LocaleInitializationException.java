/*
 * EAIException subtype adding no fields; the single-message constructor collapses "%%" to '%',
 * while format constructors with arguments go through String.format under Locale.ROOT.
 */
package egr.eai.exceptions;

public class LocaleInitializationException extends EAIException
{

	public LocaleInitializationException(String m)		{super(m);}
	public LocaleInitializationException(String f, Object... a)	{super(f,a);}
	public LocaleInitializationException(Throwable x, String m) {super(x,m);}
	
	public LocaleInitializationException(Throwable x, String f, Object... a)
	{
		 super(x,f,a);
	}

	private static final long serialVersionUID = -4126218559650165166L;

}
