package egr.eai.basket.tax;

import egr.eai.exceptions.ArgumentException;

/**
 * Represents an editable tax configuration.
 * 
 * For cases where the caller wants to change the 
 * current tax scheme, add/remove {@link ITaxConfigChangeListener}s, or 
 * validate tax types and categories.
 */
public interface IEditableTaxConfiguration extends ITaxConfiguration {
	/**
	 * Use to change the selected tax scheme.
	 * @param taxSchemeName - name of the tax scheme to select
	 * @return {@link ITaxScheme}
	 * @throws ArgumentException
	 * @throws UnknownTaxSchemeException if taxSchemeName is unknown
	 * @see ITaxConfiguration 
	 */
	ITaxScheme selectCurrentTaxScheme(String taxSchemeName) throws ArgumentException, UnknownTaxSchemeException;

	/**
	 * Reset the rates for a tax scheme given its name.
	 * @param taxSchemeName - name of the tax scheme to reset
	 * @return {@link ITaxScheme}
	 * @throws ArgumentException
	 * @throws UnknownTaxSchemeException if taxSchemeName was unknown
	 */
	ITaxScheme resetTaxScheme(String taxSchemeName) throws ArgumentException, UnknownTaxSchemeException;
	
	/**
	 * Return configuration's default tax scheme; useful to check an edited tax scheme differences, etc.
	 * @param taxSchemeName - name of the tax scheme
	 * @return {@link ITaxScheme}
	 * @throws ArgumentException
	 * @throws UnknownTaxSchemeException if taxSchemeName was unknown
	 */
	ITaxScheme getDefaultTaxScheme(String taxSchemeName) throws ArgumentException, UnknownTaxSchemeException;
	
	/**
	 * Add a tax change listener.
	 */
	void addChangeListener(ITaxConfigChangeListener listener);
	
	/**
	 * Remove a previously added tax change listener.
	 */
	void removeChangeListener(ITaxConfigChangeListener listener);
	
	/**
	 * Validates the tax type and category.
	 * @param taxSchemeName
	 * @param taxType
	 * @throws ArgumentException
	 * @throws UnknownTaxTypeException
	 * @throws UnknownTaxCategoryException
	 */
	void validateTaxTypeAndCategory(String taxSchemeName, String taxType) throws ArgumentException, UnknownTaxTypeException, UnknownTaxCategoryException;
}
