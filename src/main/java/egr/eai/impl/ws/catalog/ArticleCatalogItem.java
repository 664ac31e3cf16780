/*
 * Builds the XML form of an article node in a catalog: the common fields come from the node
 * constructor of CatalogItem, and four article fields are read once from the node's catalog item
 * and exposed as required attributes. All four fields are final, so an instance does not change
 * after construction.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.IArticleCatalogItem;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.util.PackageId;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/* *********************************************************************************************************************
 * The article catalog item extends the base catalog item. In addition to that it inherits basic article information
 * from the article catalog node.
 *
 */
@XmlType(name = "ArticleCatalogItem")
public final class ArticleCatalogItem extends CatalogItem {

    private final String m_artPkgId;
    private final String m_baseArtNr;
    private final VarCodeType m_varCodeType;
    private final String m_varCode;

    /**
     * The cast requires the node's catalog item to be an IArticleCatalogItem; newInstance sends
     * only nodes of item type Article here, and any other item would throw a ClassCastException.
     */
    ArticleCatalogItem(ICatalogNode catalogNode, LookupOptions lookupOptions) throws CatalogDatabaseException {
        super(catalogNode, lookupOptions);
        IArticleCatalogItem article = (IArticleCatalogItem) catalogNode.getCatalogItem();
        // The article package id is stored as text from PackageId.toString so it can be written as
        // an attribute.
        m_artPkgId = PackageId.toString(article.getArticlePackageId());
        m_baseArtNr = article.getArticleNumber();
        m_varCodeType = article.getVarCodeType();
        m_varCode = article.getVariantCode();
    }

    @XmlAttribute(required = true)
    public String getArticlePackageId()
    {
        return m_artPkgId;
    }

    @XmlAttribute(required = true)
    public String getBaseArticleNumber()
    {
        return m_baseArtNr;
    }

    @XmlAttribute(required = true)
    public VarCodeType getVarCodeType()
    {
        return m_varCodeType;
    }

    @XmlAttribute(required = true)
    public String getVariantCode()
    {
        return m_varCode;
    }
}
