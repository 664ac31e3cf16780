package egr.eai.basket;

import egr.eai.product.ocd.IOCDConfiguration;

/**
 * Basket item representing an {@code OCDArticle}.
 */
public interface IOCDArticleItem extends IBasketArticleItem
{
    /** @return the {@code OCDArticle} configuration */
    IOCDConfiguration getConfiguration();
}
