package egr.eai.jrt;

import egr.eai.ofml.InvalidResultException;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Objects;

/**
 * An invocation of an OFML method produced an invalid result.
 * 
 *
 */
public class InvalidJRTResultException extends InvalidResultException
{

	private static final long serialVersionUID = -2429803404696941648L;

	/**
	 * Create a new InvalidJRTResultException.
	 * 
	 * @param function		The name of the OFML function that returned the invalid result.
	 * @param result		The result object from the OFML function.
	 */
	public InvalidJRTResultException(String function, Object result)
	{
		super(formatMessage(function, result));
	}

	/**
	 * Create a new InvalidJRTResultException.
	 * 
	 * @param function		The name of the OFML function that returned the invalid result.
	 * @param result		The result object from the OFML function.
	 * @param cause			The cause for this exception.
	 */
	public InvalidJRTResultException(Throwable cause, String function, Object result)
	{
		super(cause, formatMessage(function, result));
	}

	/**
	 * Builds the message from the cropped result. Objects.toString turns a null result into
	 * "null", so crop never gets null.
	 */
	private static String formatMessage(String function, Object result)
	{
		String resultStr = crop(Objects.toString(result));
		try
		{
			return  String.format(Locale.ROOT, "invalid result from %s: %s", function, resultStr);
		}
		catch (final IllegalFormatException e)
		{
			// If formatting fails, the message falls back to the cropped result alone.
			return resultStr;
		}
	}

	private static String crop(String str)
	{
		if (str.length() <= 40)
		{
			return str;
		}
		// Longer strings keep 37 chars plus "...", so a cropped string is always 40 chars; for
		// example, 100 chars become 37 + 3.
		return str.substring(0, 37) + "...";
	}

}
