package egr.eai.basket.currency;

/**
 * Indicates that conversion rates or currencies are requested by their source
 * but no factory is registered that matches the source's URI.
 */
public class NoCurrencyProviderFactoryException extends CurrencyProviderException
{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable; changing it stops instances
	 * written before the change from deserializing.
	 */
	private static final long serialVersionUID = -3857663565616620453L;

	/**
	 * Creates a no-currency-provider-factory exception with the specified message text.
	 * 
	 * @param msg
	 *    message text of the new exception
	 */
	public NoCurrencyProviderFactoryException(String msg)
	{
		super(msg);
	}

	/**
	 * Creates a no-currency-provider-factory exception with the specified message format
	 * string and format parameters.
	 * 
	 * @param msgFormat
	 *    message text format string
	 *    
	 * @param msgParams
	 *    message text format parameters
	 */
	public NoCurrencyProviderFactoryException(String msgFormat, Object... msgParams)
	{
		// A call with a single String argument binds to the (String msg) constructor, not this
		// one, because Java prefers fixed arity over varargs.
		super(msgFormat, msgParams);
	}

	/**
	 * Creates a no-currency-provider-factory exception with the specified inner exception
	 * and message text.
	 * 
	 * @param inner
	 *    the inner exception
	 *    
	 * @param msg
	 *    message text of the new exception
	 */
	public NoCurrencyProviderFactoryException(Throwable inner, String msg)
	{
		super(inner, msg);
	}

	/**
	 * Creates a no-currency-provider-factory exception with the specified inner exception,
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
	public NoCurrencyProviderFactoryException(Throwable inner, String msgFormat, Object... msgParams)
	{
		// A call with only a Throwable and a String binds to the two-argument constructor, not
		// this varargs one.
		super(inner, msgFormat, msgParams);
	}
}
