package egr.eai.basket.currency;

import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.epr.ieee754.Decimal64;

import java.util.Currency;
import java.util.Set;

/**
 * Specifies the public interface of a basket currency converter, which implements the {@link ICurrencyConverter}
 * interface and provides conversion rates for a set of currencies.
 */
public interface IBasketCurrencyConverter extends ICurrencyConverter
{
	/**
	 * Adds a currency conversion change listener to the current basket currency converter.
	 * 
	 * @param listener
	 *    the new currency conversion change listener
	 */
	void addChangeListener(ICurrencyConversionChangeListener listener);

	/**
	 * Removes a currency conversion change listener from the current basket currency converter.
	 * 
	 * @param listener
	 *    the currency conversion change listener to remove
	 */
	void removeChangeListener(ICurrencyConversionChangeListener listener);

	/**
	 * The default currency provider used by the current basket currency converter.
	 * 
	 * @return The default currency provider.
	 */
	ICurrencyProvider getDefaultCurrencies();

	/**
	 * Resets the current basket currency converter to its default settings.
	 */
	void reset();

	/**
	 * The reference currency of the current basket currency converter.
	 * 
	 * @return The reference currency.
	 */
	Currency getReferenceCurrency();

	/**
	 * All currencies the current basket currency converter is aware of.
	 * 
	 * @return The currencies of known conversion rates.
	 */
	Set<Currency> getKnownCurrencies();

	/**
	 * Indicates whether a currency is a known currency.
	 * 
	 * @param currency A currency code.
	 *    
	 * @return <code>true</code> if the currency is known by this converter, otherwise <code>false</code>.
	 */
	boolean isKnownCurrency(Currency currency);

	/**
	 * Indicates whether a valid conversion rate is available for a certain currency.
	 * 
	 * @param currency A currency code.
	 *    
	 * @return <code>true</code> if a valid conversion rate is available for this currency, otherwise <code>false</code>.
	 */
	boolean hasValidConversionRate(Currency currency);

	/**
	 * Changes the reference currency of the current basket currency converter.
	 * 
	 * @param refCurrency
	 *    the new reference currency
	 *    
	 * @throws UnknownCurrencyException
	 *    if the new reference currency is not a known currency
	 * 
	 * @throws FeatureNotEnabledException
	 *    if changing the reference currency is not possible
	 */
	void setReferenceCurrency(Currency refCurrency)
		throws FeatureNotEnabledException, UnknownCurrencyException;

	/**
	 * Sets the conversion rate for the conversion of a value in the base currency into the quoted currency.
	 * 
	 * @param baseCurrency
	 *    the base currency
	 * 
	 * @param quotedCurrency
	 *    the quoted currency
	 * 
	 * @param rate
	 *    the new conversion rate
	 *    
	 * @throws UnknownCurrencyException
	 *    if the base currency, quoted currency or both are not known by the current basket currency converter 
	 *    
	 * @throws FeatureNotEnabledException
	 *    if changing the conversion rate is not possible
	 */
	void setConversionRate(Currency baseCurrency, Currency quotedCurrency, Decimal64 rate)
		throws FeatureNotEnabledException, UnknownCurrencyException;
}
