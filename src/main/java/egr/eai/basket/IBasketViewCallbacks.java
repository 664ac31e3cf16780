/*
 * Carries change notices into a basket view: a full reload or update, or adding, removing, moving
 * or updating one B-Item.
 */
package egr.eai.basket;

import egr.generic.Flags;

/**
 * Interface of internal basket view callback operations.
 */
public interface IBasketViewCallbacks {
    void reload();
    void update();
    void addItem(BItemId itemId);
    void removeItem(BItemId itemId);
    void moveItem(BItemId itemId, boolean isComposition);
    void updateItem(BItemId itemId, Flags<UpdateFlag> flags);
}
