package egr.eai.basket;

/**
 * Info about an EPDF product.
 */
public interface IEPDFProductInfo extends IProductInfo {
    /** Returns the article source of this product. */
    String getArticleSource();
    /**
     * Further EPDF-specific product facts, returned as plain strings.
     */
    String getAccountGroup();
    String getControlCode();
    String getProductHierarchy();
}
