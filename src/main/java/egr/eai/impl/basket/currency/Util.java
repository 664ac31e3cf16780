package egr.eai.impl.basket.currency;

import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;

import java.util.Currency;

/**
 * Miscellaneous exchange rate utilities.
 *
 */
final class Util
{
	private Util() {}

	/** Rounds the Decimal128 exchange rate to six significant digits and converts it to Decimal64. */
	static Decimal64 roundToConvRatePrec(Decimal128 conversionRate)
		{
		// logB is the exponent of the leading digit. For 1234.5678, logB is 3 and the scale is 2:
		// 123456.78 rounds half-even to 123457, which gives 1234.57.
		final int scale64 = 6 - (conversionRate.logB() + 1);
		return conversionRate.scaleB(scale64).roundHalfEven().scaleB(-scale64).decimal64Value();
		}

	/**
	 * Returns {@code true} if the specified value is a valid exchange rate.
	 *
	 * @param val the value to be checked. Cannot be {@code null}.
	 * @return {@code true} if exchange rate is valid.
	 */
	static boolean isValidConversionRate(Decimal64 val)
		{ return val.isNormal() && !val.isSignMinus(); }

	/**
	 * Returns {@code true} if the specified currency can be used in representing moneys.
	 *
	 * @param cur the currency to be checked. Cannot be {@code null}.
	 * @return {@code true} if currency is valid.
	 */
	static boolean isValidCurrency(Currency cur)
		{ return cur.getDefaultFractionDigits() >= 0; }
}
