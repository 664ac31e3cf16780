package egr.eai.basket.currency;

import egr.eai.exceptions.EAIException;

/**
 * Root of the exceptions thrown by implementations of {@link ICurrencyProviderManager}.
 */
public abstract class CurrencyProviderException extends EAIException
{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable; changing it stops instances
	 * written before the change from deserializing.
	 */
	private static final long serialVersionUID = -8047751740009343504L;

	/**
	 * Creates a currency provider exception with the specified message text.
	 * 
	 * @param msg
	 *    message text of the new exception
	 */
	public CurrencyProviderException(String msg)
	{
		super(msg);
	}

	/**
	 * Creates a currency provider exception with the specified message format
	 * string and format parameters.
	 * 
	 * @param msgFormat
	 *    message text format string
	 *    
	 * @param msgParams
	 *    message text format parameters
	 */
	public CurrencyProviderException(String msgFormat, Object... msgParams)
	{
		// A call with a single String argument binds to the (String msg) constructor, not this
		// one, because Java prefers fixed arity over varargs.
		super(msgFormat, msgParams);
	}

	/**
	 * Creates a currency provider exception with the specified inner exception
	 * and message text.
	 * 
	 * @param inner
	 *    the inner exception
	 *    
	 * @param msg
	 *    message text of the new exception
	 */
	public CurrencyProviderException(Throwable inner, String msg)
	{
		super(inner, msg);
	}

	/**
	 * Creates a currency provider exception with the specified inner exception,
	 * message format string and format parameters.
	 * 
	 * @param inner
	 *    the inner exception
	 *    
	 * @param msgFormat
	 *    message text format string
	 *    
	 * @param msgParams
	 *    message text format parameters
	 */
	public CurrencyProviderException(Throwable inner, String msgFormat, Object... msgParams)
	{
		// A call with only a Throwable and a String binds to the two-argument constructor, not
		// this varargs one.
		super(inner, msgFormat, msgParams);
	}
}
