package egr.eai.impl.ws.basket;

import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.util.TranslationMap;

/**
 * Gives article items and article view items one read interface for manufacturer and series data.
 * Callers must handle InconsistentStateException, which the view-item variant declares.
 */
abstract class ArticleItemAdapter {

    /**
     * Get manufacturer Id.
     * @throws egr.eai.basket.InconsistentStateException If the underlying item is in an inconsistent state
     * @return Manufacturer Id
     */
    abstract String getManufacturerId() throws InconsistentStateException;

    /**
     * Get series Id.
     * @throws egr.eai.basket.InconsistentStateException If the underlying item is in an inconsistent state
     * @return Series Id
     */
    abstract String getSeriesId() throws InconsistentStateException;

    /**
     * Get manufacturer name.
     * @throws egr.eai.basket.InconsistentStateException If the underlying item is in an inconsistent state
     * @return manufacturer name
     */
    abstract TranslationMap getManufacturerName() throws InconsistentStateException;

    /**
     * Get series name.
     * @throws egr.eai.basket.InconsistentStateException If the underlying item is in an inconsistent state
     * @return series name
     */
    abstract TranslationMap getSeriesName() throws InconsistentStateException;

    /**
     * Factory method to get adapter for <code>IBasketItem</code>.
     * @return instance of <code>ArticleItemAdapter</code>, null if passed item is not an
     *         <code>IArticleItem</code>
     */
    static ArticleItemAdapter get(IBasketItem item) {
        // Yields null for any non-article item, and also for a null item, since instanceof is
        // false for null. The cast selects the IArticleItem overload; without it this call would
        // resolve to itself and recurse without end.
        return (item instanceof IArticleItem ? get((IArticleItem)item) : null);
    }

    /**
     * Factory method to get adapter for <code>IArticleItem</code>
     * @return instance of <code>ArticleItemAdapter</code>
     */
    static ArticleItemAdapter get(final IArticleItem artItem) {
        // Every getter delegates to the captured item, so values are read on each call and never
        // cached. A null artItem makes each getter throw NullPointerException.
        return new ArticleItemAdapter() {

            // These overrides drop the throws clause, as the article item's getters throw no
            // checked exception.
            @Override
            String getManufacturerId() {
                return artItem.getManufacturerId();
            }

            @Override
            String getSeriesId() {
                return artItem.getSeriesId();
            }

            @Override
            TranslationMap getManufacturerName() {
                return artItem.getManufacturerName();
            }

            @Override
            TranslationMap getSeriesName() {
                return artItem.getSeriesName();
            }
        };
    }

    /**
     * Factory method to get adapter for <code>IBasketViewItem</code>.
     * @return instance of <code>ArticleItemAdapter</code>, null if passed item is not an
     *         <code>IArticleViewItem</code>
     */
    static ArticleItemAdapter get(IBasketViewItem item) {
        // Same null rule and overload selection as the basket item variant above.
        return (item instanceof IArticleViewItem ? get((IArticleViewItem)item) : null);
    }

    /**
     * Factory method to get adapter for <code>IArticleViewItem</code>
     * @return instance of <code>ArticleItemAdapter</code>
     */
    static ArticleItemAdapter get(final IArticleViewItem artItem) {
        return new ArticleItemAdapter() {

            @Override
            String getManufacturerId() throws InconsistentStateException {
                return artItem.getManufacturerId();
            }

            @Override
            String getSeriesId() throws InconsistentStateException {
                return artItem.getSeriesId();
            }

            @Override
            TranslationMap getManufacturerName() throws InconsistentStateException {
                return artItem.getManufacturerName();
            }

            @Override
            TranslationMap getSeriesName() throws InconsistentStateException {
                return artItem.getSeriesName();
            }
        };
    }
}
