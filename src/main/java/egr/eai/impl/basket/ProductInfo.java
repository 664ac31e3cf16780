/*
 * Exposes the product data of one OFML article through the IProductInfo interface. Each public
 * getter passes straight through to the held article data. The basket item is stored alongside the
 * data but is reachable only by subclasses through getItem.
 */
package egr.eai.impl.basket;

import egr.eai.basket.IProductInfo;
import egr.eai.dsr.ProductDbType;
import egr.eai.util.PackageId;

class ProductInfo implements IProductInfo {

    private final OFMLArticleItem m_item;

    private final OFMLArticleData m_data;

    /**
     * Both arguments must be non-null; the asserts check this only when assertions are enabled.
     */
    ProductInfo(OFMLArticleItem basketItem, OFMLArticleData data) {
        assert basketItem != null;
        assert data != null;

        m_item = basketItem;
        m_data = data;
    }

    public ProductDbType getProductDbType() {
        return m_data.getProductDbType();
    }

    public PackageId getPackageName() {
        return m_data.getPkgName();
    }

    public String getManufacturerId() {
        return m_data.getManufacturerId();
    }

    public String getSeriesId() {
        return m_data.getSeriesId();
    }

    @Override
    public PackageId getProgId() {
        return m_data.getProgId();
    }

    @Override
    public boolean isDiscountable() {
        return m_data.isDiscountable();
    }

    /**
     * The distribution region is read from the data's region value.
     */
    @Override
    public String getDistributionRegion() {
        return m_data.getRegion();
    }

    protected final OFMLArticleItem getItem() {
        return m_item;
    }

    protected final OFMLArticleData getData() {
        return m_data;
    }
}
