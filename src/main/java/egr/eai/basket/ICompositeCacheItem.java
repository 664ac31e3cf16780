package egr.eai.basket;

import java.util.List;

/**
 * Interface of an item that composes multiple items.
 */

public interface ICompositeCacheItem extends IArticleCacheItem {
    /**
     * Each part describes the geometry of one composed B-Item.
     */
    List<? extends ICompositeGeometryPart> getGeometryParts();
}
