package egr.eai.basket;

/**
 * Interface of a basket view configuration change listener. This interface is implemented by the user.
 */
public interface IBasketViewConfigChangeListener {
    /**
     * @param columnId ID of the new column.
     */
    void visibleColumnAdded(ColumnId columnId);

    /**
     * @param columnId ID of the removed column.
     */
    void visibleColumnRemoved(ColumnId columnId);

    /**
     * @param columnId ID of the moved column.
     * @param beforeColumnId ID of the column before which the other column has been moved.
     */
    void visibleColumnMoved(ColumnId columnId, ColumnId beforeColumnId);
}
