/*
 * Carries a basket view configuration between web service XML and the basket model. The
 * package-private constructor copies an existing IBasketViewConfig into the public JAXB fields,
 * turning IDs into strings and the sort spec into a WSBasketViewSortConfig. Going the other way,
 * checkBasketViewConfigParams checks an update against an existing editable view, while
 * asBasketViewConfig checks a complete configuration and returns a read-only IBasketViewConfig
 * whose getters apply defaults for omitted values. Both checking methods parse the public fields
 * into the underscore fields, which hold nothing until one of them has run. Argument problems
 * reach the caller as IllegalArgumentException, with an ArgumentException's reason turned into the
 * message.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BasicBasketViewSortSpec;
import egr.eai.basket.ColumnId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewConfigChangeListener;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.MergeMode;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.SortGroup;
import egr.eai.basket.ViewId;
import egr.eai.exceptions.ArgumentException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;
import egr.generic.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BasketViewConfig", propOrder = {
    "name",
    "visibleColumns",
    "columnWidths",
    "sortConfig",
    "articleDescrMode"
})
final public class WSBasketViewConfig {

    /**
     * The ID if the view (required user specified.)
     */
    @XmlAttribute(required = true)
    public String viewId;

    // Filled only when copying from an existing view; neither checking method reads it, and the
    // view built by asBasketViewConfig throws from isViewRemovable.
    @XmlAttribute
    public Boolean removable;

    // Filled only when copying from an existing view; editability is instead read from the
    // existing view in checkBasketViewConfigParams.
    @XmlAttribute
    public Boolean editable;

    /**
     * The display mode of the view.
     */
    @XmlAttribute
    public DisplayMode displayMode;

    /**
     * Expand group in the view?
     */
    @XmlAttribute
    public Boolean expandGroups;

    /**
     * Expand planning folders in the view?
     */
    @XmlAttribute
    public Boolean expandPlanningFolders;

    /**
     * Expand basket folders in the view?
     */
    @XmlAttribute
    public Boolean expandBasketFolders;

    /**
     * Expand partial planning in the view?
     */
    @XmlAttribute
    public Boolean expandPartialPlannings;

    /**
     * Expand aggregates in the view?
     */
    @XmlAttribute
    public Boolean expandAggregates;

    /**
     * Show text type items in the view?
     */
    @XmlAttribute
    public Boolean textItemsVisible;

    // When omitted, the view built by asBasketViewConfig reports true.
    @XmlAttribute
    public Boolean nonOfferArticlesVisible;

    // When omitted, the view built by asBasketViewConfig reports true.
    @XmlAttribute
    public Boolean nonOrderArticlesVisible;

    /**
     * the merge mode of the view.
     */
    @XmlAttribute
    public MergeMode mergeMode;

    /**
     * Should column width be automatically adjusted?
     */
    @XmlAttribute
    public Boolean autoColumnWidth;

    /**
     * Should discounts be hidden?
     */
    @XmlAttribute
    public Boolean hiddenDiscounts;

    /**
     * Switch determining, whether in OLV set articles are displayed/expanded.
     */
    @XmlAttribute
    public SetArticleMode setArticleMode;

    /**
     * The name of the view.
     */
    @XmlElement
    public String name;

    /**
     * The visible columns for this view.
     * In case of the default value, the constant {@link IBasketViewConfig#STANDARD_COLUMNS} is used
     * as default
     */
    @XmlElement
    public List<String> visibleColumns;

    // Each entry must name a column that is visible and has not been named before, with a width
    // above zero; accepted entries end up in _columnWidths.
    @XmlElement
    public List<ColumnWidth> columnWidths;

    /**
     * The sort specification for this view configuration.
     */
    @XmlElement
    public WSBasketViewSortConfig sortConfig;

    /**
     * The article description mode.
     * In case of the default value, the default description mode
     * ({@link DescrType#Default}) is used.
     */
    @XmlElement
    public List<DescrType> articleDescrMode;

    // Parsed from viewId, and set only by checkBasketViewConfigParams.
    ViewId _viewId;
    // Parsed column IDs in request order; null after checkBasketViewConfigParams when no columns
    // were sent, STANDARD_COLUMNS after asBasketViewConfig in that case.
    List<ColumnId> _visibleColumns;
    // Stays null when no widths were sent, which the built view treats as having no fixed widths.
    Map<ColumnId, Integer> _columnWidths;
    // Set only by checkBasketViewConfigParams, and only when the sort config carries groups.
    List<SortGroup> _sortGroups;
    // Set only by asBasketViewConfig, either to UNSORTED or to a spec built from sortConfig.
    IBasketViewSortSpec _sortSpec;
    // Null after checkBasketViewConfigParams when no mode was sent; asBasketViewConfig falls back
    // to the default flags.
    Flags<DescrType> _articleDescrMode;

    /**
     * Creates an empty (uninitialized) instance.
     */
    public WSBasketViewConfig() {
    }

    /**
     * Creates an initialized instance from the specfied source.
     */
    WSBasketViewConfig(IBasketViewConfig _this) {
        // Every public field is filled from the source view, so the XML shows its full current
        // state.
        this.viewId = _this.getViewId().toString();

        this.removable = _this.isViewRemovable();
        this.editable = _this.isViewConfigEditable();
        this.displayMode = _this.getDisplayMode();
        this.expandGroups = _this.getExpandGroups();
        this.expandPlanningFolders = _this.getExpandPlanningFolders();
        this.expandBasketFolders = _this.getExpandBasketFolders();
        this.expandPartialPlannings = _this.getExpandPartialPlannings();
        this.expandAggregates = _this.getExpandAggregates();
        this.textItemsVisible = _this.getTextItemsVisible();
        this.nonOfferArticlesVisible = _this.getNonOfferArticlesVisible();
        this.nonOrderArticlesVisible = _this.getNonOrderArticlesVisible();
        this.mergeMode = _this.getMergeMode();
        this.autoColumnWidth = _this.isAutoColumnWidth();
        this.hiddenDiscounts = _this.getHiddenDiscounts();
        this.setArticleMode = _this.getSetArticleMode();

        this.name = _this.getViewName();
        // Keeps the column order and stores each ColumnId in its string form.
        this.visibleColumns = Immutable.map(_this.getVisibleColumns(), id -> id.toString());
        // Each map entry becomes one ColumnWidth, so the XML list has one element per column that
        // has a width.
        this.columnWidths = Immutable.map(_this.getColumnWidths().entrySet(),
                entry -> new ColumnWidth(entry));
        // convert yields null when the view has no sort spec, which leaves sortConfig empty.
        this.sortConfig = WSBasketViewSortConfig.convert(_this.getSortSpec());
        // The flag set is flattened to a list because the XML field holds a list of DescrType
        // values.
        this.articleDescrMode = _this.getArticleDescriptionMode().toList(DescrType.class);
    }

    // Checks a partial update against the view named by viewId in bskCfg and returns that existing
    // view. Omitted fields fall back to the view's current state for cross-checks: visible columns
    // for the width check and display mode for the sort check. Only the values that were sent are
    // parsed into the underscore fields, so the caller can tell which ones to apply.
    IBasketViewConfig checkBasketViewConfigParams(IBasketConfig bskCfg)
            throws NullArgumentException, IllegalArgumentException {
        try {
            _viewId = ViewId.fromString(viewId);

            // View must exist
            IBasketViewConfig viewCfg = bskCfg.getViewConfig(_viewId);
            // View must be editable
            if (!viewCfg.isViewConfigEditable()) {
                // Stops before any field is parsed, so a read-only view gets no underscore values
                // set beyond _viewId.
                throw new IllegalArgumentException("view config is not editable");
            }

            // A null mode is allowed here and means the view keeps its current mode; only the
            // explicit Undefined value is rejected.
            if (displayMode == DisplayMode.Undefined) {
                throw new IllegalArgumentException("display mode must not be 'Undefined'");
            }

            Set<ColumnId> visCols;
            // An empty list is treated like an omitted one, so it cannot clear the visible
            // columns.
            if (visibleColumns != null && !visibleColumns.isEmpty()) {
                _visibleColumns = Immutable.map(visibleColumns, ColumnId::fromString);
                visCols = new SortedArraySet<>(_visibleColumns);
                // The set drops repeated IDs, so a shrinking size means one was sent twice: for
                // ["A", "B", "A"] the list has 3 entries but the set has 2, and the request fails.
                if (visCols.size() != _visibleColumns.size()) {
                    throw new IllegalArgumentException("duplicate visible column");
                }
                for (ColumnId id : visCols) {
                    // The returned column is ignored; the call serves only to make bskCfg reject
                    // an ID it does not know.
                    bskCfg.getColumn(id);
                }
            } else {
                // No new column list was sent, so widths are checked against the columns the view
                // shows now, and _visibleColumns stays null.
                visCols = new SortedArraySet<>(viewCfg.getVisibleColumns());
            }

            if (columnWidths != null && !columnWidths.isEmpty()) {
                _columnWidths = new HashMap<>(columnWidths.size());
                for (ColumnWidth cw : columnWidths) {
                    ColumnId colId = ColumnId.fromString(cw.columnId);
                    // A width may only be given for a column that will be visible, whether newly
                    // requested or current.
                    if (!visCols.contains(colId)) {
                        throw new IllegalArgumentException("not a visible column: " + colId);
                    }
                    // Zero counts as invalid, so a width of 0 fails as well as negative ones.
                    if (cw.width <= 0) {
                        throw new IllegalArgumentException("column width must be positive");
                    }
                    // put returns the earlier value for a repeated column, which turns a second
                    // width for the same column into an error; entries before it have already been
                    // stored.
                    if (_columnWidths.put(colId, cw.width) != null) {
                        throw new IllegalArgumentException("duplicate column width");
                    }
                }
            }

            if (sortConfig != null) {
                // The mode in effect after the update decides: if displayMode is omitted while the
                // view is already Sorted, a sort config is accepted.
                DisplayMode mode = (displayMode != null)
                        ? displayMode
                        : viewCfg.getDisplayMode();
                if (mode != DisplayMode.Sorted) {
                    throw new IllegalArgumentException("use of 'sortSpec' requires sorted view");
                }

                // Only the groups are taken from the sort config here; the current view's sort
                // spec checks them and the list it returns is kept.
                List<WSSortGroup> wsGrps = sortConfig.groups;
                if (wsGrps != null) {
                    ImmutableList<SortGroup> sortGroups = Immutable.map(wsGrps, WSSortGroup::convert);
                    _sortGroups = viewCfg.getSortSpec().checkSortGroups(sortGroups);
                }
            }

            if (articleDescrMode != null) {
                // The list becomes a flag set, so repeated entries collapse before
                // DescrType.validate checks the combination.
                _articleDescrMode = DescrType.validate(new Flags<>(articleDescrMode));
            }

            return viewCfg;
        } catch (ArgumentException ex) {
            // Callers therefore see a single exception type, with the reason from the
            // ArgumentException as its message.
            throw new IllegalArgumentException(ex.getReason());
        }
    }

    // Checks a complete configuration that is not tied to any existing view, so there is no
    // editability check and omitted values take defaults. The returned view reads this instance's
    // fields whenever a getter is called, so later changes to the public fields such as
    // displayMode or the flags show through. Its setters, listener methods and identity getters
    // (ID, name, removable, editable) throw UnsupportedOperationException.
    IBasketViewConfig asBasketViewConfig(IBasketConfig bskCfg) throws IllegalArgumentException {
        try {
            if (displayMode == DisplayMode.Undefined) {
                throw new IllegalArgumentException("display mode must not be 'Undefined'");
            }

            // VISIBLE COLUMNS
            Set<ColumnId> visCols;
            if (visibleColumns != null && !visibleColumns.isEmpty()) {
                _visibleColumns = Immutable.map(visibleColumns, ColumnId::fromString);
                visCols = new SortedArraySet<>(_visibleColumns);
                if (visCols.size() != _visibleColumns.size()) {
                    throw new IllegalArgumentException("duplicate visible column");
                }
                for (ColumnId id : visCols) {
                    bskCfg.getColumn(id);   // validates that the column is registered
                }
            } else {
                // Without a column list the standard columns are used, and widths are then checked
                // against them.
                _visibleColumns = IBasketViewConfig.STANDARD_COLUMNS;
                visCols = new SortedArraySet<>(_visibleColumns);
            }

            // COLUMN WIDTHS
            if (columnWidths != null && !columnWidths.isEmpty()) {
                _columnWidths = new HashMap<>(columnWidths.size());
                for (ColumnWidth cw : columnWidths) {
                    ColumnId colId = ColumnId.fromString(cw.columnId);
                    if (!visCols.contains(colId)) {
                        throw new IllegalArgumentException("not a visible column: " + colId);
                    }
                    if (cw.width <= 0) {
                        throw new IllegalArgumentException("column width must be positive");
                    }
                    if (_columnWidths.put(colId, cw.width) != null) {
                        throw new IllegalArgumentException("duplicate column width");
                    }
                }
            }

            // A missing sort config means the view is explicitly unsorted, so getSortSpec never
            // returns null.
            if (sortConfig == null) {
                _sortSpec = BasicBasketViewSortSpec.UNSORTED;
            } else {
                // Unlike the update check, only the requested mode counts: a sort config sent with
                // displayMode omitted is rejected, because null is not Sorted.
                if (displayMode != DisplayMode.Sorted) {
                    throw new IllegalArgumentException("use of 'sortSpec' requires sorted view");
                }
                // Only the settings that were sent are passed to the builder; the rest keep the
                // builder's own defaults.
                BasicBasketViewSortSpec.Builder bldr = new BasicBasketViewSortSpec.Builder();

                if (sortConfig.groups != null) {
                    bldr.setSortGroups(Immutable.map(sortConfig.groups, WSSortGroup::convert));
                }
                if (sortConfig.collatorStrength != null) {
                    bldr.setCollatorStrength(sortConfig.collatorStrength);
                }
                if (sortConfig.collatorDecomposition != null) {
                    bldr.setCollatorDecomposition(sortConfig.collatorDecomposition);
                }

                _sortSpec = bldr.createInstance();
            }

            // An omitted mode becomes the Default description type as a flag set.
            _articleDescrMode = (articleDescrMode != null)
                    ? DescrType.validate(new Flags<>(articleDescrMode))
                    : DescrType.Default.flags();

        } catch (ArgumentException ex) {
            throw new IllegalArgumentException(ex.getReason());
        }

        // Captures bskCfg for isColumnVisible and reads the outer fields directly, so it reflects
        // this object at call time rather than a snapshot.
        return new IBasketViewConfig() {

            @Override
            public ViewId getViewId() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setViewName(String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getViewName() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isViewRemovable() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isViewConfigEditable() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setDisplayMode(DisplayMode mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DisplayMode getDisplayMode() {
                // With displayMode omitted the view reports Planning, which also drives the
                // defaults of text items and merge mode below.
                return (displayMode != null)
                        ? displayMode
                        : DisplayMode.Planning;
            }

            @Override
            public void setExpandGroups(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getExpandGroups() {
                // Expanding groups defaults to true when the flag was omitted.
                return Util.gEnsureNonNull(expandGroups, true);
            }

            @Override
            public void setExpandPlanningFolders(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getExpandPlanningFolders() {
                return Util.gEnsureNonNull(expandPlanningFolders, true);
            }

            @Override
            public void setExpandBasketFolders(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getExpandBasketFolders() {
                // Expanding basket folders defaults to false when the flag was omitted.
                return Util.gEnsureNonNull(expandBasketFolders, false);
            }

            @Override
            public void setExpandPartialPlannings(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getExpandPartialPlannings() {
                return Util.gEnsureNonNull(expandPartialPlannings, false);
            }

            @Override
            public void setExpandAggregates(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getExpandAggregates() {
                return Util.gEnsureNonNull(expandAggregates, false);
            }

            @Override
            public void setTextItemsVisible(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getTextItemsVisible() {
                // The default follows the display mode: with the flag omitted, a Planning view (or
                // one with no mode) shows text items, while a Sorted view hides them.
                return Util.gEnsureNonNull(textItemsVisible, getDisplayMode() == DisplayMode.Planning);
            }

            public void setNonOfferArticlesVisible(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getNonOfferArticlesVisible() {
                return Util.gEnsureNonNull(nonOfferArticlesVisible, true);
            }

            public void setNonOrderArticlesVisible(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getNonOrderArticlesVisible() {
                return Util.gEnsureNonNull(nonOrderArticlesVisible, true);
            }

            @Override
            public void setMergeMode(MergeMode mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MergeMode getMergeMode() {
                // The merge mode only takes effect in a Sorted view; for example, mergeMode sent
                // with a Planning view still reports None.
                return (getDisplayMode() == DisplayMode.Sorted && mergeMode != null)
                        ? mergeMode
                        : MergeMode.None;
            }

            @Override
            public void setColumnVisible(ColumnId colId, boolean visible) {
                throw new UnsupportedOperationException();
            }

            // A column unknown to bskCfg is an argument error rather than simply not visible.
            public boolean isColumnVisible(ColumnId colId) throws ArgumentException {
                // pre-condition: ensure that colId is valid column id!
                if (!bskCfg.getColumnIds().contains(colId)) {
                    throw new ArgumentException("colId", "invalid column ID");
                }
                return _visibleColumns.contains(colId);
            }

            @Override
            public List<ColumnId> getVisibleColumns() {
                // Hands out a copy, so callers cannot change the list the view reads.
                return Immutable.copy(_visibleColumns);
            }

            @Override
            public void moveColumnBefore(ColumnId colId, ColumnId targetColId) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setAutoColumnWidth(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isAutoColumnWidth() {
                return Util.gEnsureNonNull(autoColumnWidth, true);
            }

            @Override
            public void setColumnWidth(ColumnId colId, int width) {
                throw new UnsupportedOperationException();
            }

            // Returns -1 when no fixed width applies. Because autoColumnWidth defaults to true,
            // sent widths only show up here when autoColumnWidth is explicitly false and the
            // column has an entry; a visible column without an entry also gives -1.
            public int getColumnWidth(ColumnId colId) throws ArgumentException {
                if (!_visibleColumns.contains(colId)) {
                    throw new ArgumentException("colId", "not a visible columns");
                }
                if (isAutoColumnWidth() || _columnWidths == null) {
                    return -1;
                }
                Integer i = _columnWidths.get(colId);
                return (i != null) ? i : -1;
            }

            @Override
            public Map<ColumnId, Integer> getColumnWidths() {
                // Follows the same rule as getColumnWidth: automatic width or no sent widths gives
                // an empty map.
                return (isAutoColumnWidth() || _columnWidths == null)
                        ? Collections.emptyMap()
                        : _columnWidths;
            }

            @Override
            public IBasketViewSortSpec getSortSpec() {
                // Never null here, because asBasketViewConfig sets _sortSpec on every path that
                // returns.
                return _sortSpec;
            }

            public void addChangeListener(IBasketViewConfigChangeListener l) {
                throw new UnsupportedOperationException();
            }

            public void removeChangeListener(IBasketViewConfigChangeListener l) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setHiddenDiscounts(boolean flag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean getHiddenDiscounts() {
                // Discounts are shown by default when the flag was omitted.
                return Util.gEnsureNonNull(hiddenDiscounts, false);
            }

            @Override
            public void setSetArticleMode(SetArticleMode mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public SetArticleMode getSetArticleMode() {
                // Set articles are expanded by default when the mode was omitted.
                return (setArticleMode != null)
                        ? setArticleMode
                        : SetArticleMode.Expand;
            }

            public void setAddToExistingProjects(boolean flag) {
                throw new UnsupportedOperationException();
            }

            // Has no backing field, so it throws like the setters do.
            public boolean getAddToExistingProjects() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setArticleDescriptionMode(Flags<DescrType> mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Flags<DescrType> getArticleDescriptionMode() {
                // Always set by asBasketViewConfig, either from the sent list or as the Default
                // flags.
                return _articleDescrMode;
            }
        };
    }

    // One XML element pairing a column ID string with its width; both attributes are required on
    // input.
    @XmlType(name = "ColumnWidth")
    final public static class ColumnWidth {

        @XmlAttribute(required = true)
        public String columnId;

        @XmlAttribute(required = true)
        public int width;

        /**
         * Creates an empty (uninitialized) instance.
         */
        public ColumnWidth() {
        }

        /**
         * Unboxes the Integer value, so a null width in the source map would throw here.
         */
        ColumnWidth(Map.Entry<ColumnId, Integer> entry) {
            columnId = entry.getKey().toString();
            width = entry.getValue();
        }
    }
}
