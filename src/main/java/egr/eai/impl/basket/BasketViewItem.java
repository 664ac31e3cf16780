/*
 * Models one node of a basket view tree: each item keeps its id, its owning view, a father link,
 * an ordered child list, a position number and an optional app-data XML subtree. initialize
 * registers the item with the view and places it through setPosition, and dispose undoes that,
 * handing the item's children to its father or, when there is no father, disposing them. Every
 * structural change asks the view's notifier to renumber, or in a sorted view to re-sort and
 * renumber, the affected father's children. Properties whose scope starts with "BasketViewItem:"
 * are stored as "property" elements under the item's app data, and a BasketRefViewItem passes
 * other scopes to its referenced basket item.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.GetFieldFlag;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IDefaultCurrency;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.PositionNumber;
import egr.eai.basket.VItemId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.product.IPropEditObject;
import egr.eai.product.PropId;
import egr.eai.product.PropertyException;
import egr.eai.product.PropertyStoreException;
import egr.eai.types.PMLText;
import egr.eai.util.xml.DOM;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.unicode.UCD;
import egr.generic.Flags;
import egr.generic.GDiff;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

/**
 * Subclasses supply the item type, label, object types and save, while the base answers empty or
 * neutral values for the basket-item queries.
 */
abstract class BasketViewItem implements IBasketViewItem, IPropEditObject, IDefaultCurrency {
    /**
     * Set in the finally block of dispose, so an item counts as disposed even when cleanup steps
     * failed, and checkDisposed then rejects further changes.
     */
    private boolean m_disposed;
    private final VItemId m_itemId;
    private final BasketView m_view;
    /**
     * Null for an item that has no father, such as the root or an item created without an insert
     * position; hasPositionNumber depends on this.
     */
    private BasketViewItem m_father;
    /**
     * The list order is the display order, and it decides the numbers updateChildPositionNumbers
     * assigns.
     */
    private final ArrayList<BasketViewItem> m_children = new ArrayList<BasketViewItem>(0);
    /**
     * Either read by readAppData or found or created through getAppData, and written unchanged by
     * saveAppData.
     */
    private Element m_appDataRoot;
    /**
     * Stays NONE until a renumbering pass or readPosNr sets it, and savePosition writes nothing
     * for NONE.
     */
    private PositionNumber m_posNr = PositionNumber.NONE;

    /**
     * Gives the item a newly created id.
     */
    protected BasketViewItem(BasketView view) {
        assert view != null;
        m_itemId = VItemId.createNew();
        m_view = view;
    }

    /**
     * Takes an existing id instead of creating one.
     */
    protected BasketViewItem(VItemId itemId, BasketView view) {
        assert itemId != null;
        assert view != null;
        m_itemId = itemId;
        m_view = view;
    }

    public final VItemId getItemId() {
        return m_itemId;
    }

    @Override
    public final BasketViewItem getFather() {
        return m_father;
    }

    /**
     * In compact merge mode, children whose shouldBeHidden returns true are left out; otherwise a
     * copy of the whole child list is returned.
     */
    public final List<BasketViewItem> getChildren() {
        if (!m_view.getMergeMode().isCompact()) {
            // include all items
            return Immutable.<BasketViewItem>copy(m_children);
        }
        // The array is sized for the case where no child is hidden, and wrap exposes only the
        // first count entries.
        BasketViewItem[] children = new BasketViewItem[m_children.size()];
        int count = 0;
        for (BasketViewItem child: m_children) {
            if (!child.shouldBeHidden()) {
                children[count++] = child;
            }
        }
        return Immutable.wrap(children, count);
    }

    /**
     * The complement of getChildren: in compact mode it returns exactly the children that
     * getChildren leaves out.
     */
    public final List<BasketViewItem> getHiddenChildren() {
        if (!m_view.getMergeMode().isCompact()) {
            // all items are included, so there are no hidden children
            return Immutable.emptyList();
        }
        int max = m_children.size();
        // Returns early so that a childless item allocates no array.
        if (max == 0) {
            return Immutable.emptyList();
        }
        BasketViewItem[] children = new BasketViewItem[max];
        int count = 0;
        for (BasketViewItem child: m_children) {
            if (child.shouldBeHidden()) {
                children[count++] = child;
            }
        }
        return Immutable.wrap(children, count);
    }

    /**
     * With this default, compact mode hides nothing unless a subclass overrides it.
     */
    public boolean shouldBeHidden() {
        return false;
    }

    @Override
    public abstract ItemType getItemType() throws InconsistentStateException;

    public final PositionNumber getPositionNumber() {
        return m_posNr;
    }

    public abstract PMLText getLabel(LanguageList displayLanguages) throws InconsistentStateException;

    /**
     * The view looks up the node for app under the current app-data root and, when create is true,
     * may create both. It returns the root together with that node, or null.
     */
    public final Element getAppData(String app, boolean create) {
        Pair<Element, Element> pair = m_view.getAppDataNode(m_appDataRoot, app, create);
        if (pair == null) {
            return null;
        }
        // Keeps the returned root so that a root created by this call stays with the item and is
        // saved later.
        m_appDataRoot = pair.getFirst();
        return pair.getSecond();
    }

    public void setField(ColumnId columnId, String value, boolean localOnly) throws ArgumentException, ReadOnlyException,
            OperationNotSupportedException, InconsistentStateException
    {
        throw new OperationNotSupportedException(getClass(), "setField");
    }

    /*
     * IBasketColumn
     */

    @Override
    public String getField(ColumnId columnId, Flags<GetFieldFlag> flags) throws ArgumentException, InconsistentStateException {
        // derived classes may override this method, but implementations
        // should call super.getField() for ColumnIds they don't
        // handle by themselves
        if (columnId.equals(IBasketColumn.CID_POSITION)) {
            // Only the position column is answered here, as the text of the position number; every
            // other column gives "", so overrides can fall back to this method for the columns
            // they don't handle.
            return m_posNr.toString();
        }
        return "";
    }
 
    @Override
    public Collection<BItemId> getBasketItemIds() {
        // Default for items that stand for no basket item.
        return Immutable.emptyList();
    }

    @Override
    public IBasketItem getBasketItem() throws InconsistentStateException {
        return null;
    }

    /**
     * Default: a plain view item is no part of a set article, so getSetArticleId gives
     * VItemId.NULL.
     */
    public boolean isSetArticlePart() throws InconsistentStateException {
        return false;
    }

    public VItemId getSetArticleId() throws InconsistentStateException {
        return VItemId.NULL;
    }

    @Override
    public final BasketView getBasketView()
    { return m_view; }

    public abstract List<String> getObjectTypes();

    /*
     * IPropEditObject
     */

    @Override
    public final String fetchValue(final String scope, final String propKey) throws ArgumentException {
        // Both arguments must be non-null and non-empty. A BasketRefViewItem may hand the request
        // to its basket item; otherwise only "BasketViewItem:" scopes are answered, from the app
        // data.
        if (scope == null)
            throw new NullArgumentException("scope");
        if (propKey == null)
            throw new NullArgumentException("propKey");
        if (scope.isEmpty())
            throw new IllegalArgumentException("scope: must not be empty");
        if (propKey.isEmpty())
            throw new IllegalArgumentException("propKey: must not be empty");

        // Distribute the query to the correct propEditObjectDelegate.
        IPropEditObject propEditObject = getPropEditObjectDelegate(scope);
        if (propEditObject != null) {
            return propEditObject.fetchValue(scope, propKey);
        }

        // Process property requests for the 'BasketViewItem' scope.
        if (!scope.startsWith("BasketViewItem:")) {
            // no match
            throw new ArgumentException("scope", "wrong scope: %s", scope);
        }

        // The app name is the scope after the prefix, e.g. "BasketViewItem:myApp" reads the app
        // node "myApp". create is false, so a read never adds nodes.
        Element appDataRoot = getAppData(scope.substring("BasketViewItem:".length()), /*create*/ false);
        if (appDataRoot == null)
            return null;

        // Looks for a child element named "property" whose "key" attribute equals propKey. A
        // missing app node or property element gives null rather than an exception.
        Element propertyNode = DOM.getChildElement(appDataRoot, "property", "key", propKey);
        if (propertyNode == null)
            return null;

        // The result is the property element's "value" attribute, passed through
        // Strings.gEnsureNonNull.
        return Strings.gEnsureNonNull(DOM.getAttribute(propertyNode, "value"));
    }

    @Override
    public final void storeValue(final String scope, final String propKey, final String value, boolean remove)
        throws ArgumentException, PropertyException
    {
        // Unlike fetchValue, storing first rejects a disposed item or view.
        checkDisposed();

        if (scope == null)
            throw new NullArgumentException("scope");
        if (propKey == null)
            throw new NullArgumentException("propKey");
        if (scope.isEmpty())
            throw new IllegalArgumentException("scope: must not be empty");
        if (propKey.isEmpty())
            throw new IllegalArgumentException("propKey: must not be empty");

        // Distribute the query to the correct propEditObjectDelegate.
        IPropEditObject propEditObject = getPropEditObjectDelegate(scope);
        if (propEditObject != null) {
            propEditObject.storeValue(scope, propKey, value, remove);
            return;
        }

        // Process property requests for the 'BasketViewItem' scope.
        if (!scope.startsWith("BasketViewItem:")) {
            // no match
            throw new ArgumentException("scope: wrong scope: %s", scope);
        }

        // When storing, the app node and the property element are created on demand. When
        // removing, nothing is created, and a missing node or element ends the call without error.
        boolean modifyRequested = !remove;
        Element appDataRoot = getAppData(scope.substring("BasketViewItem:".length()), /*create*/ modifyRequested);
        if (appDataRoot == null && !modifyRequested) {
            return;
        }

        Element propertyNode = DOM.getChildElement(appDataRoot, "property", "key", propKey, /*create*/ modifyRequested);
        if (propertyNode == null) {
            if (!modifyRequested)
                return;
        }

        // Removal deletes the whole property element; storing overwrites its "value" attribute.
        boolean success;
        if (remove)
            success = DOM.removeChild(appDataRoot, propertyNode);
        else
            success = DOM.setAttribute(propertyNode, "value", value);
        // A failed DOM change is reported as a PropertyStoreException for the PropId (scope,
        // propKey).
        if (!success) {
            PropId propId = new PropId(scope, propKey);
            throw new PropertyStoreException(propId, "failed to store in app data");
        }
    }

    /*
     * IDefaultCurrency
     */

    @Override
    public final Currency getPrimaryCurrency() {
        // The currencies come from the basket when it implements IDefaultCurrency and are null
        // otherwise. getBasket throws if the view is disposed.
        if (getBasket() instanceof IDefaultCurrency basket) {
            return basket.getPrimaryCurrency();
        }
        return null;
    }

    @Override
    public final Currency getSecondaryCurrency() {
        if (getBasket() instanceof IDefaultCurrency basket) {
            return basket.getSecondaryCurrency();
        }
        return null;
    }

    /*
     * non-interface
     */

    final void initialize(ViewInsertPosition pos) throws InconsistentStateException {
        // The item is registered with the view before it is positioned, because setPosition checks
        // the view's item map for this item. pos may be null, and the item then stays without a
        // father.
        m_view._addBasketViewItem(this);

        try {
            if (pos != null) {
                this.setPosition(pos);
            }
            initializeHook();
        }
        catch (InconsistentStateException | RuntimeException | AssertionError e) {
            // Disposing on failure removes the item from the view again, so a half-built item
            // doesn't remain registered; the original error is rethrown.
            dispose();
            throw e;
        }
    }

    /**
     * A second call does nothing. Children are first handed to the father or disposed, then this
     * item is taken from its father's list, and finally it is removed from the view. Errors in
     * each step are logged at debug level and the later steps still run.
     */
    void dispose() {
        if (m_disposed)
            return;

        try {
            BasketViewItem father = m_father;
            if (!m_children.isEmpty()) {
                try {
                    if (father != null) {
                        // The children take this item's place in the father's list, in their own
                        // order, before this item itself is removed below.
                        father._adoptGrandChildren(this);
                    }
                    else {
                        // note: if the root basket view item is disposed, the child items are disposed, too.
                        BasketViewItem last = null;
                        // The size is read again on each pass: a disposed child that has children
                        // of its own hands them to this item first, so they are disposed in later
                        // passes. Working from the end avoids shifting the list.
                        for (int n; (n = m_children.size()) != 0;) {
                            final BasketViewItem child = m_children.get(n-1);
                            // A child's dispose removes it from this list, so meeting the same
                            // last child twice means that removal failed. The AssertionError ends
                            // the loop and is logged below.
                            if (child == last) {  // avoid endless loops
                                throw new AssertionError();
                            }
                            last = child;
                            child.dispose();
                        }
                    }
                }
                catch (RuntimeException | AssertionError e) {
                    // log the error and continue removing 'this' from the basket view
                    log().debug(e);
                }
                // Whatever is still listed after an error is dropped without being disposed, so
                // this item keeps no child references.
                if (!m_children.isEmpty()) {
                    log().debug("child list not empty after dispose of children");
                    m_children.clear();  // prevent further error messages
                }
            }

            if (father != null) {
                try {
                    father._removeChild(this);
                }
                catch (InconsistentStateException | RuntimeException | AssertionError e) {
                    log().debug(e);
                }

                // Cleared even if _removeChild failed, so this item no longer points at the father
                // whose children are renumbered next.
                m_father = null;

                // Update position numbers of the remaining children of the father.
                m_view.getNotifier().triggerChildPositionNumberUpdate(father.getItemId());
            }

            try {
                // This runs whether or not the earlier steps succeeded, so the view's item map
                // doesn't keep a disposed item.
                m_view._removeBasketViewItem(this);
            }
            catch (InconsistentStateException | RuntimeException | AssertionError e) {
                log().debug(e);
            }
        }
        finally {
            m_disposed = true;
        }
    }

    final boolean isDisposed()
    { return m_disposed; }

    /**
     * An item also counts as unusable once its view has been disposed.
     */
    final void checkDisposed() {
        if (m_disposed)
            throw new ObjectDisposedException(this);
        m_view.checkDisposed();
    }

    /**
     * All arguments and the view's item map are checked before the hierarchy changes. Then the
     * child lists are updated, the father link is set, and the notifier is asked to send events
     * and renumber.
     */
    void setPosition(final ViewInsertPosition pos) throws IllegalArgumentException, InconsistentStateException {
        checkDisposed();

        final BasketViewItem newFather = pos.father;
        final BasketViewItem before = pos.before;
        final BasketView basketView = m_view;
        // An explicit "before" is only meaningful in unsorted views, since a sorted view re-sorts
        // the children afterwards.
        assert before == null || !basketView.isSortedView();

        if (newFather.getBasketView() != basketView)
            throw new IllegalArgumentException("father: different view");
        if (before != null) {
            if (before.getFather() != newFather)
                throw new IllegalArgumentException("before: not a child of 'father'");
            if (this == before)
                throw new IllegalArgumentException("before: can't position this before itself");
        }

        // All three items must be the instances the view has registered under their ids, not just
        // items with the same ids.
        if (basketView._getItem(this.getItemId()) != this)
            throw new InconsistentStateException("this not found in basket item map");
        if (basketView._getItem(newFather.getItemId()) != newFather)
            throw new InconsistentStateException("'father' not found in basket item map");
        if (before != null && basketView._getItem(before.getItemId()) != before)
            throw new InconsistentStateException("'before' not found in basket item map");

        // Walks up from the new father. For example, moving A under its grandchild C visits C, B
        // and then A, which is this item, so the move is rejected before anything has changed.
        for (BasketViewItem parent = newFather; parent != null; parent = parent.getFather()) {
            if (parent == this)
                throw new InconsistentStateException("item can't become child of itself or one of its descendants");
        }

        // We check for self operations before modifying the hierarchy.
        final BasketViewItem oldFather = m_father;
        // First placement: the item simply joins the new father's list.
        if (oldFather == null) {
            newFather._addChild(this, before);
        }
        else if (oldFather == newFather) {
            // same father -> change position
            newFather._moveChild(this, before);
        }
        else {
            // Move child to new position, then remove it from the list of the old father.
            newFather._addChild(this, before);
            // If the old father doesn't list this item, the add to the new father is undone and
            // the hierarchy is as it was before this call.
            try {
                oldFather._removeChild(this);
            }
            catch (InconsistentStateException e) {
                // restore old state
                newFather._removeChild(this);
                throw e;
            }
        }
        // The father link changes only after both child lists were updated without error.
        _setFather(newFather);
        final ViewNotifier notifier = basketView.getNotifier();
        // A first placement sends neither a moved nor a reparented event; the renumbering below
        // still runs.
        if (oldFather != null) {
            if (oldFather == newFather)
                notifier.itemMoved(m_itemId);
            else
                notifier.itemReparented(m_itemId);
        }

        if (oldFather != null && oldFather != newFather) {
            // Update position numbers of the remaining children of the old father.
            notifier.triggerChildPositionNumberUpdate(oldFather.getItemId());
        }

        final VItemId newFatherId = newFather.getItemId();
        // In a sorted view the new father's children are re-sorted before they are renumbered, so
        // a "before" position would not last anyway.
        if (basketView.isSortedView()) {
            notifier.triggerSortChildrenAndPositionNumberUpdate(newFatherId);
        }
        else {
            notifier.triggerChildPositionNumberUpdate(newFatherId);
        }
    }

    abstract void save(BasketViewSaveContext ctx) throws IOException;

    /*
     * package private
     */

    final List<BasketViewItem> _getChildren()
    { return Collections.unmodifiableList(m_children); }

    final boolean hasChildren()
    { return !m_children.isEmpty(); }

    /**
     * Uses the unfiltered child list, so hidden children count as siblings. For children [A, B,
     * C], B gets C and C gets null, because the index after it equals the size.
     */
    final BasketViewItem getNextSibling() throws InconsistentStateException {
        BasketViewItem father = m_father;
        if (father == null)
            return null;

        List<BasketViewItem> children = father._getChildren();

        int index = children.indexOf(this);
        if (index == -1)
            throw new InconsistentStateException("item not found in child list of father");
        if (++index == children.size())
            return null;

        return children.get(index);
    }

    /**
     * Only asks the notifier to sort; the sort itself happens through sortChildren.
     */
    final void triggerSortChildren() {
        ViewNotifier notifier = m_view.getNotifier();
        notifier.triggerSortChildren(m_itemId);
    }

    /**
     * Returns true only when the stored order changed or sorting failed; a sort failure is logged
     * as a warning and leaves the order as it was.
     */
    final boolean sortChildren(Consumer<VItemId> itemIdCollection) {
        assert m_view.isSortedView();

        final int size = m_children.size();
        // With zero or one child no order can change.
        if (size <= 1)
            return false;
        try {
            // The copy is sorted so that the diff below can compare the old order with the new
            // one.
            ArrayList<BasketViewItem> newChildren = new ArrayList<BasketViewItem>(m_children);
            newChildren.sort(m_view.getItemComparator());
            if (newChildren.equals(m_children))
                return false;

            if (itemIdCollection != null) {
                // Compares by identity. For each Delete edit, it reports the ids of the old-list
                // items at offset through offset+length-1, last one first; with [A, B, C] sorted
                // to [B, C, A], an edit deleting A at offset 0 reports A's id.
                new GDiff<BasketViewItem>().diff(m_children, newChildren, (l, r) -> l == r, 0, edit -> {
                    if (edit.operation == GDiff.Operation.Delete) {
                        // Report the ids of the items deleted at this position.
                        for (int i = edit.length - 1; i >= 0; i--) {
                            int index = edit.offset + i;
                            BasketViewItem basketViewItem = m_children.get(index);
                            itemIdCollection.accept(basketViewItem.getItemId());
                        }
                    }
                });
            }

            // The list object is kept and refilled, so a view returned earlier by _getChildren
            // reflects the new order.
            m_children.clear();
            m_children.addAll(newChildren);
            return true;
        }
        catch (ViewItemSortException e) {
            log().warn(e, "failed to sort children");
            return true;
        }
    }

    boolean isFolderItem() throws InconsistentStateException {
        return false;
    }

    boolean isArticleItem() {
        return false;
    }

    /*
     * non-VIRTUAL methods for internal use
     */

    final int getTotalChildCount() {
        // Counts all descendants but not this item; a root with two children, one of which has
        // three children, gives 2 + 3 = 5.
        int count = 0;
        for (BasketViewItem v: m_children) {
            count += 1 + v.getTotalChildCount();
        }
        return count;
    }

    /**
     * Lists this item first and then each subtree in child order; a leaf gets a singleton list
     * without an ArrayList being built.
     */
    final List<VItemId> getAllItemIds() {
        if (m_children.isEmpty()) {
            return Immutable.singletonList(m_itemId);
        }
        return _getAllItemIds(new ArrayList<VItemId>());
    }

    /**
     * Sets the number without reporting it; the two-argument variant reports changes.
     */
    final void setPositionNumber(PositionNumber posNr) {
        assert posNr != null;
        m_posNr = posNr;
    }

    /**
     * Reports the id only when the number actually changes, and returns that fact so the caller
     * knows whether this item's children must be renumbered.
     */
    final boolean setPositionNumber(PositionNumber posNr, Consumer<VItemId> itemIdCollection) {
        assert posNr != null;
        if (m_posNr.equals(posNr))
            return false;

        m_posNr = posNr;
        itemIdCollection.accept(m_itemId);

        // the caller updates the children
        return true;
    }

    /**
     * Numbers only children for which hasPositionNumber is true, counting up from 1 and skipping
     * the others, so children give (m_posNr, 1), (m_posNr, 2) and so on; each child then numbers
     * its own children.
     */
    final void updateChildPositionNumbers() {
        int idx = 0;
        for (BasketViewItem v: m_children) {
            if (v.hasPositionNumber()) {
                v.setPositionNumber(new PositionNumber(m_posNr, ++idx));
                v.updateChildPositionNumbers();  // recurse
            }
        }
    }

    /**
     * Walks down without change until an item matches test or needsUpdate is true. From there it
     * renumbers that item's children and passes down whether each child's number changed, so
     * subtrees whose numbers stay the same are only searched.
     */
    final void updateChildPositionNumbers(Predicate<BasketViewItem> test, boolean needsUpdate, Consumer<VItemId> itemIdCollection) {
        if (!needsUpdate && !test.test(this)) {
            for (BasketViewItem v: m_children) {
                v.updateChildPositionNumbers(test, false, itemIdCollection);
            }
        }
        else {
            int idx = 0;
            for (BasketViewItem v: m_children) {
                if (v.hasPositionNumber()) {
                    boolean posChanged = v.setPositionNumber(new PositionNumber(m_posNr, ++idx), itemIdCollection);
                    v.updateChildPositionNumbers(test, posChanged, itemIdCollection);  // recurse
                }
            }
        }
    }

    /**
     * Overridable: by default an item has a number exactly when it has a father, so the root has
     * none.
     */
    boolean hasPositionNumber()
    { return m_father != null; }

    /**
     * Reads the "value" attribute with PositionNumber's parser and skips the rest of the element,
     * including any content.
     */
    final void readPosNr(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
        // <posNr value="10" />
        m_posNr = XML.<PositionNumber>getAttribute(reader, "value", PositionNumber.parser());
        XML.skipElement(reader);
    }

    final void readAppData(BSKReader reader) throws XMLStreamException {
        m_appDataRoot = reader.readAppData();
    }

    /**
     * By default a basket item reference inside this item is a schema error.
     */
    void readBasketItemReference(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException, InconsistentStateException {
        throw XML.newSchemaException(reader, "<bskItemRef> not allowed here");
    }

    /*
     * protected method for use by derived classes
     */

    protected final ISession getSession()
    { return m_view.getSession(); }

    protected final ILogger log()
    { return m_view.log(); }

    /**
     * Checks the view first, so subclasses get an ObjectDisposedException instead of a basket from
     * a disposed view.
     */
    protected final Basket getBasket() {
        m_view.checkDisposed();
        return m_view.getBasket();
    }

    /**
     * Runs inside initialize after the item is placed; an exception thrown here makes initialize
     * dispose the item.
     */
    protected void initializeHook() throws InconsistentStateException {
        // derived classes may override this method to perform initializations
    }

    /**
     * The name is the region of length max starting at start, and it must match exactly, case
     * included: "PosNr" matches, "PosNrX" or "posnr" do not. Unknown names give null.
     */
    protected String getVarValue(String name, int start, int max) {
        // var names are matched case-sensitive

        if (    (max == 5  &&  name.regionMatches(start, "PosNr", 0, 5))
            ||  (max == 14 &&  name.regionMatches(start, "PositionNumber", 0, 14)) ) {
            // $(PositionNumber)
            return m_posNr.toString();
        }

        return null;
    }

    /** Expand variables of the form '$(name)' in string 's'. */
    protected final String expandVariables(final String s) {
        // Returns null rather than s when s contains no "$(", so callers must handle null. An
        // unterminated "$(" is copied as it stands.
        final int n = s.length();
        int pos = s.indexOf("$(");
        if (pos == -1) {
            return null;
        }

        StringBuilder buffer = new StringBuilder(n + 100);
        buffer.append(s, 0, pos);

        // set when an unknown variable was kept in the result
        boolean needRemoveVars = false;

        for(;;) {
            assert s.charAt(pos) == '$'  &&  s.charAt(pos+1) == '(';
            int nameStart = pos + 2;

            // find name
            int pos2 = nameStart;
            // The name runs up to the next ')'; if none follows, the loop ends and the rest, from
            // "$(" on, is copied literally.
            while (pos2 < n  &&  s.charAt(pos2) != ')') {
                ++pos2;
            }
            if (pos2 == n) {
                break;
            }

            // determine value
            int max = pos2-nameStart;
            String value = getVarValue(s, nameStart, max);
            if (value != null) {
                buffer.append(value);
            }
            else {
                // Unknown variables are copied with their "$(" and ")" for now and stripped
                // afterwards by removeVariables.
                needRemoveVars = true;
                // keep untranslated variable
                buffer.append(s, pos, pos2+1);
            }

            pos = pos2 + 1;

            // The text between this variable and the next "$(" is copied unchanged.
            int next = s.indexOf("$(", pos);
            if (next == -1) {
                break;
            }

            buffer.append(s, pos, next);
            pos = next;
        }

        // Copies the tail after the last variable, or the unterminated remainder when the loop
        // ended early.
        buffer.append(s, pos, n);
        String result = buffer.toString();
        if (needRemoveVars)
            result = removeVariables(result);

        return result;
    }

    /**
     * Every saved item opens with startItemSave and carries its view id, so an item can be rebuilt
     * with the same id.
     */
    protected void saveAttributes(BasketViewSaveContext ctx) throws IOException {
        ctx.startItemSave();
        ctx.attribute("viewId", m_itemId.toString());
    }

    /**
     * Writes the position number, then the app data, then each child's own save, in child order.
     */
    protected void saveChildren(BasketViewSaveContext ctx) throws IOException {
        savePosition(ctx);
        saveAppData(ctx);
        for (BasketViewItem child: m_children) {
            child.save(ctx);
        }
    }

    /*
     * private
     */

    private List<BasketViewItem> _adoptGrandChildren(BasketViewItem child) {
        // Children [A, B, C], where B has [X, Y], become [A, X, Y, B, C]; dispose then removes B,
        // leaving [A, X, Y, C].
        int index = m_children.indexOf(child);
        if (index == -1)
            throw new IllegalArgumentException("child: not found in list of children");
        // The children of 'child' become children of this at the position of 'child'.
        List<BasketViewItem> grandChildren = child._takeChildren(/*newFather*/this);
        m_children.addAll(index, grandChildren);
        return grandChildren;
    }

    private List<BasketViewItem> _takeChildren(BasketViewItem newFather) {
        // The copy is made before the list is cleared, so the returned list keeps the children and
        // the child list is left empty.
        List<BasketViewItem> children = Immutable.copy(m_children);
        m_children.clear();
        for (BasketViewItem child: children) {
            child._setFather(newFather);
        }
        return children;
    }

    private void _setFather(BasketViewItem newFather) {
        m_father = newFather;
    }

    /**
     * The same child may not be listed twice. A "before" that isn't listed here is treated as an
     * inconsistent state, not as a call to append.
     */
    private void _addChild(BasketViewItem child, BasketViewItem before) throws InconsistentStateException {
        if (m_children.indexOf(child) != -1)
            throw new InconsistentStateException("'child' already a child of new parent");
        if (before == null) {
            // append 'child' to list of children
            m_children.add(child);
        }
        else {
            // put 'child' before 'before'
            int index = m_children.indexOf(before);
            if (index == -1)
                throw new InconsistentStateException("'before' not found in list of children");
            m_children.add(index, child);
        }
    }

    /**
     * Only the first matching entry is removed; a missing child is an inconsistent state.
     */
    private void _removeChild(BasketViewItem child) throws InconsistentStateException {
        boolean removed = m_children.remove(child);
        if (!removed)
            throw new InconsistentStateException("'child' not found in list of children");
    }

    /**
     * Children [A, B, C, D]: moving A before C removes index 0, shifts beforeIdx from 2 to 1 and
     * gives [B, A, C, D]; moving D before B needs no shift and gives [A, D, B, C].
     */
    private void _moveChild(BasketViewItem child, BasketViewItem before) throws InconsistentStateException {
        assert !m_view.isSortedView();
        int index = m_children.indexOf(child);
        if (index == -1)
            throw new InconsistentStateException("'child' not found in list of children");

        if (before == null) {
            // append 'child' to list of children
            m_children.remove(index);
            m_children.add(child);
        }
        else {
            // put 'child' before 'before'
            int beforeIdx = m_children.indexOf(before);
            if (beforeIdx == -1)
                throw new InconsistentStateException("'before' not found in list of children");
            if (beforeIdx == index)
                throw new InconsistentStateException("child cannot be moved before itself");
            m_children.remove(index);
            // careful here: the 'before' index has changed because the child was removed
            if (beforeIdx > index)
                --beforeIdx;
            m_children.add(beforeIdx, child);
        }
    }

    /**
     * Fills one shared list in preorder, so recursion allocates no list per level.
     */
    private List<VItemId> _getAllItemIds(ArrayList<VItemId> allItemIds) {
        allItemIds.add(m_itemId);
        for (BasketViewItem v: m_children) {
            v._getAllItemIds(allItemIds);
        }
        return allItemIds;
    }

    /**
     * Removes each "$(...)" together with the spaces on one side of it, normally the spaces after
     * it. A line that contained a variable and is left blank is dropped. For example "a $(X) b"
     * becomes "a b".
     */
    private String removeVariables(final String s) {
        // remove unresolved variables together with adjacent spaces,
        // and drop lines that become empty by that

        // split into lines
        ArrayList<String> lines = new ArrayList<String>();
        int pos = 0;
        final int n = s.length();
        for(;;) {
            int pos2 = s.indexOf('\n', pos);
            if (pos2 == -1) {
                pos2 = n;
            }
            lines.add(s.substring(pos, pos2));
            // A newline at the very end of s starts no extra line, so joining drops one trailing
            // newline: "x\n" gives just "x".
            if (++pos2 >= n)
                break;
            pos = pos2;
        }

        for (ListIterator<String> listIter = lines.listIterator(); listIter.hasNext();) {

            String line = listIter.next();

            boolean deleteLine = false;
            int offset = 0;
            int max = line.length();
            int end;
            while  (   offset < max
                   &&  (offset = line.indexOf("$(", offset)) != -1
                   &&  (end = line.indexOf(')', offset + 2)) != -1) {
                // end now points just after ')'. The scan continues from the removal point and
                // stops at a "$(" that has no closing ')'.
                ++end;
                deleteLine = true;
                int nSpcBefore = 0;
                int nSpcAfter = 0;
                char ctmp;
                // Both normal and non-breaking spaces count here.
                while (offset > 0  &&  ((ctmp = line.charAt(offset - 1)) == ' ' || ctmp == '\u00A0')) {
                    ++nSpcBefore;
                    --offset;
                }
                while (end < max  &&  ((ctmp = line.charAt(end)) == ' ' || ctmp == '\u00A0')) {
                    ++nSpcAfter;
                    ++end;
                }
                // remove either the spaces after or the spaces before the variable
                if (nSpcBefore >= nSpcAfter)
                    offset += nSpcBefore;
                else
                    end -= nSpcAfter;
                // When nSpcBefore is at least nSpcAfter, offset is restored and only the spaces
                // after the variable go; otherwise end is restored and only the spaces before it
                // go.
                line = line.substring(0, offset) + line.substring(end, max);
                max = line.length();
            }

            // Trailing whitespace is measured only to decide deletion; a kept line is stored with
            // its trailing whitespace.
            while (max > 0  &&  UCD.isWhiteSpace(line.charAt(max - 1))) {
                --max;
            }
            // A line without variables is kept even if it is empty.
            if (max == 0  &&  deleteLine) {
                listIter.remove();
            }
            else {
                listIter.set(line);
            }
        }

        // join
        StringBuilder fullBuf = null;
        for (String line: lines) {
            if (fullBuf == null)
                fullBuf = new StringBuilder();
            else
                fullBuf.append('\n');
            fullBuf.append(line);
        }
        // If every line was dropped, the result is "".
        return fullBuf != null  ?  fullBuf.toString() : "";
    }

    /**
     * The root and any item whose number is still NONE write no posNr element.
     */
    private void savePosition(BasketViewSaveContext ctx) throws IOException {
        if (m_father == null) {
            return;
        }

        if (!m_posNr.equals(PositionNumber.NONE)) {
            ctx.startElement("posNr", ElementFormat.SingleLine);
            ctx.attribute("value", m_posNr.toString());
            ctx.endElement();
        }
    }

    /**
     * The app-data root is written whole, just as it was read or built.
     */
    private void saveAppData(BasketViewSaveContext ctx) throws IOException {
        if (m_appDataRoot != null) {
            ctx.write(m_appDataRoot);
        }
    }

    /**
     * Returns null for "BasketViewItem:" scopes, which the caller handles itself, and for items
     * other than BasketRefViewItem, whose other scopes the caller then rejects as a wrong scope.
     */
    private IPropEditObject getPropEditObjectDelegate(String scope) {
        // Process property requests for a scope other than 'BasketViewItem'.
        if (scope.startsWith("BasketViewItem:")) {
            // Process property requests for the 'BasketViewItem' scope.
            return null;
        }

        IPropEditObject propEditObject;
        // A referenced basket item that isn't an IPropEditObject causes a ClassCastException,
        // which is logged so that null is returned and the caller reports a wrong scope.
        if (this instanceof BasketRefViewItem bsktRefViewItem) {
            try {
                // Delegate property requests for other scopes to the referenced
                // basket item if it is an IPropEditObject.
                propEditObject = (IPropEditObject)bsktRefViewItem.getBasketItem();
            }
            catch (InconsistentStateException | ClassCastException e) {
                log().debug(e);
                return null;
            }
        }
        else {
            return null;
        }
        return propEditObject;
    }
}
