/*
 * Shared groundwork for basket operations that move items into set articles. A subclass fills
 * remainingItems; the process steps then remove the items they handle and record each one, with
 * its target ancestor set article, in setArticleMap, newPartMap or addMainArtMap. The asserts fix
 * the order: processSetArticleItems, then processSetArticleParts, then processNonSubArticles and
 * processSubArticles. Questions to the user and message texts come from the abstract hooks.
 * reportProblems shows whatever is left in remainingItems.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OperationMode;
import egr.eai.fw.IMessageBox;
import egr.eai.util.MessageBox;
import egr.generic.Flags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class SetArticleOperation<ResultType> extends BasketOperation<ResultType> {

    /**
     * Top folder id of the basket, read once at construction.
     */
    protected final BItemId topFolderId;

    /**
     * Items that no step has handled yet; each step removes the items it takes over.
     */
    protected final HashMap<BItemId, BasketItem> remainingItems = new HashMap<>();

    /**
     * Item id to the id of the ancestor set article it will be added to. Sub-articles of an added
     * main article are included under the same ancestor.
     */
    protected final HashMap<BItemId, BItemId> newPartMap = new HashMap<>();

    /**
     * Set article item id to its ancestor set article id, which may be NULL; the map is cleared
     * when set articles are not broken up.
     */
    protected final HashMap<BItemId, BItemId> setArticleMap = new HashMap<>();

    /**
     * Set once a set article part that is not a new part has an ancestor set article different
     * from its own set article.
     */
    protected boolean haveOtherSetArtPart;

    /**
     * Main article id of a remaining sub-article to the ancestor set article of that main article.
     */
    protected final HashMap<BItemId, BItemId> addMainArtMap = new HashMap<>();

    /**
     * Null means the user is asked in processSetArticleItems; otherwise the value is preset from
     * the mode flags.
     */
    protected Boolean breakUpSetArt;

    /**
     * Null means the user is asked in processSubArticles; otherwise the value is preset from the
     * mode flags.
     */
    protected Boolean addMissingMainArt;

    SetArticleOperation(BasketOperationInterface opIF, Flags<OperationMode> opMode) {
        super(opIF, opMode);

        topFolderId = basket.getTopFolderId();
        // A decision is fixed here only when the matching Ask flag is off; with the Ask flag on,
        // the field stays null and the user is asked later.
        if (!this.opMode.test(OperationMode.AskMainArticles)) {
            addMissingMainArt = this.opMode.test(OperationMode.MainArticles);
        }
        if (!this.opMode.test(OperationMode.AskBreakUpSetArticles)) {
            breakUpSetArt = this.opMode.test(OperationMode.BreakUpSetArticles);
        }
    }

    // Moves the set article items from the remaining items into the set
    // article map together with their ancestor set article, and decides
    // (asking the user if needed) whether set articles are broken up.
    //
    protected final boolean processSetArticleItems() throws InconsistentStateException {
        boolean hasSetArtAncestors = false;
        // Removing through the iterator of the values view also drops the entry from
        // remainingItems.
        for (final Iterator<BasketItem> it = remainingItems.values().iterator(); it.hasNext();) {
            final BasketItem item = it.next();
            if (item instanceof SetArticleItem) {
                it.remove();
                final BItemId ancestorId = getAncestorSetArticleId(item);
                setArticleMap.put(item.getItemId(), ancestorId);
                hasSetArtAncestors |= !ancestorId.isNull();
            }
        }
        // The user is asked only when at least one set article has an ancestor set article;
        // otherwise breaking up is chosen, since there is nothing to move.
        if (breakUpSetArt == null) {
            if (!hasSetArtAncestors) {
                breakUpSetArt = true;
            } else {
                final IMessageBox.Button button = askBreakUpSetArticle();
                if (button == IMessageBox.Button.Cancel) {
                    return false;
                }
                breakUpSetArt = (button == IMessageBox.Button.Yes);
            }
        }
        if (!breakUpSetArt) {
            setArticleMap.clear();
        } else {
            // Example: set article S with ancestor A and parts P1 and P2 gives S to A, P1 to A and
            // P2 to A in newPartMap, plus any sub-articles of these that are main articles.
            for (final Map.Entry<BItemId, BItemId> entry : setArticleMap.entrySet()) {
                final BItemId setArtAncestorId = entry.getValue();
                if (!setArtAncestorId.isNull()) {
                    final BItemId setArtPartId = entry.getKey();
                    final SetArticleItem setArtPart = basket._getItem(SetArticleItem.class, setArtPartId);
                    addNewPart(setArtPartId, setArtAncestorId);
                    for (final BItemId subSetArtId : setArtPart.getSetArticlePartIds()) {
                        addNewPart(subSetArtId, setArtAncestorId);
                    }
                }
            }
        }
        return true;
    }

    // Removes the set article parts from the remaining items and
    // determines whether any of them gets another set article ancestor.
    //
    protected final void processSetArticleParts() throws InconsistentStateException {
        for (final Iterator<BasketItem> it = remainingItems.values().iterator(); it.hasNext();) {
            final BasketItem item = it.next();
            assert item != null;
            assert !(item instanceof SetArticleItem);
            if (item.isSetArticlePart()) {
                it.remove();
                // The ancestor check runs only until the flag is set, and skips parts already
                // placed through newPartMap.
                if (!haveOtherSetArtPart && !newPartMap.containsKey(item.getItemId())) {
                    haveOtherSetArtPart = !item.getSetArticleId().equals(getAncestorSetArticleId(item));
                }
            }
        }
    }

    // Detect any existing or new set articles that will contain the
    // non-sub-articles from the set.
    //
    protected final void processNonSubArticles() throws InconsistentStateException {
        // Iterates over a copy because addNewPart removes entries from remainingItems while the
        // loop runs.
        for (final BasketItem item : new ArrayList<>(remainingItems.values())) {
            assert item != null;
            assert !(item instanceof SetArticleItem);
            assert !item.isSetArticlePart();
            // Sub-articles are left for processSubArticles, which handles them through their main
            // article.
            if (!(item instanceof BasketSubArticleItem)) {
                final BItemId ancestorId = getAncestorSetArticleId(item);
                if (!ancestorId.isNull()) {
                    addNewPart(item, ancestorId);
                }
            }
        }
    }

    // Collects the main articles of the remaining sub-articles with their
    // ancestor set article, and decides (asking the user if needed)
    // whether missing main articles are added.
    //
    protected final boolean processSubArticles() throws InconsistentStateException {
        boolean hasSetArtAncestors = false;
        for (final BasketItem item : remainingItems.values()) {
            if (item instanceof BasketSubArticleItem) {
                final BasketSubArticleItem subArt = (BasketSubArticleItem) item;
                final BItemId mainArtId = subArt.getMainArticleItemId();
                // Each main article is recorded once, and only when it is not already a new part.
                if (!newPartMap.containsKey(mainArtId) && !addMainArtMap.containsKey(mainArtId)) {
                    final BasketItem mainArt = subArt.getMainArticleItem();
                    final BItemId ancestorId = getAncestorSetArticleId(mainArt);
                    addMainArtMap.put(mainArtId, ancestorId);
                    hasSetArtAncestors |= !ancestorId.isNull();
                }
            }
        }
        if (addMissingMainArt == null) {
            if (!hasSetArtAncestors) {
                addMissingMainArt = true;
            } else {
                final IMessageBox.Button button = askMissingMainArticle();
                if (button == IMessageBox.Button.Cancel) {
                    return false;
                }
                addMissingMainArt = (button == IMessageBox.Button.Yes);
            }
        }
        // Adding a main article through addNewPart also takes its sub-articles out of
        // remainingItems, so only sub-articles whose main article is not added stay behind.
        if (addMissingMainArt) {
            for (final Map.Entry<BItemId, BItemId> entry : addMainArtMap.entrySet()) {
                final BItemId setArtAncestorId = entry.getValue();
                if (!setArtAncestorId.isNull()) {
                    final BItemId newParentId = entry.getKey();
                    addNewPart(newParentId, setArtAncestorId);
                }
            }
        }
        return true;
    }

    /**
     * Returns true without a dialog when ShowInfoDialogs is off or there is nothing to report.
     * Otherwise it joins up to four messages with blank lines and returns true only if the user
     * presses Ok.
     */
    protected final boolean reportProblems() throws InconsistentStateException {
        if (!opMode.test(OperationMode.ShowInfoDialogs)) {
            return true;
        }
        boolean hasNonSubArticles = false;
        boolean hasSubArticles = false;
        for (final BasketItem item : remainingItems.values()) {
            if (!(item instanceof BasketSubArticleItem)) {
                hasNonSubArticles = true;
            } else {
                hasSubArticles = true;
            }
        }
        final StringBuilder builder = new StringBuilder();
        // A NULL value here means a set article was to be broken up but has no ancestor set
        // article.
        if (setArticleMap.values().contains(BItemId.NULL)) {
            builder.append(getNoSetArticleAncestorForSetArticleItemMessage());
        }
        if (haveOtherSetArtPart) {
            if (builder.length() != 0) {
                builder.append("\n\n"); // #$
            }
            builder.append(getOtherSetArticlePartMessage());
        }
        if (hasNonSubArticles) {
            if (builder.length() != 0) {
                builder.append("\n\n"); // #$
            }
            builder.append(getNoSetArticleAncestorMessage());
        }
        if (addMissingMainArt && hasSubArticles) {
            if (builder.length() != 0) {
                builder.append("\n\n"); // #$
            }
            builder.append(getMissingMainArticleMessage());
        }
        if (builder.length() == 0) {
            return true;
        }
        final IMessageBox.Button button = MessageBox.information( //
                log(),
                "", // #$NON-NLS$
                builder.toString(), // #$NON-NLS$
                IMessageBox.Button.Ok, IMessageBox.Button.Cancel, IMessageBox.Button.NoButton, 0, 1);
        return (button == IMessageBox.Button.Ok);
    }

    /**
     * Drops the sub-article entries from newPartMap so that only the non-sub-article items remain
     * as keys; the keySet iterator removes through to the map.
     */
    protected final void removeSubArticleItems() throws InconsistentStateException {
        for (final Iterator<BItemId> it = newPartMap.keySet().iterator(); it.hasNext();) {
            final BasketItem item = basket._getItem(BasketItem.class, it.next());
            if (item instanceof BasketSubArticleItem) {
                it.remove();
            }
        }
    }

    protected abstract IMessageBox.Button askBreakUpSetArticle();

    protected abstract IMessageBox.Button askMissingMainArticle();

    protected abstract String getNoSetArticleAncestorForSetArticleItemMessage();

    protected abstract String getOtherSetArticlePartMessage();

    protected abstract String getNoSetArticleAncestorMessage();

    protected abstract String getMissingMainArticleMessage();

    /**
     * Looks the item up in the basket and hands it to the overload below.
     */
    protected final void addNewPart(BItemId newPartId, BItemId ancestorId) throws InconsistentStateException {
        addNewPart(basket._getItem(BasketItem.class, newPartId), ancestorId);
    }

    /**
     * Records the item under the ancestor and removes it from remainingItems; an item recorded
     * twice raises AssertionError. For a main article, every sub-article reachable from it is
     * recorded under the same ancestor.
     */
    protected final void addNewPart(BasketItem newPart, BItemId ancestorId) throws InconsistentStateException {
        assert newPart != null;
        assert !(newPart instanceof BasketSubArticleItem);

        final BItemId newPartId = newPart.getItemId();
        if (newPartMap.put(newPartId, ancestorId) != null) {
            throw new AssertionError();
        }
        remainingItems.remove(newPartId);
        if (newPart instanceof BasketMainArticleItem) {
            final BasketArticleItem mainArt = (BasketArticleItem) newPart;
            // Breadth-first walk: main article M with sub-articles S1 and S2, where S1 has S3,
            // records S1, then S2, then S3. Meeting an id that is already recorded raises
            // InconsistentStateException.
            final ArrayDeque<BItemId> queue = new ArrayDeque<>(mainArt.getSubArticleItemIds());
            for (BItemId subId; (subId = queue.poll()) != null;) {
                if (newPartMap.put(subId, ancestorId) != null) {
                    throw new InconsistentStateException("cycle in composite article?"); // #$
                }
                remainingItems.remove(subId);
                final BasketArticleItem subArt = (BasketArticleItem) basket._getItem(BasketSubArticleItem.class, subId);
                final Collection<BItemId> subSubIds = subArt.getSubArticleItemIds();
                queue.addAll(subSubIds);
            }
        }
    }

    /**
     * Returns the id of the ancestor set article of the item, or an id for which isNull is true
     * when there is none.
     */
    protected abstract BItemId getAncestorSetArticleId(BasketItem item) throws InconsistentStateException;
}
