/*
 * Read-only product info for an OFML article; each getter passes straight through to the
 * same-named field of the article data from getData().
 */
package egr.eai.impl.basket;

import egr.eai.basket.IEPDFProductInfo;

class EPDFProductInfo extends ProductInfo implements IEPDFProductInfo {

    EPDFProductInfo(OFMLArticleItem item, OFMLArticleData data) {
        super(item, data);
    }

    public String getArticleSource() {
        return getData().getArticleSource();
    }

    public String getAccountGroup() {
        return getData().getAccountGroup();
    }

    public String getControlCode() {
        return getData().getControlCode();
    }

    public String getProductHierarchy() {
        return getData().getProductHierarchy();
    }
}
