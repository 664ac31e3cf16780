package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.generic.Flags;
import egr.generic.Immutable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface of configuration settings that define the view of a basket.
 */
public interface IBasketViewConfig {
    /**
     * A constant UUID, so the standard view has the same id in every run and on every instance.
     */
    static final ViewId STANDARD_VIEW_ID = new ViewId(UUID.fromString("5726009a-756d-11d6-9c21-00e029099a4b"));
    /**
     * Default column set in display order. Immutable.asList means callers cannot modify it.
     */
    static final List<ColumnId> STANDARD_COLUMNS = Immutable.asList(new ColumnId[]{
        IBasketColumn.CID_POSITION,
        IBasketColumn.CID_MANUFACTURER,
        IBasketColumn.CID_SERIES,
        IBasketColumn.CID_ARTNR,
        IBasketColumn.CID_DESCR,
        IBasketColumn.CID_QUANTITY,
        IBasketColumn.CID_SINGLE_NET_PRICE,
        IBasketColumn.CID_TOTAL_NET_PRICE
    });

    /**
     * Gets a context that defers item update notifications while it is active.
     * The default implementation returns null (no deferral).
     */
    default INotificationContext deferNotifications() {
        // Returning null means no deferral, so callers must check for null before using the
        // context.
        return null;
    }

    /**
     * Gets the view id.
     */
    ViewId getViewId();

    /**
     * Sets the view name.
     *
     * @param name The view name.
     * @throws ArgumentException Given name is not valid.
     * @throws ReadOnlyException Feature is not enabled.
     */
    void setViewName(String name) throws ArgumentException, ReadOnlyException;

    /**
     * Gets the view name.
     */
    String getViewName();

    /**
     * Whether the view can be removed.
     */
    boolean isViewRemovable();
    /**
     * Setters below declare ReadOnlyException for configurations that cannot be edited.
     */
    boolean isViewConfigEditable();

    /**
     * Sets the basket view mode.
     *
     * @throws ArgumentException Invalid display mode.
     * @throws ReadOnlyException Read-only property.
     */
    void setDisplayMode(DisplayMode value) throws ArgumentException, ReadOnlyException;

    /**
     * Gets the basket view mode.
     */
    DisplayMode getDisplayMode();

    /**
     * Whether groups are shown expanded.
     */
    void setExpandGroups(boolean value) throws ReadOnlyException;
    boolean getExpandGroups();

    /**
     * Whether top level planning folders are shown expanded.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setExpandPlanningFolders(boolean value) throws ReadOnlyException;
    boolean getExpandPlanningFolders();

    /**
     * Whether planning folders on vitem levels >0 are shown expanded.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setExpandBasketFolders(boolean value) throws ReadOnlyException;
    /**
     * Covers folders below the top level. Top-level planning folders are controlled by
     * setExpandPlanningFolders instead.
     */
    boolean getExpandBasketFolders();

    /**
     * Whether partial plannings are shown expanded.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setExpandPartialPlannings(boolean value) throws ReadOnlyException;
    boolean getExpandPartialPlannings();

    /**
     * Whether aggregates are shown expanded.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setExpandAggregates(boolean value) throws ReadOnlyException;
    boolean getExpandAggregates();

    /**
     * Whether text items are shown inside the basket.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setTextItemsVisible(boolean value) throws ReadOnlyException;
    boolean getTextItemsVisible();

    /**
     * Whether non-offer articles are shown inside the basket.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setNonOfferArticlesVisible(boolean value) throws ReadOnlyException;
    boolean getNonOfferArticlesVisible();

    /**
     * Whether non-order articles are shown inside the basket.
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setNonOrderArticlesVisible(boolean value) throws ReadOnlyException;
    boolean getNonOrderArticlesVisible();

    /**
     * Defines the mode for merging items in the basket.
     * Visibility of this configuration property depends on the display mode!
     *
     * @throws ReadOnlyException Read-only property.
     */
    void setMergeMode(MergeMode value) throws ReadOnlyException;
    /**
     * Its isCompact result overrides the expand flags checked in testExpandPartialPlannings and
     * testExpandAggregates.
     */
    MergeMode getMergeMode();

    /**
     * Sets the visibility of a column.
     *
     * @param columnId ID of the column.
     * @param value New visibility of the column.
     * @throws ArgumentException Column is invalid.
     * @throws ReadOnlyException Read-only property.
     */
    void setColumnVisible(ColumnId columnId, boolean value) throws ArgumentException, ReadOnlyException;
    /**
     * Invalid column ids throw ArgumentException rather than returning false.
     */
    boolean isColumnVisible(ColumnId columnId) throws ArgumentException;
    List<ColumnId> getVisibleColumns();

    /**
     * Moves a column directly before another column in a view.
     *
     * @param columnId ID of the column to move.
     * @param beforeColumnId ID of the column before which the first column shall be moved.
     * @throws ArgumentException Column is invalid.
     * @throws ReadOnlyException Read-only property.
     */
    void moveColumnBefore(ColumnId columnId, ColumnId beforeColumnId) throws ArgumentException, ReadOnlyException;
    /**
     * Auto column width and the explicit widths below are separate settings.
     */
    void setAutoColumnWidth(boolean value) throws ReadOnlyException;
    boolean isAutoColumnWidth();

    /**
     * Sets the width of a column.
     *
     * @param columnId ID of the column.
     * @param width New width of the column.
     * @throws ArgumentException Invalid column or width.
     * @throws ReadOnlyException Read-only property.
     */
    void setColumnWidth(ColumnId columnId, int width) throws ArgumentException, ReadOnlyException;

    /**
     * Gets the width of a column.
     *
     * @param columnId ID of the column.
     * @return The width of the column.
     * @throws ArgumentException Invalid column.
     */
    int getColumnWidth(ColumnId columnId) throws ArgumentException;

    /**
     * Gets the width of all columns.
     *
     * @return A map that maps each column that is currently visible to its width.
     */
    Map<ColumnId, Integer> getColumnWidths();

    /**
     * Gets the sort specification for the basket view.
     */
    IBasketViewSortSpec getSortSpec();

    /**
     * Adds a new listener for basket view configuration changes.
     */
    void addChangeListener(IBasketViewConfigChangeListener listener) throws OperationNotSupportedException;

    /**
     * Removes a listener for basket view configuration changes.
     */
    void removeChangeListener(IBasketViewConfigChangeListener listener) throws OperationNotSupportedException;

    /**
     * Whether discounts in article positions shall be hidden.
     */
    void setHiddenDiscounts(boolean value) throws ReadOnlyException;
    boolean getHiddenDiscounts();

    /**
     * Defines the articles to be displayed in the view for Set-Article positions.
     */
    void setSetArticleMode(SetArticleMode value) throws ReadOnlyException;
    SetArticleMode getSetArticleMode();

    /**
     * Whether new positions are inserted into an existing project or into the selected one.
     */
    void setAddToExistingProjects(boolean value) throws ReadOnlyException;
    boolean getAddToExistingProjects();

    /**
     * Meant only for Sorted display mode. The assert checks this only when assertions are enabled.
     * Compact merge mode always gives false: expandPartialPlannings=true with compact merge yields
     * false.
     */
    default boolean testExpandPartialPlannings() {
        assert getDisplayMode() == DisplayMode.Sorted;
        return getExpandPartialPlannings() && !getMergeMode().isCompact();
    }

    /**
     * Same rule as testExpandPartialPlannings: returns false whenever the merge mode is compact,
     * whatever the aggregate flag says.
     */
    default boolean testExpandAggregates() {
        assert getDisplayMode() == DisplayMode.Sorted;
        return getExpandAggregates() && !getMergeMode().isCompact();
    }

    /**
     * The description mode is a set of flags, so several description types can be combined.
     * Invalid combinations throw ArgumentException.
     */
    void setArticleDescriptionMode(Flags<DescrType> value) throws ArgumentException, ReadOnlyException;
    Flags<DescrType> getArticleDescriptionMode();
}
