package egr.eai.basket;

import egr.eai.dsr.ProductDbType;
import egr.eai.util.PackageId;

/**
 * Accessor for product facts that are used to determine product-specific characteristics
 * and rules for articles, especially for formatting purposes (texts, position prices) or special
 * handling (whether or not to apply discounts).
 */
public interface IProductInfo
{
    ProductDbType getProductDbType();
    PackageId getPackageName();

    String getManufacturerId();

    String getSeriesId();

    /**
     * Returns a PackageId like getPackageName, not a plain string.
     */
    PackageId getProgId();

    /**
     * Whether discounts may be applied to articles of this product.
     */
    boolean isDiscountable();

    String getDistributionRegion();
}
