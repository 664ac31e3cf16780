package egr.eai.basket;

import egr.eai.fw.IApplication;

/**
 * Interface of the Text Managers default instance for the basket module.
 */

public interface IDefaultBasketTextManager {
    void initialize(IApplication application);
    /**
     * Lets callers check whether initialize has already been called.
     */
    boolean isInitialized();
}
