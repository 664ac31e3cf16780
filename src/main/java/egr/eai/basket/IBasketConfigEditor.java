/*
 * Editor that is initialized with an IApplication, loads from and saves into an IBasketConfig, and
 * keeps a TaxInfoUpdateAction.
 */
package egr.eai.basket;

import egr.eai.basket.tax.TaxInfoUpdateAction;
import egr.eai.fw.IApplication;

public interface IBasketConfigEditor
{
	void initialize(IApplication app);
	boolean isInitialized();

	void load(IBasketConfig config);
	void save(IBasketConfig config);

	void setTaxInfoUpdateAction(TaxInfoUpdateAction action);
	TaxInfoUpdateAction getTaxInfoUpdateAction();
}
