package egr.eai.basket;

import egr.eai.ofml.ObjectPath;

/**
 * Interface for items that may be included in the article cache.
 */
public interface IArticleCacheItem {

    /**
     * Get the object path of the item.
     * @return Object path.
     */
    public ObjectPath getObjectPath();

    /**
     * Unlock the object in the backend.
     */
    public void unlockObject();
}
