package egr.eai.basket.tax;

import egr.eai.exceptions.ReadOnlyException;
import egr.epr.ieee754.Decimal64;

/**
 * Represents an editable tax category.
 * 
 * Intended for cases where the caller needs to
 * programmatically modify the {@link egr.eai.basket.tax.ITaxCategory}
 * rate.
 */
public interface IEditableTaxCategory extends ITaxCategory {

	/**
	 * Sets the rate for this tax category.
	 */
	void setRate(Decimal64 rate) throws ReadOnlyException;
	
	/**
	 * Resets the rate for this tax category to its default rate.
	 * @see egr.eai.basket.tax.IEditableTaxCategory#getDefaultRate 
	 */
	void resetRate();

	/**
	 * Returns the default rate for this tax category.
	 * @see egr.eai.basket.tax.IEditableTaxCategory#setRate 
	 */
	Decimal64 getDefaultRate();
}
