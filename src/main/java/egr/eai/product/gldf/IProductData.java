package egr.eai.product.gldf;

/**
 * Product data from a GLDF export's point of view. This interface extends {@linkplain IBasicProductData}
 * by information describing the product model in general (regardless of the variant context).
 */
public interface IProductData extends IBasicProductData
{
	/**
	 * Returns the product's brand.
	 */
	public String getBrand();
	
	/**
	 * Implementations that do not override this report an empty string.
	 */
	default public String getUniqueProductId()
	{
		return "";
	}
}
