package egr.eai.jrt;

import java.util.Locale;

/**
 * An OFML function raised an invocation error.
 * 
 *
 */
public class JRTMethodInvocationException extends JRTException
{

	private static final long serialVersionUID = -8318721267098065514L;

	/**
	 * Create a new JRTMethodInvocationException.
	 * 
	 * @param cause				The cause of the failure.
	 * @param obj				The object to invoke the method on.
	 * @param method			The method to invoke.
	 * @param args				The arguments of the method to invoke.
	 */
	public JRTMethodInvocationException(Throwable cause, Object obj, String method, Object[] args)
	{
		super(cause, formatMessage(obj, method, args));
	}

	private static String formatMessage(Object obj, String method, Object[] args)
	{
		String objStr;
		// Any Throwable from toString, including the NullPointerException from a null obj, yields
		// "???", so building the message itself never fails.
		try
		{
			objStr = obj.toString();
			if (objStr.length() > 40)
			{
				// Keeps the first 40 chars plus "..."; for example, a 50-char string becomes 43
				// chars.
				objStr = objStr.substring(0, 40) + "...";
			}
		}
		catch (final Throwable t)
		{
			objStr = "???";
		}
		return String.format(Locale.ROOT, "invocation of '%s' on '%s' failed", method, objStr);
	}

}
