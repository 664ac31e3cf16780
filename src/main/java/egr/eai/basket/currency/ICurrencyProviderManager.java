package egr.eai.basket.currency;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.IService;

import java.net.URI;

/**
 * Provides access to the application's currency providers.
 */
public interface ICurrencyProviderManager extends IService
{
	/**
	 * Registers a factory of currency providers.
	 * 
	 * @param factory The factory to be used to resolve currencies.
	 * 
	 * @return <code>true</code> if the factory was registered, otherwise <code>false</code>.
	 *         
	 * @see #getCurrencies(URI)
	 */
	boolean registerFactory(ICurrencyProviderFactory factory);

	/**
	 * Unregisters a currency provider factory.
	 * 
	 * @param factory A factory of currencies to unregister.
	 *    
	 * @see #getCurrencies(URI)
	 */
	void unregisterFactory(ICurrencyProviderFactory factory);

	/**
	 * Gets the currency provider for a source URI.
	 * 
	 * @param sourceURI A unique resource identifier.
	 *    
	 * @return The currency provider for the source URI.
	 *    
	 * @throws ArgumentException if the source URI is invalid.
	 *                           
	 * @throws CurrencyProviderException if there is a problem with the factory or instantiating the provider.
	 * 
	 * @throws DatabaseException if a database error occurs
	 * 
	 * @see #registerFactory(ICurrencyProviderFactory)
	 */
	ICurrencyProvider getCurrencies(URI sourceURI)
		throws ArgumentException, CurrencyProviderException, DatabaseException;
}
