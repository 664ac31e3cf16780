package egr.eai.basket;

import java.util.List;

/**
 * Provides callbacks to table views that are used to display basket items in a hierarchical manner.
 * Unlike the tree view callbacks, these methods do not provide information about sibling positions.
 */
public interface ITableViewCallbacks {
    /** Indicates that a new item has been created. */
    public void addTableItem(VItemId itemId, VItemId parentId);

    /** Indicates that the item with the given itemId has been removed from the basket. */
    public void removeTableItem(VItemId itemId);

    /** Indicates that the items with the given itemIds have been moved into the item with the
     * given targetId. */
    public void moveTableItems(List<VItemId> itemIds, VItemId targetId);
}
