package egr.eai.basket.currency;

/**
 * Implements a listener for Basket currency conversion changes.<br>
 * Use {@link IBasketCurrencyConverter#addChangeListener(ICurrencyConversionChangeListener)} and
 * {@link IBasketCurrencyConverter#removeChangeListener(ICurrencyConversionChangeListener)} to
 * register/unregister a listener.
 */
public interface ICurrencyConversionChangeListener
{
	/**
	 * Called when a Basket currency conversion was changed.
	 */
	void currencyConversionChanged();
}
