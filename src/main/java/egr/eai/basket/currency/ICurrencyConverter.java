package egr.eai.basket.currency;

import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;

import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Currency;

/**
 * Specifies the public interface of a currency converter, which can convert and compare amounts of
 * Money in a currency into another currency.
 */
public interface ICurrencyConverter
{
	/**
	 * Gets the default currency provider of the current currency converter.
	 * 
	 * @return	the default currency provider
	 */
	ICurrencyProvider getCurrencies();

	/**
	 * Converts a money instance into another currency.
	 * 
	 * @param money
	 *    source money
	 * 
	 * @param newCurrency
	 *    new currency for the money
	 * 
	 * @param roundToDecimalPlaces
	 *    fixed number of decimals to round the converted number to
	 * 
	 * @return	converted money amount
	 * 
	 * @throws UnknownCurrencyException
	 *    if one of the supplied currencies is not recognized by the converter
	 */
	Money convert(Money money, Currency newCurrency, int roundToDecimalPlaces)
		throws UnknownCurrencyException;

	/**
	 * Converts a money instance into another currency.
	 * 
	 * @param money
	 *    source money
	 * 
	 * @param newCurrency
	 *    new currency for the money
	 * 
	 * @param roundToDecimalPlaces
	 *    fixed number of decimals to round the converted number to
	 * 
	 * @param roundingMode
	 *    rounding mode to reduce the converted amount's precision to the selected number
	 *    of fixed decimal places
	 * 
	 * @return	converted money amount
	 * 
	 * @throws UnknownCurrencyException
	 *    if one of the supplied currencies is not recognized by the converter
	 */
	Money convert(Money money, Currency newCurrency, int roundToDecimalPlaces, RoundingMode roundingMode)
		throws UnknownCurrencyException;

	/**
	 * Determines the conversion rate between two currencies.
	 * 
	 * @param measuringCurrency
	 *    the measuring currency, e.g. Euro, Dollar, Yen
	 *    
	 * @param refCurrency
	 *    the reference currency to be examined, e.g. Euro, Dollar, Yen
	 *    
	 * @return	the conversion rate
	 * 
	 * @throws UnknownCurrencyException
	 *    if one of the supplied currencies is not recognized by the converter
	 */
	Decimal64 getConversionRate(Currency measuringCurrency, Currency refCurrency)
		throws UnknownCurrencyException;

	/**
	 * Compares two money amounts in possibly different currencies.
	 * 
	 * @param money1
	 *    first amount to be compared
	 *    
	 * @param money2
	 *    second amount to be compared
	 *    
	 * @return	negative number if money1 &lt; money2, 0 if money1 equals money2, positive number if money1 &gt; money2
	 * 
	 * @throws UnknownCurrencyException
	 *    if one of the supplied currencies is not recognized by the converter
	 */
	int compare(Money money1, Money money2)
		throws UnknownCurrencyException;

	/**
	 * Returns the date used for currency conversions where this is not explicitly specified.
	 * 
	 * @return	the default conversion date
	 */
	LocalDate getDefaultConversionDate();

	/**
	 * Sets the date used for currency conversions not explicitly specifying the date.
	 * 
	 * @param date
	 *    the default conversion date.
	 */
	void setDefaultConversionDate(LocalDate date);
}
