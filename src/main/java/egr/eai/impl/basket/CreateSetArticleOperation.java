/*
 * Turns an existing basket folder into a new set article in two phases, prepare() and then
 * perform(). prepare() checks the feature and the chosen folder, collects every descendant into
 * remainingItems, and runs the inherited checks on set articles, set article parts and
 * sub-articles, where the user may cancel. It ends by removing the items that will become
 * sub-items. perform() breaks up the set articles recorded in setArticleMap and then builds the
 * new set article in the folder's place from the folder's children. prepare() must run first,
 * because it sets m_folderItem and fills the maps that perform() reads.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OperationMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.IMessageBox;
import egr.eai.util.Funcs;
import egr.eai.util.MessageBox;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.Map;

final class CreateSetArticleOperation extends SetArticleOperation<BItemId> {

    /**
     * Id of the folder to convert; it is also returned by getAncestorSetArticleId for every item.
     */
    private final BItemId m_folderId;

    /**
     * Set only by prepare() once the folder passes its checks; perform() relies on it being
     * non-null.
     */
    private BasketFolderItem m_folderItem;

    CreateSetArticleOperation(BasketOperationInterface boi, Flags<OperationMode> opMode, BItemId folderId) {
        super(boi, opMode);

        if (folderId == null) {
            throw new NullArgumentException("folderId");
        }
        m_folderId = folderId;
    }

    @Override
    BItemId prepare() throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
        // The feature check comes first, so a disabled feature fails before the basket is looked
        // up at all.
        Funcs.checkFeatureEnabled(session, "egr.eai.basket.SetArticles");

        BasketItem item = basket.getItem(m_folderId);
        if (m_folderId.equals(topFolderId)) {
            throw new ArgumentException("folderId", "top folder can't be made into a set article");
        }
        // The exact class comparison also rejects subclasses of BasketFolderItem, not just other
        // item types.
        if (item.getClass() != BasketFolderItem.class) {
            throw new ArgumentException("folderId", "not a basket folder item");
        }
        m_folderItem = (BasketFolderItem) item;
        if (m_folderItem.isSetArticlePart()) {
            throw new ArgumentException("folderId", "folder is already part of a set article");
        }
        // Collect children items.
        if (!collectChildren()) {
            // BItemId.NULL is returned whenever a step is cancelled; getting to the end returns
            // null, which callers can tell apart from this.
            return BItemId.NULL;
        }
        // Step 2: Process set article items.
        if (!processSetArticleItems()) {
            return BItemId.NULL;
        }
        // Step 3: Check set article parts that become child of new set-article.
        processSetArticleParts();

        // Step 4: Check sub articles.
        processNonSubArticles();

        if (!processSubArticles()) {
            return BItemId.NULL;
        }
        // Step 5: Report problems, if any.
        if (!reportProblems()) {
            return BItemId.NULL;
        }
        // Step 6: Remove all items that become sub-items of set-articles
        removeSubArticleItems();

        return null;
    }

    @Override
    BItemId perform() throws InconsistentStateException {

        try {
            for (Map.Entry<BItemId, BItemId> entry : setArticleMap.entrySet()) {
                BItemId oldSetArticleId = entry.getKey();
                BItemId folderId = entry.getValue();
                BItemId newSetArticleId = basket.breakUpSetArticle(oldSetArticleId, Flags.empty());
                // The part recorded under the old set article id is moved to the id the break-up
                // returns, so newPartMap only holds ids that exist afterwards.
                BItemId oldFolderId = newPartMap.remove(oldSetArticleId);
                assert folderId.equals(oldFolderId);
                newPartMap.put(newSetArticleId, folderId);
                assert (newPartMap.values().stream().allMatch(folderId::equals));
            }
        } catch (FeatureNotEnabledException | UnknownItemIdException | ArgumentException exc) {
            // prepare() has already checked these items, so a checked exception from breaking one
            // up is turned into an AssertionError rather than passed on.
            throw new AssertionError(exc);
        }
        // Create the new set-article item.
        final BasketFolderItem folderItem = m_folderItem;
        // The new set article is placed relative to the folder inside the folder's own parent, so
        // it takes the folder's spot in the tree.
        InsertPosition position = new InsertPosition(folderItem.getFather(), folderItem);
        final SetArticleItem setArticleItem = SetArticleItem.newInstance(basket, position);
        setArticleItem.initFromBasketFolder(folderItem, null);
        for (BasketItem child : folderItem.getChildren()) {
            child.setPosition(setArticleItem, null);
        }
        // Children are moved before the parts are registered, and the folder is disposed only
        // after it has no more use as a source.
        setArticleItem.addSetArticleParts(newPartMap.keySet());
        folderItem.dispose();
        return setArticleItem.getItemId();
    }

    /**
     * Collect all descendants of the selected folder and check whether any of them is a price sum item.
     */
    private boolean collectChildren() throws InconsistentStateException {
        boolean hasPriceSum = false;

        // Every descendant at any depth is added to remainingItems; an item type that no case
        // lists ends in an AssertionError.
        for (BItemId id : m_folderItem.getAllChildItemIds()) {
            BasketItem childItem = basket._getItem(BasketItem.class, id);
            BasketItem father = childItem.getFather();
            if (father == null) {
                throw new InconsistentStateException("item without parent");
            } else {
                switch (childItem.getItemType()) {
                    case PriceSum:
                        hasPriceSum = true;
                        break;
                    case AddText:
                    case BasketFolder:
                    case UserArticle:
                    case SetArticle:
                    case OCDArticle:
                    case BasketArticle:
                    case BasketPartialPlanning:
                    case BasketAggregate:
                        break;
                    default:
                        throw new AssertionError(childItem.getItemType());
                }
            }
            remainingItems.put(id, childItem);
        }
        // Price sum items do not stop the operation by themselves. In interactive mode the user
        // picks Ok to go on or Cancel to stop, and cancelling makes prepare() return BItemId.NULL.
        // Otherwise the message is only logged.
        if (hasPriceSum) {
            String message = i18n_noop("One or more descendants of the specified folder can not become " +
                    "part of a set article.");
            if (opMode.test(OperationMode.Interactive_Mask)) {
                IMessageBox.Button button = MessageBox.information(log(), "", i18n(message).toString(),
                        IMessageBox.Button.Ok, IMessageBox.Button.Cancel, IMessageBox.Button.NoButton, 0, 1);
                if (button == IMessageBox.Button.Cancel) {
                    return false;
                }
            } else {
                // The log gets the untranslated text, because i18n_noop returns the literal
                // unchanged; only the dialog shows the translated text.
                log().info(message);
            }
        }
        return true;
    }

    @Override
    protected IMessageBox.Button askBreakUpSetArticle() {
        String message = i18n("Do you want to break up set articles to become part of the new set article?")
                .toString();
        return MessageBox.question(log(), "", message);
    }

    @Override
    protected IMessageBox.Button askMissingMainArticle() {
        String message = i18n("At least one of the descendants of the folder to be converted into a\n" +
                "set-article is a sub-article of a composite article whose main article\n" +
                "is not a descendant of this folder. Do you nevertheless want to add\n" +
                "the main article, and thus the whole composite article, to the new\n" +
                "set-article?").toString();
        return MessageBox.question(log(), "", message);
    }

    @Override
    protected String getNoSetArticleAncestorForSetArticleItemMessage() {
        // Any call fails with an AssertionError.
        throw new AssertionError();
    }

    @Override
    protected String getOtherSetArticlePartMessage() {
        return i18n("At least one item that is already part of another set-article\n" +
                "will not be added to the new set-article.").toString();
    }

    @Override
    protected String getNoSetArticleAncestorMessage() {
        // Any call fails with an AssertionError.
        throw new AssertionError();
    }

    @Override
    protected String getMissingMainArticleMessage() {
        return i18n("At least one sub-article will not become part of the new\n" +
                "set-article as it belongs to a composite article whose main\n" +
                "article is not a descendant of the new set-article.").toString();
    }

    @Override
    protected BItemId getAncestorSetArticleId(BasketItem item) {
        // Every item is treated as having the converted folder as its ancestor set article,
        // whatever item is passed.
        return m_folderId;
    }

    /**
     * Returns the literal unchanged, so it can be logged as is and still translated later through
     * i18n.
     */
    private static String i18n_noop(String message) {
        return message;
    }

    private static MsgStr i18n(String literal) {
        return Translator.i18n(AddToSetArticleOperation.class, literal);
    }
}
