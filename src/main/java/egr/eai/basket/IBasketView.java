/*
 * Declares a tree-shaped view over a basket. Nodes here are addressed by VItemId, while
 * IBasketItem and IBasketViewCallbacks use BItemId; getViewItem and
 * IBasketViewItem.getBasketItemIds link the two kinds of id. Extending IBasketViewConfig means
 * every view also carries its display settings. Observers register through add/remove pairs for
 * plain, tree and table callbacks, and itemChanged, viewChanged and update are the calls that
 * report changes. Insert and paste calls take a father id plus a previous-sibling id to fix the
 * position, and bulk calls take a collection of ids, mostly together with OperationMode flags.
 */
package egr.eai.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.IConfigProfileManager;
import egr.eai.types.PMLText;
import egr.eai.util.CatalogId;
import egr.eai.xml.IXMLWriter;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;

/**
 * Basket view (basically, this is a physical view of a basket as a tree).
 */
public interface IBasketView extends IBasketViewConfig {

    /**
     * Flag to always execute BasketViewUpdate callback function when changing B-Item states
     */
    public final static int BVU_ALWAYS = 1;

    /**
     * Serialises the view through the supplied IXMLWriter, so a caller must handle both the
     * writer's IOException and InconsistentStateException.
     */
    void save(IXMLWriter writer) throws IOException, InconsistentStateException;

    /**
     * Returns the basket whose B-Items this view arranges into its tree.
     */
    IBasket getBasket();
    /**
     * Returns the internal callback interface through which changes to B-Items, keyed by BItemId
     * rather than VItemId, reach this view.
     */
    IBasketViewCallbacks getViewCallbacks();

    /**
     * Each add method has a matching remove method of the same callback type, so a registration is
     * undone by passing the same object again.
     */
    void addView(IViewCallbacks callbacks);
    void removeView(IViewCallbacks callbacks);

    void addTreeView(ITreeViewCallbacks callbacks);
    void removeTreeView(ITreeViewCallbacks callbacks);
    void addTableView(ITableViewCallbacks callbacks);
    void removeTableView(ITableViewCallbacks callbacks);


    // Insert, Delete, Sort
    IBasketViewItem getItem(VItemId itemId) throws UnknownItemIdException;
    /**
     * The top folder is the root from which getFatherId and getSubItemIds walk the tree.
     */
    VItemId getTopFolderId();
    VItemId getFatherId(VItemId itemId) throws UnknownItemIdException;
    /**
     * Yields one level of the tree; use it repeatedly from getTopFolderId to visit the whole view.
     */
    List<VItemId> getSubItemIds(VItemId itemId) throws UnknownItemIdException;
    /**
     * Returns the ids as one flat list, unlike getSubItemIds, which returns only the children of a
     * single node.
     */
    List<VItemId> getTable();
    /**
     * Returns a Pair of VItemIds that fits the father/previous-sibling arguments of the insert and
     * paste methods, so its result can be passed straight into them.
     */
    Pair<VItemId, VItemId> getInsertPosition(Collection<VItemId> insertAfterItemIds,
                                             InsertType insertType,
                                             boolean unexpand)
            throws UnknownItemIdException, InconsistentStateException;
    /**
     * Declares the widest set of checked exceptions in this interface, because inserting an
     * article from IArticleInfo can fail in data registration, database access, OFML handling and
     * article instantiation; it returns the new item's VItemId.
     */
    VItemId insertOFMLArticle(VItemId fatherItemId,
                              VItemId prevItemId,
                              IArticleInfo articleInfo,
                              String label,
                              InsertArticleOptions flags)
            throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
                   FeatureNotEnabledException, DataRegistrationException, DatabaseException,
                   NoInsertPositionFoundException, OFMLException, ArticleInstantiationException,
                   ArticleDataNotFoundException, ArticleMigrationRequiredException,
                   InconsistentStateException;

    /**
     * Like insertOFMLArticle, but the article is built from a PMLText label alone, so none of the
     * OFML, database or registration exceptions are declared.
     */
    VItemId insertUserArticle(VItemId fatherItemId,
                              VItemId prevItemId,
                              PMLText label)
            throws UnknownItemIdException, ArgumentException, NoInsertPositionFoundException,
                   InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException;

    /**
     * Uses the same positioning arguments and exceptions as insertUserArticle, but creates a
     * folder.
     */
    VItemId insertFolder(VItemId fatherItemId, VItemId prevItemId, PMLText label)
            throws UnknownItemIdException, ArgumentException, NoInsertPositionFoundException,
                   InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException;

    /**
     * Uses the same positioning arguments and exceptions as insertFolder, but the PMLText is the
     * item's text instead of a label.
     */
    VItemId insertAddText(VItemId fatherItemId, VItemId prevItemId, PMLText text)
            throws UnknownItemIdException, ArgumentException, NoInsertPositionFoundException,
                   InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException;

    /**
     * Reports success through the boolean, and may also throw OFMLException.
     */
    boolean deleteItems(Collection<VItemId> items, Flags<OperationMode> flags)
            throws UnknownItemIdException, OFMLException, InconsistentStateException;

    /**
     * All four move operations share a signature and return a MoveItemsResult;
     * InvalidItemTypeException is declared for items whose type the move does not accept.
     */
    MoveItemsResult moveItemsUp(Collection<VItemId> items)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                   ArgumentException, InconsistentStateException;

    /**
     * Mirror of moveItemsUp in the other direction.
     */
    MoveItemsResult moveItemsDown(Collection<VItemId> items)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                   ArgumentException, InconsistentStateException;

    /**
     * Indenting and unindenting change an item's level in the tree rather than its order among
     * siblings.
     */
    MoveItemsResult indentItems(Collection<VItemId> items)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                   ArgumentException, InconsistentStateException;

    /**
     * Counterpart of indentItems.
     */
    MoveItemsResult unindentItems(Collection<VItemId> items)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                   ArgumentException, InconsistentStateException;

    // Cut, Copy, Paste
    boolean cut(List<VItemId> items,
                Flags<OperationMode> flags,
                BasketCopyOptions copyOptions,
                Writer writer)
            throws UnknownItemIdException, ArgumentException, FeatureNotEnabledException,
                OFMLException, IOException, InconsistentStateException;

    /**
     * Unlike cut, it declares no OFMLException; both take an ordered List and write the result as
     * characters to a Writer.
     */
    boolean copy(List<VItemId> items,
                 Flags<OperationMode> flags,
                 BasketCopyOptions copyOptions,
                 Writer writer)
            throws UnknownItemIdException, ArgumentException, FeatureNotEnabledException,
                   IOException, InconsistentStateException;

    /**
     * Reads the pasted content as bytes from an InputStream, and the declared XMLStreamException
     * and XMLSchemaException show it is parsed as XML; it returns the ids of the pasted items.
     */
    Collection<VItemId> paste(VItemId pasteToItemId,
                              VItemId prevItemId,
                              InputStream stream,
                              Flags<PasteFlag> flags)
            throws UnknownItemIdException, NoInsertPositionFoundException,
                   InvalidInsertPositionException, FeatureNotEnabledException, ArgumentException,
                   XMLStreamException, XMLSchemaException, InconsistentStateException;

    // Article Handling
    ObjectPath getObjectPath(VItemId itemId, Flags<GetObjectPathFlag> flags)
            throws UnknownItemIdException, ArgumentException, DataRegistrationException,
                   DatabaseException, OFMLException, ArticleDataNotFoundException,
                   ArticleMigrationRequiredException, ArticleInstantiationException,
                   InconsistentStateException;
    /**
     * Batch form of getObjectPath that takes no GetObjectPathFlag and declares fewer exceptions.
     */
    List<ObjectPath> getObjectPaths(List<VItemId> items)
            throws UnknownItemIdException, ArgumentException, DatabaseException, OFMLException,
                   ArticleInstantiationException, InconsistentStateException;
    /**
     * Returns the locked items, which unlockObject and unlockObjects then release.
     */
    Collection<VItemId> getLockedObjects() throws InconsistentStateException;
    /**
     * The single-item form declares InvalidItemTypeException and InconsistentStateException, which
     * the list form unlockObjects does not.
     */
    void unlockObject(VItemId itemId)
            throws UnknownItemIdException, InvalidItemTypeException, InconsistentStateException;
    void unlockObjects(List<VItemId> items) throws UnknownItemIdException;

    // Miscellaneous functions
    Element getAppData(String appName, boolean create);
    /**
     * Reports a change to the whole view, whereas itemChanged names a single item.
     */
    void viewChanged();
    /**
     * Takes the same UpdateFlag set as IBasketItem.notifyUpdate and
     * IBasketViewCallbacks.updateItem.
     */
    void itemChanged(VItemId itemId, Flags<UpdateFlag> flags) throws UnknownItemIdException;
    /**
     * Maps a BItemId to the view item that shows it in this view.
     */
    IBasketViewItem getViewItem(BItemId itemId) throws UnknownItemIdException;
    /**
     * Works opposite to getObjectPath: it turns an ObjectPath into a VItemId, and it declares no
     * checked exception.
     */
    VItemId getPlanningArticleItemId(ObjectPath path);
    /**
     * Carries a comment string, a required bActiveState and an optional state, which the caller
     * can leave empty with Optional.empty().
     */
    boolean changeInactivePositionState(Collection<VItemId> items,
                                        Flags<OperationMode> flags,
                                        String comment,
                                        boolean bActiveState,
                                        Optional<Boolean> state)
            throws UnknownItemIdException, FeatureNotEnabledException, ArgumentException,
                   InconsistentStateException;

    /**
     * Declares DigestMismatchException and DigestCollisionException, so merging items compares
     * digests of the articles.
     */
    boolean mergeBasketArticles(Collection<VItemId> items, Flags<OperationMode> flags)
            throws UnknownItemIdException, FeatureNotEnabledException, DigestMismatchException,
                   DigestCollisionException, InconsistentStateException;
    /**
     * Unlike viewChanged, it takes ViewUpdateFlag flags that select what to update.
     */
    void update(Flags<ViewUpdateFlag> flags);
    /**
     * Applies the given IConfigProfileManager to every listed item and returns a boolean.
     */
    boolean applyProfileToArticles(Collection<VItemId> items,
                                   IConfigProfileManager profile,
                                   Flags<OperationMode> flags)
            throws UnknownItemIdException, InconsistentStateException;

    // Set Articles
    VItemId convertToSetArticle(VItemId itemId, Flags<OperationMode> flags)
            throws UnknownItemIdException, InvalidItemTypeException, FeatureNotEnabledException,
                   ArgumentException, InconsistentStateException;
    /**
     * Inverse of convertToSetArticle; both take a single item and return a VItemId.
     */
    VItemId breakUpSetArticle(VItemId itemId, Flags<OperationMode> flags)
            throws UnknownItemIdException, InvalidItemTypeException, FeatureNotEnabledException,
                   ArgumentException, InconsistentStateException;
    /**
     * Together with expandSetArticles, it switches set articles between collapsed and expanded
     * display without OperationMode flags.
     */
    void collapseSetArticles(Collection<VItemId> items)
            throws UnknownItemIdException, FeatureNotEnabledException;
    void expandSetArticles(Collection<VItemId> items)
            throws UnknownItemIdException, FeatureNotEnabledException;

    // Other operations
    void updateBasketArticle(VItemId itemId, LocalDate upd)
            throws UnknownItemIdException, InvalidItemTypeException, ArticleMigrationRequiredException,
                   ArticleDataNotFoundException, DataRegistrationException, DatabaseException,
                   OFMLException, ArticleInstantiationException, InconsistentStateException;
    /**
     * Bulk form of updateBasketArticle that can be limited to some catalogs; it reports an
     * OFMLUpdateState per VItemId instead of throwing for each item.
     */
    Map<VItemId, OFMLUpdateState> updateBasketArticles(Collection<VItemId> items,
                                                       LocalDate upd,
                                                       Collection<CatalogId> catalogs,
                                                       Flags<OperationMode> flags)
            throws UnknownItemIdException, DataRegistrationException, DatabaseException,
                   OFMLException, InconsistentStateException;

    /**
     * Returns a map from VItemId to VItemId, so each item can be paired with the item that results
     * from the conversion.
     */
    Map<VItemId, VItemId> convertToUserArticles(Collection<VItemId> items, Flags<OperationMode> flags)
            throws UnknownItemIdException, FeatureNotEnabledException, InconsistentStateException;

    /**
     * Returns the same kind of id-to-id map as convertToUserArticles.
     */
    Map<VItemId, VItemId> splitUpCompositeArticles(Collection<VItemId> items, Flags<OperationMode> flags)
            throws UnknownItemIdException, FeatureNotEnabledException, InconsistentStateException;
    /**
     * Together with removeFromSetArticle, it changes which items belong to a set article and
     * reports the outcome as a boolean.
     */
    boolean addToSetArticle(Collection<VItemId> items, Flags<OperationMode> flags)
            throws UnknownItemIdException, FeatureNotEnabledException, ArgumentException,
                   InconsistentStateException;
    /**
     * Unlike addToSetArticle, it declares no ArgumentException.
     */
    boolean removeFromSetArticle(Collection<VItemId> items, Flags<OperationMode> flags)
            throws UnknownItemIdException, FeatureNotEnabledException, InconsistentStateException;
    /**
     * Regenerates all bitmaps of items in (sub)folders given with 'itemIds'.
     * Returns 'false' if an error occured.
     */
    boolean regenerateImages(Collection<VItemId> itemIds, Flags<OperationMode> flags, int options);

    // Group Calculations
    DispRef<IGroupCalculation> newGroupCalculation(Collection<VItemId> itemIds,
                                                   String name,
                                                   Flags<GroupCalculationFlag> flags)
            throws UnknownItemIdException, InvalidUnicodeIdentifierException, NameNotFoundException,
            FeatureNotEnabledException, InconsistentStateException;
}
