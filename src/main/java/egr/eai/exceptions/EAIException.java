package egr.eai.exceptions;

import java.util.Formattable;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Objects;

public class EAIException extends Exception
{
	
	/**
	 * Initializes a new instance.
	 * @param message
	 * the exception message.
	 */
	public EAIException(String message)
	{
		// Plain messages also collapse "%%", so they read the same as formatted ones.
		super(unescape(message));
	}
	
	
	/**
	 * Initializes a new instance.
	 * @param innerException
	 * the cause of this exception.
	 * @param message
	 * the exception message.
	 */
	public EAIException(Throwable innerException, String message)
	{
		super(unescape(message), innerException);
	}
	
	
	/**
	 * Initializes a new instance.
	 * @param messageFormat
	 * a format string used to create the exception message.
	 * @param messageArgs
	 * optional format arguments for {@code messageFormat}.
	 */
	public EAIException(String messageFormat, Object... messageArgs)
	{
		super(format(messageFormat, messageArgs));
	}
	

	/**
	 * Initializes a new instance.
	 * @param innerException
	 * the cause of this exception. 
	 * @param messageFormat
	 * a format string used to create the exception message.
	 * @param messageArgs
	 * optional format arguments for {@code messageFormat}.
	 */
	public EAIException(Throwable innerException, String messageFormat, Object... messageArgs)
	{
		super(format(messageFormat, messageArgs), innerException);
	}
	

	/**
	 * Leaves the message null.
	 */
	protected EAIException()		{		}
	protected EAIException(Throwable t)	{super(t);}
	
	
	/**
	 * Checks if this exception is really a logic error caused by invalid
	 * arguments passed to a method call.
	 * @return
	 * {@code true} if this instance is a logic error; {@code false} if not.
	 */
	public boolean isLogicError()
	{
		return false;
	}


	//==========================================================================
	// Helper methods
	//
	
	static protected String format(String msgFmt, Object... msgArgs)
	{
		// With no arguments the text is not treated as a format. Only "%%" is collapsed, so a lone
		// '%' stays as is.
		if (msgArgs.length == 0)
			return unescape(msgFmt);

		// Shortcut for a plain "%s" with a single non-Formattable argument.
		if (msgFmt.equals("%s") && msgArgs.length == 1 && !(msgArgs[0] instanceof Formattable))
			return Objects.toString(msgArgs[0]);
		
		String m;
		
		try
		{
			// Locale.ROOT keeps number formatting independent of the default locale.
			m = String.format(Locale.ROOT, msgFmt, msgArgs);
		}
		catch (IllegalFormatException e)
		{
			// A malformed pattern or mismatched arguments still yields an exception. It carries
			// the raw format text, with "%%" left uncollapsed.
			m = msgFmt;
		}
			
		return m;
	}


	// Collapses each "%%" into a single '%'.
	private static String unescape(String msgFmt)
	{
		int i = msgFmt.indexOf("%%");
		if (i != -1)
		{
			int len = msgFmt.length();
			StringBuilder b = new StringBuilder(len);
			
			// Copies up to and including the first '%' of the pair, and the loop's pre-increment
			// skips the second. For example, "50%% done" gives "50% done" and "%%%%" gives "%%".
			b.append(msgFmt, 0, ++i);
			while (++i < len)
			{
				char c = msgFmt.charAt(i);
				b.append(c);
				
				if (c == '%')
				{
					if (i+1 < len && msgFmt.charAt(i+1) == '%')
						++i;
				}
			}
			
			msgFmt = b.toString();
		}
		
		return msgFmt;
	}
	

	private static final long serialVersionUID = 7477914740139050296L;	
}
