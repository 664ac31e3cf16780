package egr.eai.basket.currency;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * Provides a factory of currency providers for the {@link ICurrencyProviderManager}.
 * To be registered via {@link ICurrencyProviderManager#registerFactory(ICurrencyProviderFactory)}.
 */
public interface ICurrencyProviderFactory
{
	/**
	 * The URI pattern for which a currency provider might be available.
	 * 
	 * @return	The expected URI pattern as a Regex.
	 */
	Pattern getSourceURIPattern();

	/**
	 * Returns the currency provider for a source URI. 
	 * 
	 * @param sourceURI A unique resource identifier.
	 *    
	 * @return The currency provider for the source URI.
	 *    
	 * @throws ArgumentException if the source URI is invalid
	 * 
	 * @throws DatabaseException if a database error occurs
	 */
	ICurrencyProvider getCurrencies(URI sourceURI)
		throws ArgumentException, DatabaseException;
}
