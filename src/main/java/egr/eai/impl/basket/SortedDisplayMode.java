package egr.eai.impl.basket;

/**
 * A display mode whose view is sorted and must be told when the sort order changes.
 */
interface SortedDisplayMode {

    BasketView getView();

    /**
     * Notifies sort order changed.
     */
    void notifySortOrderChanged();
}
