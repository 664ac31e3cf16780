package egr.eai.exceptions;

import egr.generic.Strings;

/**
 * Exception class for errors caused by invalid argument values.
 */
public class ArgumentException extends EAIException

{
	
	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 */
	public ArgumentException(String paramName)
	{
		// Uses the fixed reason "invalid argument", which getMessage then prefixes with the
		// parameter name.
		this(paramName, "invalid argument");
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param message
	 * an exception message describing the reason for the failure.
	 */
	public ArgumentException(String paramName, String message)
	{
		super(message);
		
		m_param = paramName;
	}
	

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param messageFormat
	 * a format string used to construct an exception message describing the
	 * reason for the failure.
	 * @param messageArgs
	 * zero or more format arguments for {@code messageFormat}.
	 */
	public ArgumentException(String paramName, String messageFormat, Object... messageArgs)
	{
		// The parameter name is not part of the formatted text. getMessage adds it on each call,
		// so later prefix changes show up.
		super(messageFormat, messageArgs);
		
		m_param = paramName;		
	}
	

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param innerException
	 * the exception that was the cause of the current exception.
	 */
	public ArgumentException(String paramName, Throwable innerException)
	{
		this(paramName, innerException, "invalid argument");
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param innerException
	 * the exception that was the cause of the current exception.
	 * @param message
	 * an exception message describing the reason for the failure.
	 */
	public ArgumentException(String paramName, Throwable innerException, String message)
	{
		super(innerException, message);
		
		m_param = paramName;		
	}
	

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param innerException
	 * the exception that was the cause of the current exception.
	 * @param messageFormat
	 * a format string used to construct an exception message describing the
	 * reason for the failure.
	 * @param messageArgs
	 * zero or more format arguments for {@code messageFormat}.
	 */
	public ArgumentException(
		String paramName, Throwable innerException,
		String messageFormat, Object... messageArgs)
	{
		super(innerException, messageFormat, messageArgs);
		
		m_param = paramName;		
	}
	
	
	/**
	 * Returns the argument's exception message.
	 */
	@Override
	public String getMessage()
	{
		String message = super.getMessage();
		
		// A null or empty name leaves the message unchanged. Otherwise, param "size" with reason
		// "invalid argument" gives "size: invalid argument".
		if (!Strings.gIsNullOrEmpty(m_param))
		{
			// Embed the argument name into the exception message.
			message = m_param + ": " + message;
		}
		
		return message;
	}
	

	/**
	 * Sets the name of the parameter associated with this exception.
	 * @param paramName
	 * the parameter name. May be {@code null} or empty.
	 * @see #getParamName()
	 */
	public final void setParamName(String paramName)
	{
		// Replaces any name set earlier, including prefixes added through addParamPrefix.
		m_param = paramName;
	}
	
	
	/**
	 * Returns the name of the parameter associated with this exception. The
	 * result is empty if the relevant parameter name is unknown.
	 * @see #getReason()
	 */
	public final String getParamName()
	{
		return Strings.gEnsureNonNull(m_param);
	}

	
	/**
	 * Returns the raw exception message.
	 * @see #getParamName()
	 */
	public final String getReason()
	{
		// Bypasses the overridden getMessage, so the result never carries the parameter prefix.
		return super.getMessage();
	}


	/**
	 * Prepends a formatted prefix to the parameter name of this exception.
	 * @return
	 * this exception.
	 */
	public final ArgumentException addParamPrefix(String format, Object... args)
	{
		// The prefix is formatted first, then applied exactly as the single-argument form does.
		return addParamPrefix(Strings.gFormatString(format, args));
	}
	
	
	/**
	 * Builds dotted paths from the outside in. Prefix "items" on param "size" gives "items.size".
	 * With no existing name, the prefix alone becomes the name.
	 */
	public final ArgumentException addParamPrefix(String prefix)
	{
		final String param = m_param;

		m_param = Strings.gIsNullOrEmpty(param) ? prefix : (prefix + '.' + param);
		
		return this;
	}


	//==========================================================================
	// Serialization / deserialization
	//
	
	// Uses default

	
	//==========================================================================
	// Fields
	//

	// Must not be final
	private String m_param;

	private static final long serialVersionUID = 3273148765304774729L;
}
