package egr.eai.impl.product.catalog.oas;

/**
 * This abstract class is the super class for all types containing catalog data.
 * It associates every instance of itself and its subclasses with the OASCatalog
 * instance the data is hosted by.
 * 
 */
abstract class CatalogData {

    private final OASCatalog m_catalog;

    /**
     * The assert only takes effect when assertions are enabled; otherwise a null catalog is stored
     * as it is.
     */
    protected CatalogData(OASCatalog catalog) {
        assert catalog != null;
        m_catalog = catalog;
    }

    /**
     * Returns the OASCatalog instance this CatalogData instance is hosted by.
     */
    final OASCatalog getOASCatalog() {
        return m_catalog;
    }
}
