package egr.eai.basket;

import egr.generic.Flags;

import java.util.List;

/** Provides a set of methods for updating and disposing of a view. */
public interface IViewCallbacks
{
    /** Called just before the item is destroyed. */
    public void beingDestroyed();

    /** Reloads the view's complete item set, incurring a full rebuild of the current view. */
    public void reload();

    /** Indicates that some internal item state has changed. The state flags are passed along. */
    public void updateItem(VItemId itemId, Flags<UpdateFlag> flags);

    /** Indicates that the position numbers of the items in the given item IDs list have changed. */
    public void updatePositionNumbers(List<VItemId> itemIds);
}
