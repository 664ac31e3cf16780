package egr.eai.basket;

/**
 * Provides callbacks to convenience tree views for handling item creation and movement.
 */
public interface ITreeViewCallbacks {
    /** Indicates that a new item has been created next to the given sibling, as a member of
     * the specified parent. */
    public void addTreeItem(VItemId itemId, VItemId parentId, VItemId siblingId);

    /** Indicates that the item with the given itemId has been removed from the basket. */
    public void removeTreeItem(VItemId itemId);

    /** Indicates that the item with the given itemId has been moved next to the given
     * sibling, as a member of the specified parent. */
    public void moveTreeItem(VItemId itemId, VItemId parentId, VItemId siblingId);
}
