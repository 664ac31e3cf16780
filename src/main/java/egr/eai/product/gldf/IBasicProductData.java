package egr.eai.product.gldf;

import egr.eai.util.TranslationMap;

/**
 * Basic product data from a GLDF export's point of view.
 */
public interface IBasicProductData
{
	/**
	 * Shared by the model-level IProductData and the variant-level IVariantData.
	 */
	public String getProductNumber();
	
	public TranslationMap getName();
	
	public TranslationMap getDescription();
}
