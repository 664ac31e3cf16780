package egr.eai.basket.currency;

import egr.epr.ieee754.Decimal64;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.time.LocalDate;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;

/**
 * Specifies the currencies and conversion rates known by a currency provider.
 */
public interface ICurrencyProvider
{
	/**
	 * Indicates whether the current provider is immutable.
	 * 
	 * @return	<code>true</code> if the current provider is immutable, otherwise <code>false</code>
	 */
	boolean isImmutable();

	/**
	 * Specifies the currencies known by the current provider.
	 * 
	 * @return	all currencies known by the current provider
	 */
	Set<Currency> getKnownCurrencies();

	/**
	 * Indicates whether a currency is known by the current provider.
	 * 
	 * @param cy
	 *    the currency to be checked for being known
	 * 
	 * @return	<code>true</code> if the currency is known by the current provider, otherwise <code>false</code>
	 */
	default boolean isKnownCurrency(Currency cy)
	{
		// Null is rejected here rather than passed to contains, because Set implementations differ
		// on null: some return false, some throw NullPointerException.
		if (cy == null)
			throw new NullArgumentException("cy");
		// The cost of each check depends on the Set that getKnownCurrencies returns.
		return getKnownCurrencies().contains(cy);
	}

	/**
	 * Provides the reference currency of the <code>ICurrencyProvider</code> implementation.
	 * 
	 * @return	the reference currency
	 */
	Currency getReferenceCurrency();

	/**
	 * Gets a conversion rate between a measuring currency and the reference currency at a given date.
	 * <p>
	 * The reference currency is the one indicated by {@link #getReferenceCurrency()}.
	 * 
	 * @param cy
	 *    measuring currency to be converted into the provider's reference currency
	 * 
	 * @param date
	 *    conversion date
	 * 
	 * @return	the conversion rate
	 */
	Decimal64 getConversionRate(Currency cy, LocalDate date);

	// -------------------------------------------------------------------------------------------
	//
	// provider's default implementation
	//

	/**
	 * Determines the name of an ISO 4217 currency.
	 * 
	 * @param currency
	 *    the currency for which to determine the name
	 * 
	 * @param languageCode
	 *    language tag of the preferred language
	 * 
	 * @return	name of the currency, or its currency code if no name is available
	 */
	default String getCurrencyName(Currency currency, String languageCode)
	{
		// validate parameters
		if (currency == null)
			throw new NullArgumentException("currency");
		// query the currency name in the designated language
		Locale locale = Locale.forLanguageTag(languageCode);
		// languageCode is not checked here, and Locale.forLanguageTag throws NullPointerException
		// for null. An ill-formed tag yields a locale without a language rather than failing.
		if (locale != null) {
			String name = currency.getDisplayName(locale);
			// A null or empty name falls through to the ISO 4217 code, so the result is never
			// empty.
			if (!Strings.gIsNullOrEmpty(name))
				return name;
		}
		// fallback position: return currency code
		return currency.getCurrencyCode();
	}
}
