/*
 * Article catalog item whose article-specific fields (manufacturer, series, article package,
 * number and variant code) live in a separate ArticleData record. The record is either injected
 * once through setData or fetched from the catalog by item id on the first getter call, then kept
 * in m_data. setData rejects a record for another item id and any second assignment, so it must
 * run before any getter has loaded the record.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.IArticleCatalogItem;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;

final class ArticleItem extends AbstractCatalogItem implements IArticleCatalogItem {

    ArticleItem(OASCatalog catalog, int id, String xid, int textId, int imageId, int resId, PackageId catPkgId,
        Flags<Visibility> visibility) {
        super(catalog, id, xid, textId, imageId, resId, catPkgId, visibility);
    }

    @Override
    ItemType getType() {
        return ItemType.Article;
    }

    public String getManufacturerId() throws CatalogDatabaseException {
        return getData().manuId;
    }

    public String getSeriesId() throws CatalogDatabaseException {
        return getData().seriesId;
    }

    public PackageId getArticlePackageId() throws CatalogDatabaseException {
        return getData().artPkgId;
    }

    public String getArticleNumber() throws CatalogDatabaseException {
        return getData().articleNr;
    }

    public VarCodeType getVarCodeType() throws CatalogDatabaseException {
        return getData().varCodeType;
    }

    public String getVariantCode() throws CatalogDatabaseException {
        return getData().varCode;
    }

    void setData(ArticleData data) {
        // The record must belong to this item. Once a record is present, whether injected or
        // lazily fetched, any further setData throws IllegalStateException.
        if (data.catItemId != getId())
            throw new IllegalArgumentException();
        if (m_data != null)
            throw new IllegalStateException();
        m_data = data;
    }

    private ArticleData getData() throws CatalogDatabaseException {
        ArticleData data = m_data;
        // The field is neither volatile nor locked, so every caller that still sees null fetches
        // the record by item id and stores it.
        if (data == null) {
            data = getOASCatalog().fetchArticleData(getId());
            m_data = data;
        }
        return data;
    }

    private ArticleData m_data;

    /**
     * Immutable record for one article row, linked to its item through catItemId. Every reference
     * field is asserted non-null and the id asserted positive.
     */
    static final class ArticleData {

        final int catItemId;
        final String manuId;
        final String seriesId;
        final PackageId artPkgId;
        final String articleNr;
        final VarCodeType varCodeType;
        final String varCode;

        ArticleData(int catItemId, String manuId, String seriesId, PackageId artPkgId, String articleNr,
            VarCodeType varCodeType, String varCode) {
            assert catItemId > 0;
            assert manuId != null;
            assert seriesId != null;
            assert artPkgId != null;
            assert articleNr != null;
            assert varCodeType != null;
            assert varCode != null;
            this.catItemId = catItemId;
            this.manuId = manuId;
            this.seriesId = seriesId;
            this.artPkgId = artPkgId;
            this.articleNr = articleNr;
            this.varCodeType = varCodeType;
            this.varCode = varCode;
        }

    }

}
