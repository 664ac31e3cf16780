package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasicBasketViewSortSpec;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketViewUpdateException;
import egr.eai.basket.ColumnId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestCollisionException;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewCallbacks;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewConfigChangeListener;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.INotificationContext;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.ITableViewCallbacks;
import egr.eai.basket.ITreeViewCallbacks;
import egr.eai.basket.IViewCallbacks;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertArticleOptions;
import egr.eai.basket.InsertType;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.InvalidItemTypeException;
import egr.eai.basket.ItemDigestCacheFactory;
import egr.eai.basket.ItemType;
import egr.eai.basket.MergeMode;
import egr.eai.basket.MoveItemsResult;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.OperationMode;
import egr.eai.basket.PasteFlag;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.basket.ViewUpdateFlag;
import egr.eai.basket.events.BasketEvent;
import egr.eai.basket.events.BasketViewDisplayModeChangedEvent;
import egr.eai.basket.events.BasketViewExpandModeChangedEvent;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IEventListener;
import egr.eai.fw.ILogger;
import egr.eai.fw.IMessageBox.Button;
import egr.eai.fw.ISession;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.IConfigProfileManager;
import egr.eai.project.IProject;
import egr.eai.project.events.ProjectLanguageChangeEvent;
import egr.eai.types.PMLText;
import egr.eai.util.CatalogId;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.eai.util.MessageBox;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Triple;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Only newInstance constructs it, and the disposable reference it returns runs dispose on release.
 * A freshly constructed instance keeps a planning display mode and default settings until
 * copyConfig replaces them.
 */
final class BasketView implements IBasketView
{
    /**
     * Stores the session, the basket and the basket's OFML manager, which must all be non-null. No
     * item tree exists yet; it is built later by reload or by the add*Item loader methods used
     * while reading XML.
     */
    private BasketView(ISession sess, Basket bsk)
    {
        if (sess==null)
            throw new NullArgumentException("session");
        if (bsk==null)
            throw new NullArgumentException("basket");
        m_session=sess;
        m_basket=bsk;
        m_ofmlMng=Objects.requireNonNull(bsk.getOFMLManager());
        m_notifier=new ViewNotifier(this);
        // The listener instance is kept so that dispose can unregister exactly the object that
        // initialize registered.
        m_projLangChL=evt -> this.handleEvent(evt);
    }
    
    /**
     * The order matters: copyConfig can throw before addEventListeners runs, so a failing
     * configuration leaves no listener registered and no reference is handed out.
     */
    static DispRef<BasketView> newInstance(ISession sess, Basket bsk, IBasketViewConfig cfg)
        throws ArgumentException
    {
        BasketView view=new BasketView(sess,bsk);
        view.initialize(cfg);
        return DispRef.wrap(view,BasketView::dispose);
    }
    
    /**
     * A null config is rejected before any field is touched.
     */
    private void initialize(IBasketViewConfig cfg) throws ArgumentException
    {
        if (cfg==null)
            throw new NullArgumentException("config");
        copyConfig(cfg);
        addEventListeners();
    }
    
    /**
     * Returns at once on a second call. The disposed flag is set in finally, so even if
     * unregistering or disposing the notifier throws, later calls fail in checkDisposed. View
     * items are dropped from the maps without being disposed one by one, and queued actions and
     * updates are discarded.
     */
    private void dispose()
    {
        if (m_disposed)
            return;
        try
        {
            removeEventListeners();
            m_notifier.dispose();
            m_bItemIdMap.clear(); m_vItemIdMap.clear();
            m_topFolder=null;
            m_pendingActions.clear(); m_pendingUpdates.clear();
        }
        finally { m_disposed=true; }
    }
    
    /**
     * Needs a built tree, because m_topFolder is dereferenced without a check. The element name
     * carries the format version: a planning view writes 'view', and a sorted view in Articles
     * merge mode writes 'view.4'. Children follow in a fixed order (counts, configuration,
     * application data, item tree), and the save context is closed even if writing fails.
     */
    public void save(IXMLWriter xml) throws IOException
    {
        checkDisposed();
        try (var ctx=new BasketViewSaveContext(this,xml))
        {
            final int ver=getViewXmlVersion();
            ctx.startElement(ver<=1 ? "view" : "view."+ver,ElementFormat.MultiLine);
            {
                ctx.attribute("id",m_viewId.toString());
                ctx.attribute("name",m_viewName);
                saveCounts(ctx);
                saveConfig(ctx); saveAppData(ctx);
                m_topFolder.save(ctx);
            }
            ctx.endElement();
        }
    }
    
    //-- Basket view module (IBasketView implementation)
    
    @Override public Basket getBasket() { return m_basket; }
    /**
     * The basket reports its changes through this adapter; the item callbacks only queue actions,
     * which take effect when update() runs.
     */
    @Override public IBasketViewCallbacks getViewCallbacks() { return m_callbacks; }
    
    /**
     * Callback registration is kept by the notifier, which later delivers the batched item and
     * state notifications to these views.
     */
    public void addView(IViewCallbacks h) { m_notifier.addView(h); }
    public void removeView(IViewCallbacks h) { m_notifier.removeView(h); }
    
    public void addTreeView(ITreeViewCallbacks h) { m_notifier.addTreeView(h); }
    public void removeTreeView(ITreeViewCallbacks h) { m_notifier.removeTreeView(h); }
    
    public void addTableView(ITableViewCallbacks h) { m_notifier.addTableView(h); }
    public void removeTableView(ITableViewCallbacks h) { m_notifier.removeTableView(h); }
    
    /**
     * Public lookup that fails on a disposed view, a null ID or an ID without a registered item;
     * internal code uses _getItem, which returns null instead of throwing.
     */
    @Override
    public BasketViewItem getItem(VItemId vItemId) throws UnknownItemIdException
    {
        checkDisposed();
        if (vItemId==null)
            throw new NullArgumentException("itemId");
        BasketViewItem item=_getItem(vItemId);
        if (item==null)
            throw new UnknownItemIdException(vItemId);
        return item;
    }
    
    /**
     * Returns VItemId.NULL instead of throwing while no tree exists, for example after a failed
     * reload has cleaned up.
     */
    public VItemId getTopFolderId()
    {
        checkDisposed();
        return (m_topFolder!=null) ? m_topFolder.getItemId() : VItemId.NULL;
    }
    
    /**
     * Only the top folder may lack a father, so VItemId.NULL in the result marks the root; the
     * assertion checks this tree invariant.
     */
    public VItemId getFatherId(VItemId vItemId) throws UnknownItemIdException
    {
        BasketViewItem item=getItem(vItemId);
        
        BasketViewItem father=item.getFather();
        assert father!=null || item==m_topFolder;
        return (father!=null) ? father.getItemId() : VItemId.NULL;
    }
    
    /**
     * Child order is kept as the item stores it; disposed-view and unknown-ID checks come from
     * getItem.
     */
    public List<VItemId> getSubItemIds(VItemId vItemId) throws UnknownItemIdException
    {
        BasketViewItem item=getItem(vItemId);
        return Immutable.map(item._getChildren(),child -> child.getItemId());
    }
    
    /**
     * getAllItemIds starts with the top folder itself, which the table leaves out: for [top, A, B]
     * the result is [A, B]. The result is a subList view of that list, and a top folder without
     * children gives an empty table.
     */
    public List<VItemId> getTable()
    {
        checkDisposed();
        if (m_topFolder==null)
            throw new IllegalStateException("no top folder");
        List<VItemId> table=m_topFolder.getAllItemIds();
        assert table.get(0).equals(m_topFolder.getItemId());
        return table.subList(1,table.size());
    }
    
    /**
     * A caller-supplied Set is used directly; any other collection is copied into a sorted set,
     * which drops duplicates. A missing item in the returned pair becomes VItemId.NULL, so
     * appending at the end of folder F yields (F, NULL).
     */
    public Pair<VItemId,VItemId> getInsertPosition(Collection<VItemId> selItemIds, InsertType fnct,
            boolean passive) throws UnknownItemIdException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> selItems=(selItemIds instanceof Set<?>)
                                ? (Set<VItemId>)selItemIds : new SortedArraySet<>(selItemIds);
        try {
            Pair<BasketViewItem,BasketViewItem> posPair=m_displModeImpl.getInsertPosition(selItems,fnct,passive);
            if (posPair==null) {
                // A null pair is only returned in interactive mode, after the user has been told
                // no position exists; passive mode reports the same case as
                // NoInsertPositionFoundException, which the catch below turns into null.
                assert !passive;
                return null;
            }
            BasketViewItem finst=posPair.getFirst(), tinst=posPair.getSecond();
            VItemId fid=(finst!=null) ? finst.getItemId() : VItemId.NULL;
            VItemId tid=(tinst!=null) ? tinst.getItemId() : VItemId.NULL;
            return new Pair<>(fid,tid);
        }
        catch (NoInsertPositionFoundException ex)
            { assert passive; return null; }
    }
    
    /**
     * Translates the view position into a basket (father, before) pair, lets the basket insert,
     * and returns the view ID created for the new basket item. A null pair only occurs in
     * interactive sessions after the user was informed, and yields VItemId.NULL. The new view item
     * must already exist when the basket call returns, otherwise InconsistentStateException is
     * raised.
     */
    public VItemId insertOFMLArticle(VItemId father, VItemId before, IArticleInfo ai, String ctlg,
            InsertArticleOptions opts) throws UnknownItemIdException, ArgumentException,
                InvalidInsertPositionException, FeatureNotEnabledException, DataRegistrationException,
                DatabaseException, NoInsertPositionFoundException, OFMLException, ArticleInstantiationException,
                ArticleDataNotFoundException, ArticleMigrationRequiredException, InconsistentStateException
    {
        checkDisposed();
        Pair<BItemId,BItemId> posPair=m_displModeImpl.getInsertPosition(InsertType.Article,father,before);
        if (posPair==null) {
            assert m_session.isInteractiveSession();
            return VItemId.NULL;
        }
        BItemId finst=posPair.getFirst(), tinst=posPair.getSecond();
        BItemId bitmId=m_basket.insertOFMLArticle(finst,tinst,ai,ctlg,opts);
        BasketViewItem item=_getViewItem(bitmId);
        if (item==null)
            throw new InconsistentStateException("no view item found for newly inserted article");
        return item.getItemId();
    }
    
    /**
     * Same flow as insertOFMLArticle for a user article described by desc, resolving the position
     * with the Article insert type.
     */
    public VItemId insertUserArticle(VItemId father, VItemId before, PMLText desc)
            throws UnknownItemIdException, ArgumentException, NoInsertPositionFoundException,
                InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        Pair<BItemId,BItemId> posPair=m_displModeImpl.getInsertPosition(InsertType.Article,father,before);
        if (posPair==null) {
            assert m_session.isInteractiveSession();
            return VItemId.NULL;
        }
        BItemId finst=posPair.getFirst(), tinst=posPair.getSecond();
        BItemId bitmId=m_basket.insertUserArticle(finst,tinst,desc);
        BasketViewItem item=_getViewItem(bitmId);
        if (item==null)
            throw new InconsistentStateException("no view item found for newly inserted article");
        return item.getItemId();
    }
    
    /**
     * Same flow with the Folder insert type; when the position is derived from a selection, that
     * walk stops only at a folder, not at an article.
     */
    public VItemId insertFolder(VItemId father, VItemId before, PMLText desc)
            throws UnknownItemIdException, ArgumentException, NoInsertPositionFoundException,
                InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        Pair<BItemId,BItemId> posPair=m_displModeImpl.getInsertPosition(InsertType.Folder,father,before);
        if (posPair==null) {
            assert m_session.isInteractiveSession();
            return VItemId.NULL;
        }
        BItemId finst=posPair.getFirst(), tinst=posPair.getSecond();
        BItemId bitmId=m_basket.insertFolder(finst,tinst,desc);
        BasketViewItem item=_getViewItem(bitmId);
        if (item==null)
            throw new InconsistentStateException("no view item found for newly inserted folder");
        return item.getItemId();
    }
    
    /**
     * Same flow with the AddText insert type and the text txt.
     */
    public VItemId insertAddText(VItemId father, VItemId before, PMLText txt) throws UnknownItemIdException,
            ArgumentException, NoInsertPositionFoundException, InvalidInsertPositionException, 
                FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        Pair<BItemId,BItemId> posPair=m_displModeImpl.getInsertPosition(InsertType.AddText,father,before);
        if (posPair==null) {
            assert m_session.isInteractiveSession();
            return VItemId.NULL;
        }
        BItemId finst=posPair.getFirst(), tinst=posPair.getSecond();
        BItemId bitmId=m_basket.insertAddText(finst,tinst,txt);
        BasketViewItem item=_getViewItem(bitmId);
        if (item==null)
            throw new InconsistentStateException("no view item found for newly inserted text item");
        return item.getItemId();
    }
    
    /**
     * Splits the selection into planning items, view-only items and basket items, optionally
     * widens it with unselected sub-positions, asks for confirmation and deletes through the
     * basket. Returns false when the user cancels either dialog or the basket refuses; in both
     * cases no view-only item is removed.
     */
    public boolean deleteItems(Collection<VItemId> itemIds, Flags<OperationMode> mode)
        throws UnknownItemIdException, OFMLException, InconsistentStateException
    {
        checkDisposed();
        // The sorted copy leaves the caller's collection untouched; planning items are moved out
        // of sel here and later sent to the basket ahead of the remaining IDs.
        Set<VItemId> sel=newVItemIdSet(itemIds);
        Set<VItemId> planItems=separatePlanningItems(Flags.empty(),sel);
        
        // Sub-positions below the remaining selection that the caller did not select; they are
        // only deleted if the user or the SubPositions flag says so.
        Set<VItemId> addPos=findAdditionalSubPositions(sel,Flags.empty(),"");
        // Set once the user has answered the sub-position question, so the second confirmation
        // dialog below is skipped.
        boolean addSub=false;
        if (!addPos.isEmpty()) {
            boolean delSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu=i18n(
                    "There are one or more sub-positions that haven't been\n"+
                    "selected for deletion. Are they to be deleted too?"
                );
                Button but=MessageBox.question(log(),"",qu.toString());
                // Cancel aborts the whole delete; No deletes only the selected positions.
                if (but==Button.Cancel) return false;
                delSub=(but==Button.Yes);
                addSub=true;
            }
            else delSub=mode.test(OperationMode.SubPositions);
            if (delSub)
                sel.addAll(addPos);
        }
        
        // Runs when either ask flag is set and no sub-position question was asked. A single
        // position without extras is only asked about when AskDeleteAlways is set.
        if (!addSub && mode.test(OperationMode.AskDeleteAlways,OperationMode.AskDeleteMultiplePositions))
        {
            MsgStr qu=null; int pc=itemIds.size();
            // pc counts the IDs as passed in, cc the items added on top of them. Example: two
            // positions passed and three sub-positions added through the SubPositions flag give
            // sel 5, planItems 0, cc 5-2=3, and the question about 2 positions and 3
            // sub-positions.
            int cc=sel.size()+planItems.size()-pc; // child counter
            if (pc==1 && cc==0) {
                if (mode.test(OperationMode.AskDeleteAlways))
                    qu=i18n("Really delete the selected position?");
            }
            else if (pc==1 && cc==1)
                qu=i18n("Really delete the selected position and its sub-position?");
            else if (pc==1 && cc>1)
                qu=i18n("Really delete the selected position and its %1 sub-positions?").arg(cc);
            else if (pc>1 && cc==0)
                qu=i18n("Really delete the selected %1 positions?").arg(pc);
            else if (pc>1 && cc==1)
                qu=i18n("Really delete the selected %1 positions and one sub-position?").arg(pc);
            else if (pc>1 && cc>1)
                qu=i18n("Really delete the selected %1 positions and %2 sub-positions?").arg(pc).arg(cc);
            if (qu!=null) {
                Button but=MessageBox.question(log(),"",qu.toString(),
                    Button.Yes,Button.Cancel,Button.NoButton,0,1);
                // Any answer other than Cancel goes ahead with the delete.
                if (but==Button.Cancel)
                    return false;
            }
        }
        
        // Price-sum items exist only in the view and have no basket ID, so they are taken out here
        // and disposed directly after the basket delete.
        Set<VItemId> viewIds=separateViewItems(Flags.empty(),sel);
        ArrayList<BItemId> basketIds=new ArrayList<>();
        // Planning items come first in the list handed to the basket, followed by the other basket
        // items in the ID order of the sorted set.
        _appendBasketItemIds(planItems,basketIds);
        _appendBasketItemIds(sel,basketIds);
        
        // The set-article mode adds a flag telling the basket how to treat set-article parts:
        // Collapse asks for SetArticleParts, Dynamic for CollapsedSetArticleParts, and the other
        // modes add nothing.
        if (m_setArtMode==SetArticleMode.Collapse)
            mode=mode.set(OperationMode.SetArticleParts);
        else if (m_setArtMode==SetArticleMode.Dynamic)
            mode=mode.set(OperationMode.CollapsedSetArticleParts);
        
        // Notifications caused by the basket delete and by disposing view-only items are held back
        // and delivered together when this context closes, also on the early return.
        try (var ctx=deferNotifications())
        {
            if (!m_basket.deleteItems(basketIds,mode))
                return false;
            
            // Disposing the view-only items happens only after the basket accepted the delete.
            for (VItemId viewId : viewIds)
                remove(viewId);
        }
        return true;
    }
    
    /**
     * Unlike the delete path, IDs are converted with appendBasketItemIds directly, so a NULL ID
     * passes as BItemId.NULL and a view-only item makes the call fail with
     * InvalidItemTypeException. The basket's result is returned unchanged.
     */
    public MoveItemsResult moveItemsUp(Collection<VItemId> selItemIds)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                ArgumentException, InconsistentStateException
    {
        checkDisposed();
        ArrayList<BItemId> ids=new ArrayList<>();
        appendBasketItemIds(selItemIds,ids);
        return m_basket.moveItemsUp(ids);
    }
    
    /**
     * Same ID conversion and error behaviour as moveItemsUp, moving the other way.
     */
    public MoveItemsResult moveItemsDown(Collection<VItemId> selItemIds)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                ArgumentException, InconsistentStateException
    {
        checkDisposed();
        ArrayList<BItemId> ids=new ArrayList<>();
        appendBasketItemIds(selItemIds,ids);
        return m_basket.moveItemsDown(ids);
    }
    
    /**
     * Same ID conversion as moveItemsUp; the basket performs the indentation and reports the
     * result.
     */
    public MoveItemsResult indentItems(Collection<VItemId> selItemIds)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                ArgumentException, InconsistentStateException
    {
        checkDisposed();
        ArrayList<BItemId> ids=new ArrayList<>();
        appendBasketItemIds(selItemIds,ids);
        return m_basket.indentItems(ids);
    }
    
    /**
     * Same ID conversion as moveItemsUp, for the reverse of indentItems.
     */
    public MoveItemsResult unindentItems(Collection<VItemId> selItemIds)
            throws FeatureNotEnabledException, UnknownItemIdException, InvalidItemTypeException,
                ArgumentException, InconsistentStateException
    {
        checkDisposed();
        ArrayList<BItemId> ids=new ArrayList<>();
        appendBasketItemIds(selItemIds,ids);
        return m_basket.unindentItems(ids);
    }
    
    /**
     * Returns false when preparation is cancelled or refused, or when the basket cut fails. Only
     * the parent-to-children tree of the prepared pair is forwarded, with VItemId.NULL translated
     * to BItemId.NULL for the top-level key.
     */
    public boolean cut(List<VItemId> vItemIds, Flags<OperationMode> mode, BasketCopyOptions opts,
            Writer cbdSerializer) throws UnknownItemIdException, ArgumentException,
                FeatureNotEnabledException, OFMLException, IOException, InconsistentStateException
    {
        Pair<Set<VItemId>,Map<VItemId,List<VItemId>>> cPair=prepareForCutOrCopy(vItemIds,mode,false);
        if (cPair==null)
            return false;
        Map<BItemId,List<BItemId>> bitmMap=viewToBasketItemTreeMap(cPair.getSecond());
        if (!m_basket.cut(bitmMap,opts,cbdSerializer))
            return false;
        return true;
    }
    
    /**
     * Same preparation as cut with isCopy set, which changes the dialog texts and skips the
     * warning about losing view-only items; the basket's result is returned directly.
     */
    public boolean copy(List<VItemId> vItemIds, Flags<OperationMode> mode, BasketCopyOptions opts,
            Writer cbdSerializer) throws UnknownItemIdException, ArgumentException,
                FeatureNotEnabledException, IOException, InconsistentStateException
    {
        Pair<Set<VItemId>,Map<VItemId,List<VItemId>>> cPair=prepareForCutOrCopy(vItemIds,mode,true);
        if (cPair==null)
            return false;
        Map<BItemId,List<BItemId>> bitmMap=viewToBasketItemTreeMap(cPair.getSecond());
        return m_basket.copy(bitmMap,opts,cbdSerializer);
    }
    
    /**
     * Returns null, not an empty list, when an interactive session found no insert position.
     * Pasted basket items that are parts of collapsed set-articles have no view item and are left
     * out, so the result can be shorter than the basket's list; NULL basket IDs stay in it as
     * VItemId.NULL.
     */
    public Collection<VItemId> paste(VItemId father, VItemId before, InputStream cbd,
            Flags<PasteFlag> flags) throws UnknownItemIdException, NoInsertPositionFoundException,
                InvalidInsertPositionException, FeatureNotEnabledException, ArgumentException,
                XMLStreamException, XMLSchemaException, InconsistentStateException
    {
        checkDisposed();
        Pair<BItemId,BItemId> posPair=m_displModeImpl.getInsertPosition(InsertType.Paste,father,before);
        if (posPair==null) {
            assert m_session.isInteractiveSession();
            return null;
        }
        BItemId finst=posPair.getFirst(), tinst=posPair.getSecond();
        List<BItemId> pasted=m_basket.paste(finst,tinst,cbd,flags);
        ArrayList<VItemId> vItemIds=new ArrayList<>();
        appendViewItemIds(pasted,vItemIds);
        return vItemIds;
    }
    
    /**
     * Only view items that reference a basket item have an object path; any other item yields
     * null, while unknown IDs throw through getItem.
     */
    public ObjectPath getObjectPath(VItemId itemId, Flags<GetObjectPathFlag> flags)
            throws UnknownItemIdException, ArgumentException, DataRegistrationException,
                DatabaseException, OFMLException, ArticleDataNotFoundException,
                ArticleMigrationRequiredException, ArticleInstantiationException,
                InconsistentStateException
    {
        BasketViewItem fitm=getItem(itemId);
        if (fitm instanceof BasketRefViewItem)
            return m_basket.getObjectPath(((BasketRefViewItem)fitm).getBasketItemId(),flags);
        return null;
    }
    
    /**
     * Each requested ID contributes one entry, BItemId.NULL for items without a basket reference,
     * so the basket's result lines up index by index with itemIds.
     */
    public List<ObjectPath> getObjectPaths(List<VItemId> itemIds) throws UnknownItemIdException,
            ArgumentException, DatabaseException, OFMLException, ArticleInstantiationException,
            InconsistentStateException
    {
        checkDisposed();
        List<BItemId> baskIds=new ArrayList<>(itemIds.size());
        for (VItemId itemId : itemIds) {
            BasketViewItem fitm=getItem(itemId);
            if (fitm instanceof BasketRefViewItem)
                baskIds.add(((BasketRefViewItem)fitm).getBasketItemId());
            else baskIds.add(BItemId.NULL);
        }
        return m_basket.getObjectPaths(baskIds);
    }
    
    /**
     * Locked basket items are mapped back to view IDs; parts of collapsed set-articles are skipped
     * as in appendViewItemIds.
     */
    public Collection<VItemId> getLockedObjects() throws InconsistentStateException
    {
        checkDisposed();
        Collection<BItemId> baskIds=m_basket.getLockedObjects();
        ArrayList<VItemId> vitmIds=new ArrayList<>(baskIds.size());
        appendViewItemIds(baskIds,vitmIds);
        return vitmIds;
    }
    
    /**
     * Items without a basket reference are ignored.
     */
    public void unlockObject(VItemId itemId) throws UnknownItemIdException,
            InvalidItemTypeException, InconsistentStateException
    {
        BasketViewItem fitm=getItem(itemId);
        if (fitm instanceof BasketRefViewItem)
            m_basket.unlockObject(((BasketRefViewItem)fitm).getBasketItemId());
    }

    /**
     * getBItemIds skips items without a basket reference, so they are neither unlocked nor
     * reported as errors.
     */
    public void unlockObjects(List<VItemId> itemIds) throws UnknownItemIdException
    {
        checkDisposed();
        m_basket.unlockObjects(getBItemIds(itemIds));
    }
    
    /**
     * Locates or creates the application data node selected by filter below the view's root
     * element; a null pair from the helper is passed on as null.
     */
    public Element getAppData(String filter, boolean create)
    {
        checkDisposed();
        
        Element oldAppData=m_appDataRoot;
        Pair<Element,Element> nodePair=getAppDataNode(oldAppData,filter,create);
        if (nodePair==null)
            return null;
        
        if (oldAppData==null) // if null, then the first node of the pair is the new root
            m_appDataRoot=nodePair.getFirst();
        return nodePair.getSecond();
    }
    
    /**
     * Wrapping the state notification in a context makes it part of the batched delivery; with no
     * outer context it is delivered when this one closes.
     */
    public void viewChanged()
    {
        checkDisposed();
        try (var ctx=deferNotifications())
        {
            m_notifier.stateChanged();
        }
    }
    
    /**
     * While pending actions are being applied, updates are merged into m_pendingUpdates by OR-ing
     * flags, so calls with {A} and then {B} leave {A, B}, and the active display mode delivers
     * them at the end of that run. Otherwise the item is looked up and notified at once, with a
     * re-sort of its siblings in a sorted view.
     */
    public void itemChanged(VItemId itemId, Flags<UpdateFlag> uflags) throws UnknownItemIdException
    {
        checkDisposed();
        if (m_inActionProcessing)
            m_pendingUpdates.merge(itemId,uflags,(f1,f2) -> f1.or(f2));
        else
        {
            try (var ctx=deferNotifications())
            {
                notifyUpdateItem(getItem(itemId),uflags);
            }
        }
    }
    
    /**
     * Applies the actions queued by the basket callbacks; processPendingActions describes the
     * failure behaviour.
     */
    public void update(Flags<ViewUpdateFlag> flags)
    {
        checkDisposed();
        processPendingActions();
    }
    
    /**
     * Planning items are accepted here and stay in the selection, while the sub-position search
     * looks only at non-user articles. Returns false when the user cancels the sub-position
     * question, otherwise the basket's answer.
     */
    public boolean applyProfileToArticles(Collection<VItemId> selItemIds, IConfigProfileManager cpd,
            Flags<OperationMode> mode) throws UnknownItemIdException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(selItemIds);
        
        Flags<OperationMode> acceptedItems=new Flags<>(OperationMode._PlanningItemOk,
            OperationMode._ArticlesOnly,OperationMode._NoUserArticles);
        Set<VItemId> addPos=findAdditionalSubPositions(sel,acceptedItems,"");
        
        if (!addPos.isEmpty()) {
            boolean addSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu=i18n(
                    "There are one or more sub-positions that haven't been\n"+
                    "selected to be updated with the configuration profile.\n"+
                    "Update them too?"
                );
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel)
                    return false;
                else
                    addSub=(but==Button.Yes);
            }
            else addSub=mode.test(OperationMode.SubPositions);
            if (addSub)
                sel.addAll(addPos);
        }
        
        // Only price sums are removed from sel here; the returned set is not used.
        separateViewItems(acceptedItems,sel);
        ArrayList<BItemId> basketIds=new ArrayList<>();
        _appendBasketItemIds(sel,basketIds);
        
        return m_basket.applyProfileToArticles(basketIds,cpd,mode);
    }
    
    /**
     * A NULL ID reaches the basket as BItemId.NULL. A NULL result means the basket created nothing
     * and gives VItemId.NULL; otherwise the new set-article must already have a view item.
     */
    public VItemId convertToSetArticle(VItemId itemId, Flags<OperationMode> mode)
            throws UnknownItemIdException, InvalidItemTypeException, FeatureNotEnabledException,
                ArgumentException, InconsistentStateException
    {
        checkDisposed();
        BItemId bid=getBItemId(itemId);
        bid=m_basket.convertToSetArticle(bid,mode);
        if (bid.isNull())
            return VItemId.NULL;
        BasketViewItem view=_getViewItem(bid);
        if (view==null)
            throw new InconsistentStateException("no view item for newly created set-article");
        return view.getItemId();
    }
    
    /**
     * Mirror of convertToSetArticle; the returned ID belongs to the view item of the basket item
     * the basket hands back.
     */
    public VItemId breakUpSetArticle(VItemId itemId, Flags<OperationMode> mode)
            throws UnknownItemIdException, InvalidItemTypeException, FeatureNotEnabledException,
                ArgumentException, InconsistentStateException
    {
        checkDisposed();
        BItemId bid=getBItemId(itemId);
        bid=m_basket.breakUpSetArticle(bid,mode);
        if (bid.isNull())
            return VItemId.NULL;
        BasketViewItem view=_getViewItem(bid);
        if (view==null)
            throw new InconsistentStateException("no view item for broken up set-article");
        return view.getItemId();
    }
    
    /**
     * Items without a basket reference are skipped by getBItemIds; the remaining basket IDs are
     * collapsed by the basket.
     */
    public void collapseSetArticles(Collection<VItemId> vIds) throws UnknownItemIdException,
            FeatureNotEnabledException
    {
        checkDisposed();
        List<BItemId> bIds=getBItemIds(vIds);
        m_basket.collapseSetArticles(bIds);
    }
    
    /**
     * Same conversion as collapseSetArticles, asking the basket to expand instead.
     */
    public void expandSetArticles(Collection<VItemId> vIds) throws UnknownItemIdException,
            FeatureNotEnabledException
    {
        checkDisposed();
        List<BItemId> bIds=getBItemIds(vIds);
        m_basket.expandSetArticles(bIds);
    }
    
    /**
     * Unlike getBItemId, this rejects a NULL ID explicitly. A null price date is passed through; a
     * non-null one is validated first by Global.checkPriceDate.
     */
    public void updateBasketArticle(VItemId itemId, LocalDate priceDate)
        throws UnknownItemIdException, InvalidItemTypeException, ArticleMigrationRequiredException,
            ArticleDataNotFoundException, DataRegistrationException, DatabaseException, OFMLException,
            ArticleInstantiationException, InconsistentStateException
    {
        checkDisposed();
        if (itemId==null)
            throw new NullArgumentException("itemId");
        if (itemId.isNull())
            throw new IllegalArgumentException("itemId: must not be NIL");
        if (priceDate!=null)
            Global.checkPriceDate(priceDate,"priceDate");
        BItemId bItemId=getBItemId(itemId);
        m_basket.updateBasketArticle(bItemId,priceDate);
    }
    
    /**
     * Returns null when the user cancels or when the basket returns null. Result keys are view IDs
     * of updated items; basket items without a view item are left out when they belong to a
     * collapsed set-article and cause InconsistentStateException otherwise.
     */
    public Map<VItemId,OFMLUpdateState> updateBasketArticles(Collection<VItemId> vIds,
            LocalDate priceDate, Collection<CatalogId> catalogs, Flags<OperationMode> mode)
        throws UnknownItemIdException, DataRegistrationException, DatabaseException, OFMLException,
            InconsistentStateException
    {
        checkDisposed();
        if (priceDate!=null) Global.checkPriceDate(priceDate,"priceDate");

        Set<VItemId> sel=newVItemIdSet(vIds);
        // Planning items are dropped from the update and are not reported back in the result.
        separatePlanningItems(Flags.empty(),sel);
        
        Set<VItemId> addPos=findAdditionalSubPositions(sel,Flags.empty(),"");
        if (!addPos.isEmpty()) {
            boolean addSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu=i18n(
                    "There are one or more sub-positions that haven't been\n"+
                    "selected for update. Are they to be updated too?"
                );
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel)
                    return null;
                else
                    addSub=(but==Button.Yes);
            }
            else addSub=mode.test(OperationMode.SubPositions);
            if (addSub)
                sel.addAll(addPos);
        }
        
        separateViewItems(Flags.empty(),sel);
        ArrayList<BItemId> bIdsUpdate=new ArrayList<>();
        _appendBasketItemIds(sel,bIdsUpdate);
        Map<BItemId,OFMLUpdateState> bResult=m_basket.updateBasketArticles(bIdsUpdate,priceDate,catalogs,mode);
        if (bResult==null)
            return null;
        
        Map<VItemId,OFMLUpdateState> result=new HashMap<>(bResult.size());
        for (Entry<BItemId,OFMLUpdateState> entry : bResult.entrySet())
        {
            BItemId bItemId=entry.getKey();
            BasketViewItem vitm=_getViewItem(bItemId);
            if (vitm==null) {
                if (!isPartOfCollapsedSetArticle(bItemId))
                    throw new InconsistentStateException("no view item found for basket item");
                continue;
            }
            result.put(vitm.getItemId(),entry.getValue());
        }
        return result;
    }
    
    public Map<VItemId,VItemId> convertToUserArticles(Collection<VItemId> vIds, Flags<OperationMode> mode)
            throws UnknownItemIdException, FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(vIds);
        separatePlanningItems(Flags.empty(),sel);

        Set<VItemId> addPos=findAdditionalSubPositions(sel,
            new Flags<OperationMode>(OperationMode._ArticlesOnly,OperationMode._NoUserArticles),""
        );
        if (!addPos.isEmpty()) {
            boolean addSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu=i18n(
                    "There are one or more sub-positions that haven't been\n"+
                    "selected for conversion to manual articles. Are they to\n"+
                    "be converted too?"
                );
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel)
                    return null;
                else
                    addSub=(but==Button.Yes);
            }
            else addSub=mode.test(OperationMode.SubPositions);
            if (addSub)
                sel.addAll(addPos);
        }
        
        separateViewItems(Flags.empty(),sel);
        ArrayList<BItemId> bItemIds=new ArrayList<>();
        _appendBasketItemIds(sel,bItemIds);
        
        // Basket IDs are captured before the conversion, because a converted item can lose its
        // view item and could not be resolved afterwards.
        Map<VItemId,BItemId> origBItemIds=new HashMap<>(vIds.size());
        for (VItemId vitmId : vIds)
            origBItemIds.put(vitmId,tryGetBItemId(vitmId));
        Map<BItemId,BItemId> newIds=m_basket.convertToUserArticles(bItemIds,mode);
        if (newIds==null)
            return null;
        
        Map<VItemId,VItemId> result=new HashMap<>();
        // Maps every requested ID, planning items included: an ID whose view item still exists
        // maps to itself; one whose item is gone and had no basket reference maps to NULL;
        // otherwise the original basket ID is looked up in newIds (kept if absent) and mapped to
        // its view item. Example: V1 referenced B1, the basket replaced B1 by B2, and B2 is shown
        // as V7, so V1 maps to V7.
        for (VItemId vitmId : vIds)
        {
            BasketViewItem vitm=_getItem(vitmId);
            if (vitm!=null) {
                result.put(vitmId,vitmId); // view item not converted
                continue;
            }
            BItemId bItemId=origBItemIds.get(vitmId);
            if (bItemId.isNull()) {
                result.put(vitmId,VItemId.NULL); // no item ID
                continue;
            }
            
            BItemId newId=newIds.getOrDefault(bItemId,bItemId);
            vitm=_getViewItem(newId);
            if (vitm==null) {
                result.put(vitmId,VItemId.NULL); // no view item for converted item
                continue;
            }
            result.put(vitmId,vitm.getItemId());
        }
        return result;
    }
    
    /**
     * Same flow and result mapping as convertToUserArticles; the sub-position search additionally
     * skips basket articles, OCD articles and user articles, leaving partial plannings and
     * aggregates.
     */
    public Map<VItemId,VItemId> splitUpCompositeArticles(Collection<VItemId> vIds, Flags<OperationMode> mode)
            throws UnknownItemIdException, FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(vIds);
        separatePlanningItems(Flags.empty(),sel);
        
        Flags<OperationMode> fwd=new Flags<OperationMode>(OperationMode._ArticlesOnly,
                        OperationMode._NoUserArticles,OperationMode._NoSimpleArticles);
        Set<VItemId> addPos=findAdditionalSubPositions(sel,fwd,"");
        if (!addPos.isEmpty()) {
            boolean addSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu=i18n(
                    "There are one or more sub-positions that haven't been\n"+
                    "selected for conversion to ordinary articles. Are they to\n"+
                    "be converted too?"
                );
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel)
                    return null;
                else
                    addSub=(but==Button.Yes);
            }
            else addSub=mode.test(OperationMode.SubPositions);
            if (addSub)
                sel.addAll(addPos);
        }
        
        separateViewItems(Flags.empty(),sel);
        ArrayList<BItemId> bItemIds=new ArrayList<>();
        _appendBasketItemIds(sel,bItemIds);
        
        Map<VItemId,BItemId> origBItemIds=new HashMap<>(vIds.size());
        for (VItemId vitmId : vIds)
            origBItemIds.put(vitmId,tryGetBItemId(vitmId));
        Map<BItemId,BItemId> newIds=m_basket.splitUpCompositeArticles(bItemIds,mode);
        if (newIds==null)
            return null;
        
        Map<VItemId,VItemId> result=new HashMap<>();
        for (VItemId vitmId : vIds)
        {
            BasketViewItem vitm=_getItem(vitmId);
            if (vitm!=null) {
                result.put(vitmId,vitmId); // view item not converted
                continue;
            }
            BItemId bItemId=origBItemIds.get(vitmId);
            if (bItemId.isNull()) {
                result.put(vitmId,VItemId.NULL); // no item ID
                continue;
            }
            
            BItemId newId=newIds.getOrDefault(bItemId,bItemId);
            vitm=_getViewItem(newId);
            if (vitm==null) {
                result.put(vitmId,VItemId.NULL); // no view item for converted item
                continue;
            }
            result.put(vitmId,vitm.getItemId());
        }
        return result;
    }
    
    /**
     * No dialog here: sub-positions are added only when the SubPositions flag is set. Planning
     * items are removed and price sums dropped before the basket call.
     */
    public boolean addToSetArticle(Collection<VItemId> selItemIds, Flags<OperationMode> mode)
            throws UnknownItemIdException, FeatureNotEnabledException, ArgumentException,
                InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(selItemIds);
        separatePlanningItems(Flags.empty(),sel);
        
        if (mode.test(OperationMode.SubPositions))
        {
            Set<VItemId> addPos=findAdditionalSubPositions(sel,Flags.empty(),"");
            sel.addAll(addPos);
        }
        separateViewItems(Flags.empty(),sel);
        ArrayList<BItemId> bItemIds=new ArrayList<>();
        _appendBasketItemIds(sel,bItemIds);
        
        return m_basket.addToSetArticle(bItemIds,mode);
    }
    
    /**
     * Same selection handling as addToSetArticle, asking the basket to remove the items from their
     * set-article.
     */
    public boolean removeFromSetArticle(Collection<VItemId> selItemIds, Flags<OperationMode> mode)
            throws UnknownItemIdException, FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(selItemIds);
        separatePlanningItems(Flags.empty(),sel);
        
        if (mode.test(OperationMode.SubPositions))
        {
            Set<VItemId> addPos=findAdditionalSubPositions(sel,Flags.empty(),"");
            sel.addAll(addPos);
        }
        separateViewItems(Flags.empty(),sel);
        ArrayList<BItemId> bItemIds=new ArrayList<>();
        _appendBasketItemIds(sel,bItemIds);
        
        return m_basket.removeFromSetArticle(bItemIds,mode);
    }
    
    public boolean regenerateImages(Collection<VItemId> selItemIds, Flags<OperationMode> mode, int pixels)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Validates every argument before any lookup, and hidden items count as unknown. Duplicate
     * view IDs are collapsed; each basket item may be referenced by only one of the given view
     * items, and items without a basket reference contribute nothing. In compact merge mode the
     * calculation is forced to sum up composites and group sub-articles.
     */
    public DispRef<IGroupCalculation> newGroupCalculation(Collection<VItemId> itemIds, String ppName,
            Flags<GroupCalculationFlag> flags) throws UnknownItemIdException, InvalidUnicodeIdentifierException,
                NameNotFoundException, FeatureNotEnabledException, InconsistentStateException
    {
        checkDisposed();
        if (itemIds==null || itemIds.contains(null))
            throw new NullArgumentException("itemIds");
        if (ppName==null)
            throw new NullArgumentException("ppName");
        if (flags==null)
            throw new NullArgumentException("flags");
        
        Map<VItemId,BasketViewItem> viewItems=new HashMap<>();
        for (VItemId itemId : itemIds)
        {
            BasketViewItem item=getItem(itemId);
            if (item.shouldBeHidden())
                throw new UnknownItemIdException(itemId);
            viewItems.putIfAbsent(itemId,item);
        }
        
        Basket bsk=m_basket;
        Map<BItemId,BasketItem> basketItems=new HashMap<>();
        for (BasketViewItem item : viewItems.values())
        {
            if (!(item instanceof BasketRefViewItem))
                continue;
            for (BItemId bItemId : ((BasketRefViewItem)item).getBasketItemIds())
                if (basketItems.putIfAbsent(bItemId,bsk._getItem(BasketItem.class,bItemId))!=null)
                    throw new InconsistentStateException(
                        "basket item %s referenced by multiple view items",bItemId);
        }
        if (m_mergeMode.isCompact())
            flags=flags.set(GroupCalculationFlag.SumUpComposite,GroupCalculationFlag.GroupSubArticles);
        // The price calculation named ppName builds the group calculation from the collected
        // basket items and the adjusted flags.
        return bsk.getPriceCalculation(ppName)
            .newGroupCalculation(new GroupCalculationData(bsk,basketItems.values(),ppName,flags));
    }
    
    /**
     * Public counterpart of _getViewItem that throws for basket IDs without a view item.
     */
    @Override
    public BasketViewItem getViewItem(BItemId bItemId) throws UnknownItemIdException
    {
        checkDisposed();
        BasketViewItem item=_getViewItem(bItemId);
        if (item==null)
            throw new UnknownItemIdException(bItemId);
        return item;
    }
    
    /**
     * A basket ID without a view item is logged as a warning and gives VItemId.NULL rather than an
     * exception.
     */
    public VItemId getPlanningArticleItemId(ObjectPath path)
    {
        checkDisposed();
        BItemId itmId=m_basket.getPlanningArticleItemId(path);
        if (itmId.isNull())
            return VItemId.NULL;
        BasketViewItem item=m_bItemIdMap.get(itmId);
        if (item==null) {
            log().warnp("no view item found for planning article item");
            return VItemId.NULL;
        }
        return item.getItemId();
    }
    
    /**
     * Changes the inactive (alternative or optional) state of positions. Planning articles are
     * moved out of sel up front, while planning folders stay in it because _ArticlesOnly is
     * passed.
     */
    public boolean changeInactivePositionState(Collection<VItemId> selItemIds, Flags<OperationMode> mode,
            String swCtx, boolean dropUpdates, Optional<Boolean> subCategory) throws UnknownItemIdException,
            FeatureNotEnabledException, ArgumentException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(selItemIds);
        Set<VItemId> planItems=separatePlanningItems(OperationMode._ArticlesOnly.flags(),sel);
        
        Set<VItemId> foldItems=Collections.emptySet();
        // With AskSubPositions, basket folders are taken out of the selection: they are not
        // themselves sent to the basket, but their qualifying sub-positions are added further down
        // without another question.
        if (mode.test(OperationMode.AskSubPositions))
            foldItems=separateBasketFolderItems(sel);
        
        Flags<OperationMode> subOpts=new Flags<>(OperationMode._PlanningFolderOk,
                OperationMode._ArticlesOnly,OperationMode._NoImplSelPositions);
        // dropUpdates picks the direction: true converts to inactive positions, so sub-positions
        // already inactive in swCtx are skipped; false converts back, so only sub-positions
        // currently inactive are offered.
        subOpts=subOpts.set(dropUpdates ? OperationMode._NoAltArticles : OperationMode._NoNonAltArticles);
        Set<VItemId> addPos=findAdditionalSubPositions(sel,subOpts,swCtx);
        
        if (!addPos.isEmpty()) {
            boolean chgSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu;
                if (dropUpdates) {
                    // An empty subCategory names the target state 'inactive'; true names it
                    // 'optional', false 'alternative'.
                    MsgStr stName=!subCategory.isPresent() ? i18n("inactive")
                            : (subCategory.get() ? i18n("optional") : i18n("alternative"));
                    qu=i18n(
                        "There are one or more sub-positions that have not\n"+
                        "been selected for conversion to %1 positions.\n"+
                        "Are they to be converted too?"
                    ).arg(stName);
                }
                else
                {
                    qu=i18n(
                        "There are one or more sub-positions that have not\n"+
                        "been selected for conversion from alternative or\n"+
                        "optional positions. Are they to be converted too?"
                    );
                }
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel) return false;
                chgSub=(but==Button.Yes);
            }
            else chgSub=mode.test(OperationMode.SubPositions);
            if (chgSub)
                sel.addAll(addPos);
        }
        
        // The four-argument overload adds the separated folders' qualifying sub-positions straight
        // into sel and removes any folder IDs from it again.
        if (mode.test(OperationMode.AskSubPositions))
            findAdditionalSubPositions(foldItems,subOpts,swCtx,sel);
        
        // Allows planning folders in the assertion and removes price sums from sel.
        separateViewItems(OperationMode._PlanningFolderOk.flags(),sel);
        ArrayList<BItemId> bItemIds=new ArrayList<>();
        // Planning articles precede the rest in the list handed to the basket.
        _appendBasketItemIds(planItems,bItemIds);
        _appendBasketItemIds(sel,bItemIds);
        
        return m_basket.changeInactivePositionState(bItemIds,mode,swCtx,dropUpdates,subCategory);
    }
    
    /**
     * Returns false only when the user cancels the sub-position question; once past that it
     * returns true regardless of what the basket does.
     */
    public boolean mergeBasketArticles(Collection<VItemId> selItemIds, Flags<OperationMode> mode)
            throws UnknownItemIdException, FeatureNotEnabledException,
                DigestMismatchException, DigestCollisionException, InconsistentStateException
    {
        checkDisposed();
        Set<VItemId> sel=newVItemIdSet(selItemIds);
        separatePlanningItems(Flags.empty(),sel);
        
        Set<VItemId> addPos=findAdditionalSubPositions(sel,Flags.empty(),"");
        if (!addPos.isEmpty()) {
            boolean addSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession()) {
                MsgStr qu=i18n(
                    "There are one or more sub-positions that have not been\n"+
                    "selected for merging. Are they to be merged too?"
                );
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel) return false;
                addSub=(but==Button.Yes);
            }
            else addSub=mode.test(OperationMode.SubPositions);
            if (addSub)
                sel.addAll(addPos);
        }
        
        separateViewItems(Flags.empty(),sel);
        // sel iterates in ID order, so the IDs are re-ordered by the table: a selection {C, A}
        // with A listed before C is passed to the basket as [A, C].
        List<VItemId> orderedIds=new ArrayList<>(sel.size());
        for (VItemId itemId : getTable())
            if (sel.contains(itemId))
                orderedIds.add(itemId);
        assert orderedIds.size()==sel.size();
        
        ArrayList<BItemId> bItemIds=new ArrayList<>(orderedIds.size());
        _appendBasketItemIds(orderedIds,bItemIds);
        
        m_basket.mergeBasketArticles(bItemIds);
        return true;
    }
    
    //-- View configuration
    
    @Override public ViewId getViewId() { return m_viewId; }
    
    /**
     * Null and empty names are rejected before the editability check.
     */
    @Override
    public void setViewName(String name) throws ArgumentException, ReadOnlyException
    {
        checkDisposed();
        if (name==null)
            throw new NullArgumentException("name");
        if (name.isEmpty())
            throw new ArgumentException("name","must not be empty");
        checkViewConfigEditable();
        m_viewName=name;
    }
    
    @Override public String getViewName() { return m_viewName; }
    
    /**
     * The standard view can be neither removed nor reconfigured; every other view ID can.
     */
    @Override
    public boolean isViewRemovable()
    {
        checkDisposed();
        return !m_viewId.equals(IBasketViewConfig.STANDARD_VIEW_ID);
    }
    
    @Override
    public boolean isViewConfigEditable()
    {
        return !m_viewId.equals(IBasketViewConfig.STANDARD_VIEW_ID);
    }
    
    /**
     * Only Sorted and Planning are accepted. A real switch builds a new mode implementation with
     * an unsorted sort spec, so a previous sort order is dropped, recomputes the effective expand
     * flags because the effective merge mode depends on the display mode, posts an event and
     * rebuilds the tree. Setting the current mode does nothing.
     */
    @Override
    public void setDisplayMode(DisplayMode displMode) throws ArgumentException, ReadOnlyException
    {
        checkDisposed();
        if (displMode!=DisplayMode.Sorted && displMode!=DisplayMode.Planning)
            throw new ArgumentException("displMode","invalid display mode: %s",displMode);
        checkViewConfigEditable();
        if (m_displModeImpl.displayMode!=displMode) {
            m_displModeImpl=newDisplayModeImpl(displMode,BasicBasketViewSortSpec.UNSORTED);
            updateEffectiveExpandFlags();
            notifyDisplayModeChanged();
            reload();
        }
    }
    
    @Override public DisplayMode getDisplayMode() { return m_displModeImpl.displayMode; }
    
    /**
     * This and the following expand and visibility setters share one pattern: the standard view is
     * read-only, an unchanged value does nothing, and a change rebuilds the whole tree through
     * expandModeChanged and posts an event.
     */
    @Override
    public void setExpandGroups(boolean expand) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_expandGroups!=expand) {
            m_expandGroups=expand;
            expandModeChanged();
        }
    }
    
    @Override public boolean getExpandGroups() { return m_expandGroups; }
    
    @Override
    public void setExpandPlanningFolders(boolean expand) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_expandPlanningFolders!=expand) {
            m_expandPlanningFolders=expand;
            expandModeChanged();
        }
    }
    
    @Override public boolean getExpandPlanningFolders() { return m_expandPlanningFolders; }
    
    @Override
    public void setExpandBasketFolders(boolean expand) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_expandBasketFolders!=expand) {
            m_expandBasketFolders=expand;
            expandModeChanged();
        }
    }
    
    @Override public boolean getExpandBasketFolders() { return m_expandBasketFolders; }
    
    @Override
    public void setExpandPartialPlannings(boolean expand) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_expandPartialPlannings!=expand) {
            m_expandPartialPlannings=expand;
            expandModeChanged();
        }
    }
    
    @Override public boolean getExpandPartialPlannings() { return m_expandPartialPlannings; }
    
    @Override
    public void setExpandAggregates(boolean expand) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_expandAggregates!=expand) {
            m_expandAggregates=expand;
            expandModeChanged();
        }
    }
    
    @Override public boolean getExpandAggregates() { return m_expandAggregates; }
    
    @Override
    public void setTextItemsVisible(boolean visible) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_textItemsVisible!=visible) {
            m_textItemsVisible=visible;
            expandModeChanged();
        }
    }
    
    @Override public boolean getTextItemsVisible() { return m_textItemsVisible; }
    
    @Override
    public void setNonOfferArticlesVisible(boolean visible) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_nonOfferArticlesVisible!=visible) {
            m_nonOfferArticlesVisible=visible;
            expandModeChanged();
        }
    }
    
    @Override public boolean getNonOfferArticlesVisible() { return m_nonOfferArticlesVisible; }
    
    @Override
    public void setNonOrderArticlesVisible(boolean visible) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (m_nonOrderArticlesVisible!=visible) {
            m_nonOrderArticlesVisible=visible;
            expandModeChanged();
        }
    }
    
    @Override public boolean getNonOrderArticlesVisible() { return m_nonOrderArticlesVisible; }
    
    /**
     * The stored mode is kept in planning mode too, although getMergeMode reports None there; a
     * change still rebuilds the tree in either display mode.
     */
    @Override
    public void setMergeMode(MergeMode mode) throws ReadOnlyException
    {
        checkDisposed();
        if (mode==null)
            throw new NullArgumentException("mergeMode");
        checkViewConfigEditable();
        if (m_mergeMode!=mode) {
            m_mergeMode=mode;
            expandModeChanged();
        }
    }
    
    /**
     * A stored Compact mode, for example, reads as None while the planning display mode is active.
     */
    @Override
    public MergeMode getMergeMode()
    {
        return (m_displModeImpl.displayMode==DisplayMode.Sorted) ? m_mergeMode : MergeMode.None;
    }
    
    /**
     * isColumnVisible rejects unknown column IDs before any change. Adding appends the column at
     * the end, which listeners learn as an add followed by a move before ColumnId.NULL. Both
     * directions tell the basket that this view changed.
     */
    @Override
    public void setColumnVisible(ColumnId colId, boolean visible) throws ArgumentException, ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (isColumnVisible(colId)==visible)
            return;
        if (visible) {
            m_visCols.add(colId);
            m_bskViewCfgChL.invoke(log(),l -> {
                l.visibleColumnAdded(colId);
                l.visibleColumnMoved(colId,ColumnId.NULL);
            });
        }
        else {
            m_visCols.remove(colId);
            m_bskViewCfgChL.invoke(log(),l -> l.visibleColumnRemoved(colId));
        }
        m_basket.viewChanged(this);
    }
    
    @Override
    public boolean isColumnVisible(ColumnId colId) throws ArgumentException
    {
        checkValidColumnId(colId);
        return m_visCols.contains(colId);
    }
    
    /**
     * Read-only wrapper of the live list, so it reflects later changes.
     */
    @Override
    public List<ColumnId> getVisibleColumns()
    {
        return Collections.unmodifiableList(m_visCols);
    }
    
    /**
     * Example with [A, B, C, D]: moving A before D removes A, so D's index drops from 3 to 2, and
     * inserts at 2, giving [B, C, A, D]; moving D before B inserts at 1, giving [A, D, B, C]. A
     * NULL beforeId moves the column to the end.
     */
    @Override
    public void moveColumnBefore(ColumnId colId, ColumnId beforeId) throws ArgumentException, ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        if (colId.equals(beforeId))
            throw new ArgumentException("id,beforeId","must not be equal");
        int index=m_visCols.indexOf(colId);
        if (index==-1)
            throw new ArgumentException("id","not a visible column");
        if (beforeId.isNull()) {
            m_visCols.remove(index);
            m_visCols.add(colId);
        }
        else {
            int beforeIndex=m_visCols.indexOf(beforeId);
            if (beforeIndex==-1)
                throw new ArgumentException("beforeId","not a visible column");
            if (index==beforeIndex)
                throw new ArgumentException("id,beforeId","must not be equal");
            m_visCols.remove(index);
            // Removing an earlier element shifts the target one place to the left.
            if (index<beforeIndex)
                --beforeIndex;
            m_visCols.add(beforeIndex,colId);
        }
        m_bskViewCfgChL.invoke(log(),l -> l.visibleColumnMoved(colId,beforeId));
        m_basket.viewChanged(this);
    }
    
    /**
     * Turning auto widths on discards stored widths, so turning them off again starts with none.
     * Only the basket is told; no editability check or event is involved.
     */
    @Override
    public void setAutoColumnWidth(boolean auto)
    {
        checkDisposed();
        if (m_autoColWidth!=auto) {
            m_autoColWidth=auto;
            if (auto)
                m_colWidths.clear();
            m_basket.viewChanged(this);
        }
    }
    
    @Override public boolean isAutoColumnWidth() { return m_autoColWidth; }
    
    /**
     * Only visible columns accept a width; while auto widths are on the call is ignored, and
     * otherwise the width is stored as given.
     */
    @Override
    public void setColumnWidth(ColumnId colId, int width) throws ArgumentException
    {
        if (!m_visCols.contains(colId))
            throw new ArgumentException("id","not a visible column");
        if (!m_autoColWidth) {
            m_colWidths.put(colId,width);
            m_basket.viewChanged(this);
        }
    }
    
    /**
     * -1 stands for no explicit width, either because auto mode is on or because none was stored.
     */
    @Override
    public int getColumnWidth(ColumnId colId) throws ArgumentException
    {
        if (!m_visCols.contains(colId))
            throw new ArgumentException("id","not a visible column");
        if (m_autoColWidth)
            return -1;
        Integer width=m_colWidths.get(colId);
        return (width!=null) ? width.intValue() : -1;
    }
    
    /**
     * Empty in auto mode even if widths were loaded from the config; otherwise a read-only view of
     * the stored widths.
     */
    @Override
    public Map<ColumnId,Integer> getColumnWidths()
    {
        return m_autoColWidth ? Collections.emptyMap() : Collections.unmodifiableMap(m_colWidths);
    }
    
    /**
     * Planning mode always answers UNSORTED.
     */
    @Override public IBasketViewSortSpec getSortSpec() { return m_displModeImpl.getSortSpec(); }
    
    public void addChangeListener(IBasketViewConfigChangeListener l) { m_bskViewCfgChL.add(l); }
    public void removeChangeListener(IBasketViewConfigChangeListener l) { m_bskViewCfgChL.remove(l); }
    
    /**
     * Unlike the expand setters, this has no unchanged-value shortcut and posts no event; the tree
     * is kept and only the attached views are told to reload, inside a notification context.
     */
    @Override
    public void setHiddenDiscounts(boolean hidden) throws ReadOnlyException
    {
        checkDisposed();
        checkViewConfigEditable();
        try (var ctx=deferNotifications())
        {
            m_hiddenDiscounts=hidden;
            m_notifier.reload();
        }
    }
    
    @Override public boolean getHiddenDiscounts() { return m_hiddenDiscounts; }
    
    /**
     * Rebuilds the tree even when mode equals the current one.
     */
    @Override
    public void setSetArticleMode(SetArticleMode mode) throws ReadOnlyException
    {
        checkDisposed();
        if (mode==null)
            throw new NullArgumentException("mode");
        checkViewConfigEditable();
        m_setArtMode=mode;
        expandModeChanged();
    }
    
    @Override public SetArticleMode getSetArticleMode() { return m_setArtMode; }
    
    @Override
    public void setAddToExistingProjects(boolean add)
    {
        throw new UnsupportedOperationException("BasketView.setAddToExistingProjects() called");
    }
    
    @Override
    public boolean getAddToExistingProjects()
    {
        throw new UnsupportedOperationException("BasketView.getAddToExistingProjects() called");
    }
    
    /**
     * Effective values: false in compact merge mode whatever was stored.
     */
    @Override public boolean testExpandPartialPlannings() { return m_effExpandPartialPlannings; }
    @Override public boolean testExpandAggregates() { return m_effExpandAggregates; }
    
    /**
     * DescrType.validate runs before the editability check, so invalid flags raise
     * ArgumentException even on the standard view. A change re-sorts all items in sorted mode and
     * does nothing else in planning mode.
     */
    @Override
    public void setArticleDescriptionMode(Flags<DescrType> mode) throws ArgumentException, ReadOnlyException
    {
        checkDisposed();
        Flags<DescrType> descrMode=DescrType.validate(mode);
        checkViewConfigEditable();
        if (!m_artDescrMode.equals(descrMode)) {
            m_artDescrMode=descrMode;
            m_displModeImpl.articleDescriptionModeChanged();
        }
    }
    
    @Override public Flags<DescrType> getArticleDescriptionMode() { return m_artDescrMode; }
    
    /*package*/
    BasketViewItem _getItem(VItemId vItemId)
    {
        // Returns null for unknown IDs. The assertion checks the invariant that each map key
        // equals its item's own ID.
        assert vItemId!=null;
        BasketViewItem item=m_vItemIdMap.get(vItemId);
        assert item==null || vItemId.equals(item.getItemId());
        return item;
    }
    
    /*package*/
    BasketViewItem _getViewItem(BItemId bItemId)
    {
        // An item referencing several basket items is registered under each of them, so several
        // keys can map to one item; the assertion checks that the found item lists the key.
        assert bItemId!=null;
        BasketRefViewItem item=m_bItemIdMap.get(bItemId);
        assert item==null || item.getBasketItemIds().contains(bItemId);
        return item;
    }
    
    /*package*/
    boolean isColumnReferenced(ColumnId colId)
    {
        // Sorted mode also counts columns used by the sort spec.
        return m_displModeImpl.isColumnReferenced(colId);
    }
    
    /*package*/
    boolean isSortedView()
    {
        return m_displModeImpl.isSortedView();
    }
    
    /*package*/
    Comparator<BasketViewItem> getItemComparator()
    {
        return m_displModeImpl.getItemComparator();
    }
    
    /*package*/
    int getViewXmlVersion()
    {
        // Derives the format version from the configuration: planning gives 1; sorted gives 2 for
        // the None, SubArticles and Compact merge modes and 4 for the others; BreakUp set-article
        // mode then raises any version to at least 5. Example: sorted, Compact, text items visible
        // gives 2, raised to 4 by the visibility rule below.
        int version;
        final DisplayMode dmode=getDisplayMode();
        switch (dmode) {
        case Planning:      version=1; break;
        case Sorted:
            switch (getMergeMode())
            {
            case None:      version=2; break;
            case SubArticles:version=2; break;
            case Compact:   version=2; break;
            case Articles:  version=4; break;
            case Composites: version=4; break;
            case CompositesStrict: version=4; break;
            case ArticlesCompact: version=4; break;
            default:
                throw new AssertionError(getMergeMode());
            }
            // The defaults are text items hidden and non-offer and non-order articles shown, which
            // are exactly the settings saveDisplayMode leaves out of the file.
            if (!m_textItemsVisible && m_nonOfferArticlesVisible && m_nonOrderArticlesVisible)
                break;
            // visibility settings beyond the defaults need at least version 4
            version=Math.max(version,4);
            break;
        default: throw new AssertionError(dmode);
        }
        if (m_setArtMode==SetArticleMode.BreakUp)
            return Math.max(version,5);
        return version;
    }
    
    /*package*/
    FolderViewItem addFolderItem(XMLStreamReader xml, VItemId father) throws XMLSchemaException, InconsistentStateException
    {
        // Loader callback: reads the item's IDs and creates the folder under father; a NULL father
        // makes the new folder the top folder.
        Triple<VItemId,BasketViewItem,BItemId> p=getAddItemParams(xml,father,true);
        FolderViewItem item=FolderViewItem.newInstance(p.getFirst(),this,p.getSecond(),p.getThird());
        if (father.isNull())
            m_topFolder=item;
        return item;
    }

    /*package*/
    ArticleViewItem addArticleItem(XMLStreamReader xml, VItemId father) throws XMLSchemaException, InconsistentStateException
    {
        Triple<VItemId,BasketViewItem,BItemId> p=getAddItemParams(xml,father,true);
        return ArticleViewItem.newInstance(p.getFirst(),this,p.getSecond(),p.getThird());
    }
    
    /*package*/
    MergedArticleViewItem addMergedArticleItem(XMLStreamReader xml, VItemId father) throws XMLSchemaException, InconsistentStateException
    {
        // Merged items carry no basketId attribute; their merge digest is read as base64 from the
        // 'digest' attribute.
        Triple<VItemId,BasketViewItem,BItemId> p=getAddItemParams(xml,father,false);
        Digest gDigest=XML.<Digest>getAttribute(xml,"digest",XML.base64Parser());
        return MergedArticleViewItem.newInstance(p.getFirst(),this,p.getSecond(),gDigest);
    }

    /*package*/
    AddTextViewItem addAddTextItem(XMLStreamReader xml, VItemId father) throws XMLSchemaException, InconsistentStateException
    {
        Triple<VItemId,BasketViewItem,BItemId> p=getAddItemParams(xml,father,true);
        return AddTextViewItem.newInstance(p.getFirst(),this,p.getSecond(),p.getThird());
    }

    /*package*/
    PriceSumViewItem addPriceSumItem(XMLStreamReader xml, VItemId father) throws XMLSchemaException, InconsistentStateException
    {
        // Price sums reference no basket item, so no basketId attribute is read.
        Triple<VItemId,BasketViewItem,BItemId> p=getAddItemParams(xml,father,false);
        return PriceSumViewItem.newInstance(p.getFirst(),this,p.getSecond());
    }
    
    /*package*/
    void updatePositionNumbers()
    {
        // Needs a top folder; without one it only logs at debug level. In a sorted view every
        // item's children are sorted first, so the numbering follows the displayed order.
        FolderViewItem topFolder=m_topFolder;
        if (expectNonNull(topFolder))
        {
            if (isSortedView())
                for (BasketViewItem item : m_vItemIdMap.values())
                    item.sortChildren(null /* no comparator, use default item comparator */);
            topFolder.updateChildPositionNumbers();
        }
    }
    
    /*package*/
    void readAppData(BSKReader xml) throws XMLStreamException
    {
        // Replaces any application data held so far.
        m_appDataRoot=xml.readAppData();
    }
    
    /*package*/
    int getItemCount()
    {
        // One for the top folder plus its total child count; 0 before a tree exists.
        return (m_topFolder!=null) ? 1+m_topFolder.getTotalChildCount() : 0;
    }
    
    /*package*/
    void _addBasketViewItem(BasketViewItem item) throws InconsistentStateException
    {
        // Keeps the ID map unique: a duplicate ID throws before views are notified, and the
        // existing entry is left in place.
        VItemId vItemId=item.getItemId();
        if (m_vItemIdMap.putIfAbsent(vItemId,item)!=null)
            throw new InconsistentStateException("ID of new view item already in use");
        m_notifier.itemAdded(vItemId);
    }
    
    /*package*/
    void _removeBasketViewItem(BasketViewItem item) throws InconsistentStateException
    {
        VItemId vItemId=item.getItemId();
        // The two-argument remove only succeeds when the ID is mapped to this very item, so a
        // different item registered under the same ID is never dropped.
        if (!m_vItemIdMap.remove(vItemId,item))
            throw new InconsistentStateException("ID of removed view item not found, or mapped to another item");
        m_notifier.itemRemoved(vItemId);
    }
    
    /*package*/
    void _addBasketRefViewItem(BItemId bItemId, BasketRefViewItem item) throws InconsistentStateException
    {
        // Only one view item may stand for a given basket item ID; a second registration throws
        // and leaves the first in place.
        if (m_bItemIdMap.putIfAbsent(bItemId,item)!=null)
            throw new InconsistentStateException("there is already an(other) item registered for the same basket item ID");
    }
    
    /*package*/
    void _removeBasketRefViewItem(BItemId bItemId, BasketRefViewItem item) throws InconsistentStateException
    {
        if (!m_bItemIdMap.remove(bItemId,item))
            throw new InconsistentStateException("basket item ID of removed basket reference view item not found, or mapped to another item");
    }
    
    /*package*/
    ViewNotifier getNotifier() { return m_notifier; }
    
    /*package*/
    boolean inDeferNotifications()
    {
        // True while any notification context is open.
        return m_notifyCtx!=null;
    }
    
    @Override
    public NotificationContext deferNotifications()
    {
        // Contexts form a stack: each new one remembers the current one and becomes current.
        // Closing restores the remembered one, and only the outermost close delivers
        // notifications. Example: A opened, then B; closing B makes A current without delivering,
        // closing A empties the stack and delivers. Contexts must be closed in reverse order of
        // opening.
        return m_notifyCtx=new NotificationContext(m_notifyCtx);
    }
    
    /*package*/
    boolean isDisposed() { return m_disposed; }
    /*package*/
    void checkDisposed() throws ObjectDisposedException
    {
        if (m_disposed)
            throw new ObjectDisposedException(this);
    }
    
    /*package*/ ISession getSession() { return m_session; }
    /*package*/ ILogger log() { return Logger.get(getSession(),LOG_FACILITY.get()); }
    /*package*/ IOFMLManager getOFMLManager() { return m_ofmlMng; }
    /*package*/ FolderViewItem getTopFolder() { return m_topFolder; }
    
    /*package*/
    Document getAppDataDoc()
    {
        // The DOM document is created on first use and owns all application data nodes of this
        // view.
        checkDisposed();
        if (m_appDataDoc==null)
            m_appDataDoc=XML.newDOMDocument();
        return m_appDataDoc;
    }
    
    /*package*/
    Pair<Element,Element> getAppDataNode(Element root, String filter, boolean create)
    {
        return Basket.getAppDataNode(getAppDataDoc(),root,filter,create);
    }
    
    /** Finds basket items referenced by merged view items whose merge digest no longer matches. */
    /*package*/
    Collection<BItemId> findInvalidMergedViewItemReferences()
        throws BasketViewUpdateException, InconsistentStateException
    {
        // Planning mode has no merged items and answers with an empty set.
        return m_displModeImpl.findInvalidMergedViewItemReferences();
    }
    
    /*package*/ 
    void postEvent(Function<ObjectKey,BasketEvent> createEvent)
    {
        // The event factory receives the project key of the basket's project, so each event
        // identifies the project whose view changed.
        ObjectKey prjKey=m_basket.getProject().getProjectKey();
        m_session.getEventDispatcher().postEvent(createEvent.apply(prjKey));
    }
    
    //-- Miscellaneous private helper methods
    
    private DisplayModeImpl newDisplayModeImpl(DisplayMode displMode, IBasketViewSortSpec sort)
    {
        // The sort spec is used only by the sorted mode.
        switch (displMode) {
        case Planning: return new PlanningDisplayModeImpl();
        case Sorted: return new SortedDisplayModeImpl(sort);
        case Undefined:
            throw new IllegalArgumentException("displMode: must not be undefined");
        default: throw new AssertionError(displMode);
        }
    }
    
    /**
     * Field order matters: the display mode implementation and the merge mode must be set before
     * updateEffectiveExpandFlags, which reads the effective merge mode from both.
     */
    private void copyConfig(IBasketViewConfig cfg) throws ArgumentException
    {
        m_viewId=cfg.getViewId();
        m_viewName=cfg.getViewName();
        m_hiddenDiscounts=cfg.getHiddenDiscounts();
        m_displModeImpl=newDisplayModeImpl(cfg.getDisplayMode(),cfg.getSortSpec());
        m_expandGroups=cfg.getExpandGroups();
        m_expandPlanningFolders=cfg.getExpandPlanningFolders();
        m_expandBasketFolders=cfg.getExpandBasketFolders();
        m_expandPartialPlannings=cfg.getExpandPartialPlannings();
        m_expandAggregates=cfg.getExpandAggregates();
        m_textItemsVisible=cfg.getTextItemsVisible();
        m_nonOfferArticlesVisible=cfg.getNonOfferArticlesVisible();
        m_nonOrderArticlesVisible=cfg.getNonOrderArticlesVisible();
        m_mergeMode=cfg.getMergeMode();
        updateEffectiveExpandFlags();
        m_autoColWidth=cfg.isAutoColumnWidth();
        m_setArtMode=cfg.getSetArticleMode();
        m_artDescrMode=cfg.getArticleDescriptionMode();
        
        List<ColumnId> visCols=cfg.getVisibleColumns();
        Basket bsk=m_basket;
        // getColumn is called for every configured column before any is added; its result is not
        // used.
        for (ColumnId colId : visCols)
            bsk.getColumn(colId);
        m_visCols.addAll(visCols);
        
        for (ColumnId colId : m_visCols)
        {
            // Only positive widths are stored; a column for which the config throws
            // ArgumentException is logged at debug level and skipped.
            try {
                final int width=cfg.getColumnWidth(colId);
                if (width>0)
                    m_colWidths.put(colId,width);
            }
            catch (ArgumentException ex) { log().debug(ex); /*ignore*/ }
        }
    }
    
    private void addEventListeners()
    {
        // Listens on the session-wide dispatcher, so events of other projects arrive too and are
        // filtered in handleEvent.
        getSession().getEventDispatcher().addEventListener(ProjectLanguageChangeEvent.class,m_projLangChL);
    }
    
    private void removeEventListeners()
    {
        getSession().getEventDispatcher().removeEventListener(ProjectLanguageChangeEvent.class,m_projLangChL);
    }
    
    /**
     * Only events for this basket's project matter. Every item is reported as updated with empty
     * flags, and in a sorted view each item with at least two children also gets a re-sort;
     * everything is delivered as one batch.
     */
    private void handleEvent(ProjectLanguageChangeEvent evt)
    {
        IProject prj=getBasket().getProject();
        if (evt.getProjectKey().equals(prj.getProjectKey())) {
            try (var ctx=deferNotifications())
            {
                ViewNotifier n=m_notifier; boolean sd=isSortedView();
                for (BasketViewItem item : m_vItemIdMap.values()) {
                    VItemId vItemId=item.getItemId();
                    n.itemUpdated(vItemId,Flags.empty());
                    if (sd && item._getChildren().size()>1)
                        n.triggerSortChildren(vItemId);
                }
            }
        }
    }
    
    /** Initialize a freshly created view item and its sub-items. */
    private void initFromBasket(BasketRefViewItem item, BItemId bItemId)
        throws BasketViewUpdateException, InconsistentStateException
    {
        // Builds the subtree depth-first: each sub-item is created at the end of item's child list
        // (null next sibling) and then filled in turn, so the basket's order is kept. An unknown
        // basket ID becomes BasketViewUpdateException, which reload and processPendingActions
        // treat as a failed update.
        assert item.getBasketItemIds().contains(bItemId);
        try
        {
            // show this item's sub-items
            ViewInsertPosition pos=new ViewInsertPosition(item,null);
            List<BItemId> subItemIds=m_basket.getSubItemIds(this,bItemId);
            for (BItemId subItemId : subItemIds) {
                BasketRefViewItem subItem=createItem(pos,subItemId);
                initFromBasket(subItem,subItemId);
            }
        }
        catch (UnknownItemIdException ex) {
            throw new BasketViewUpdateException(ex,"no basket item found for new view item");
        }
    }
    
    /**
     * Starts from an empty view: cleanup drops all items and queued work, then the views are told
     * to reload and the display mode rebuilds the tree from the basket's top folder. If that
     * fails, the view is cleaned again, left without a tree, and an error notification is shown;
     * the batched notifications are delivered when the context closes either way.
     */
    private void reload()
    {
        cleanup();
        try (var ctx=deferNotifications())
        {
            m_notifier.reload();
            m_displModeImpl.initFromBasket();
        }
        catch (BasketViewUpdateException | InconsistentStateException ex) {
            cleanup();
            Notification.error(log(),ex,i18n("Failed to reload basket view."));
        }
    }
    
    /**
     * This and the next three helpers only record an Action; nothing visible changes until
     * processPendingActions. Entries stay in arrival order, which segregatePendingActions relies
     * on to cancel pairs such as an add followed by a remove.
     */
    private void addItem(BItemId bItemId)
    {
        checkDisposed();
        m_pendingActions.add(new Action(ActionType.Add,bItemId,Flags.empty()));
    }
    
    private void removeItem(BItemId bItemId)
    {
        checkDisposed();
        m_pendingActions.add(new Action(ActionType.Remove,bItemId,Flags.empty()));
    }
    
    private void moveItem(BItemId bItemId, boolean reparented)
    {
        checkDisposed();
        ActionType atp=(reparented ? ActionType.Reparent : ActionType.Move);
        m_pendingActions.add(new Action(atp,bItemId,Flags.empty()));
    }
    
    private void updateItem(BItemId bItemId, Flags<UpdateFlag> uflags)
    {
        checkDisposed();
        m_pendingActions.add(new Action(ActionType.Update,bItemId,uflags));
    }
    
    /**
     * The event is posted in finally, so it goes out even if reload throws.
     */
    private void expandModeChanged()
    {
        updateEffectiveExpandFlags();
        try {
            reload();
        }
        finally { notifyExpandModeChanged(); }
    }
    
    /**
     * In a compact merge mode both effective flags are false regardless of the stored ones; in
     * planning mode getMergeMode reports None, so the stored flags apply.
     */
    private void updateEffectiveExpandFlags()
    {
        if (getMergeMode().isCompact()) {
            m_effExpandPartialPlannings=false;
            m_effExpandAggregates=false;
        }
        else {
            m_effExpandPartialPlannings=m_expandPartialPlannings;
            m_effExpandAggregates=m_expandAggregates;
        }
    }
    
    /** Applies the pending actions to the view; falls back to a reload on failure. */
    private void processPendingActions()
    {
        // Must not be re-entered; while the flag is set, itemChanged queues its updates instead of
        // notifying. If the incremental update fails, reload rebuilds the view from the basket and
        // drops whatever was still queued. The flag is cleared in finally, before the notification
        // context closes and delivers the batch.
        if (m_inActionProcessing)
             throw new IllegalStateException();
        try (var ctx=deferNotifications())
        {
            try {
                m_inActionProcessing=true;
                m_displModeImpl.processPendingActions();
            }
            catch (BasketViewUpdateException|InconsistentStateException ex) {
                log().err(ex,"incremental update of basket view failed - trying reload");
                reload();
            }
            finally { m_inActionProcessing=false; }
        }
    }
    
    /** Returns {@code true} if the item given by its Basket item ID is part of a collapsed set-article. */
    private boolean isPartOfCollapsedSetArticle(BItemId bItemId) throws InconsistentStateException
    {
        // Expand and BreakUp show every part, so the answer is false. A basket item that is not a
        // set-article part gives false; in Collapse mode any part gives true; in Dynamic mode the
        // answer is the collapse state of the part's own set-article. A missing item, or a
        // set-article that is not an ISetArticleItem, is logged at debug level and answered false.
        final SetArticleMode mode=m_setArtMode;
        if (mode==SetArticleMode.Expand || mode==SetArticleMode.BreakUp)
            return false;
        try
        {
            BasketItem bitm=m_basket.getItem(bItemId);
            if (!bitm.isSetArticlePart())
                return false;
            else if (mode==SetArticleMode.Collapse)
                return true;
            
            // check whether requested item is within a collapsed set-article in dynamic mode
            BItemId setArtId=bitm.getSetArticleId();
            assert !setArtId.isNull();
            return ((ISetArticleItem)m_basket.getItem(setArtId)).isSetArticleCollapsed(null);
        }
        catch (UnknownItemIdException | ClassCastException ex)
            { log().debug(ex); return false; }
    }
    
    /**
     * Disposes the view item and leaves the maps to the item; an unknown ID throws
     * IllegalArgumentException.
     */
    private void remove(VItemId vItemId)
    {
        BasketViewItem item=m_vItemIdMap.get(vItemId);
        if (item==null)
            throw new IllegalArgumentException("itemId: not found");
        item.dispose();
    }
    
    /** Tries to retrieve the underlying Basket item for {@code bItemId}, and creates a new
     *  view item based on it at the position {@code latePos} (may be {@code null}).
     *  <br><strong>The caller is responsible for initializing the sub-items of the new view item
     *  with their corresponding Basket items, using {@link #initFromBasket(BasketRefViewItem, BItemId)}.</strong> */
    private BasketRefViewItem createItem(ViewInsertPosition latePos, BItemId bItemId)
        throws BasketViewUpdateException, InconsistentStateException
    {
        // Chooses the view item class from the basket item type after checking the interface it
        // needs: planning types become ArticleViewItem, basket article types go to the display
        // mode (which may merge them in sorted mode), folder types become FolderViewItem, and text
        // items become AddTextViewItem. Price sums and undefined types fail an assertion here.
        try {
            BasketItem bitem=m_basket.getItem(bItemId);
            final ItemType fiType=bitem.getItemType();
            
            BasketRefViewItem item;
            switch (fiType) {
            case Article: case Group: case PartialPlanning: case Aggregate:
            case deprBasketSubArticle:
                if (!(bitem instanceof IArticleItem))
                    throw new InconsistentStateException(
                        "item of type %s does not implement IArticleItem",fiType);
                item=ArticleViewItem.newInstance(this,latePos,bItemId);
                break;
            case BasketArticle: case BasketPartialPlanning: case BasketAggregate:
            case UserArticle: case OCDArticle:
                if (!(bitem instanceof IBasketArticleItem))
                    throw new InconsistentStateException(
                        "item of type %s does not implement IArticleItem",fiType);
                item=m_displModeImpl.newArticleItemReference(latePos,(IBasketArticleItem)bitem);
                break;
            case Folder: case BasketFolder:
                if (!(bitem instanceof IFolderItem))
                    throw new InconsistentStateException("item of type %s does not implement IFolderItem",fiType);
                item=FolderViewItem.newInstance(this,latePos,bItemId);
                break;
            case SetArticle:
                if (!((bitem instanceof IArticleItem) && (bitem instanceof IFolderItem)))
                    throw new InconsistentStateException("item of type %s does not implement IArticleItem",fiType);
                // A set-article shows as a folder in BreakUp mode, so its parts appear as ordinary
                // children; in the other modes it is a single article item.
                item=(m_setArtMode==SetArticleMode.BreakUp)
                    ? FolderViewItem.newInstance(this,latePos,bItemId)
                    : ArticleViewItem.newInstance(this,latePos,bItemId);
                break;
            case AddText:
                if (!(bitem instanceof IAddTextItem))
                    throw new InconsistentStateException("item of type %s does not implement IAddTextItem",fiType);
                item=AddTextViewItem.newInstance(this,latePos,bItemId);
                break;
            case PriceSum: case Undefined: throw new AssertionError(fiType);
            default: throw new MatchException(null,null);
            }
            return item;
        }
        catch (UnknownItemIdException ex) {
            throw new BasketViewUpdateException(ex,"no basket item found for new view item");
        }
    }
    
    private void processNotifications()
    {
        m_notifier.doNotify();
    }
    
    /**
     * In a sorted view a changed item may need a new place among its siblings, so its father's
     * children are re-sorted before the item itself is reported.
     */
    private void notifyUpdateItem(BasketViewItem item, Flags<UpdateFlag> flags)
    {
        if (isSortedView()) {
            BasketViewItem father=item.getFather();
            if (father!=null)
                m_notifier.triggerSortChildren(father.getItemId());
        }
        m_notifier.itemUpdated(item.getItemId(),flags);
    }
    
    private void notifyDisplayModeChanged()
    {
        postEvent(BasketViewDisplayModeChangedEvent::new);
    }
    
    private void notifyExpandModeChanged()
    {
        postEvent(BasketViewExpandModeChangedEvent::new);
    }
    
    /**
     * NULL maps to BItemId.NULL without a lookup; a known item without a basket reference throws
     * InvalidItemTypeException.
     */
    private BItemId getBItemId(VItemId vItemId) throws UnknownItemIdException, InvalidItemTypeException
    {
        if (vItemId.isNull())
            return BItemId.NULL;
        BasketViewItem bvitm=getItem(vItemId);
        if (bvitm instanceof BasketRefViewItem)
            return ((BasketRefViewItem)bvitm).getBasketItemId();
        throw new InvalidItemTypeException("not a basket reference item");
    }
    
    /**
     * Lenient variant: NULL and items without a basket reference give BItemId.NULL, and only an
     * unknown ID throws, as IllegalArgumentException.
     */
    private BItemId tryGetBItemId(VItemId vItemId) throws IllegalArgumentException
    {
        if (vItemId.isNull())
            return BItemId.NULL;
        BasketViewItem bvitm=_getItem(vItemId);
        if (bvitm instanceof BasketRefViewItem)
            return ((BasketRefViewItem)bvitm).getBasketItemId();
        else if (bvitm==null)
            throw new IllegalArgumentException("vItemId: unknown item ID: "+vItemId);
        return BItemId.NULL;
    }
    
    /*package*/
    List<BItemId> getBItemIds(Collection<VItemId> itemIds) throws UnknownItemIdException
    {
        // Items without a basket reference are skipped, so the result can be shorter than itemIds
        // and positions need not line up.
        List<BItemId> bItemIds=new ArrayList<>(itemIds.size());
        for (VItemId itemId : itemIds) {
            BasketViewItem item=getItem(itemId);
            if (item instanceof BasketRefViewItem)
                bItemIds.add(((BasketRefViewItem)item).getBasketItemId());
        }
        return bItemIds;
    }
    
    /** Clears view data, but leaves everything else untouched. */
    private void cleanup()
    {
        // Items are not disposed and views are not notified; callers rebuild or dispose
        // afterwards.
        m_pendingActions.clear();
        m_pendingUpdates.clear();
        m_bItemIdMap.clear(); m_vItemIdMap.clear();
        m_topFolder=null;
    }
    
    /**
     * Result of isChildSequence: where is -1, 0 or 1 for a run at the front, in the middle or at
     * the back of its siblings; first is the run's start index; moveable is false only when the
     * run covers all siblings; indentable says whether the checks against the preceding sibling
     * allow an indent.
     */
    private final class ChildSequence {
        int where; boolean moveable;
        boolean indentable;
        int first;
        /** The last selected child item. */
        VItemId lastSelChild;
        ChildSequence(int where, boolean moveable, boolean indentable, int first, VItemId lastSelChild) {
            assert lastSelChild!=null;
            this.where=where; this.moveable=moveable;
            this.indentable=indentable;
            this.first=first;
            this.lastSelChild=lastSelChild;
        }
    }
    
    /**
     * Checks whether the given set items is a sequence of consecutive siblings,
     * by iterating over the children of the parent of the first item in {@code selItems}.
     * @return  the description of the sequence, or {@code null} if the selected items
     *          do not represent a sub-sequence.
     */
    private ChildSequence isChildSequence(Set<VItemId> selItems)
        throws UnknownItemIdException, InconsistentStateException
    {
        // Walks the children of the father of the selection's first item (first in the set's own
        // order) and counts the run of selected children, stopping at the first unselected child
        // after the run. An empty selection gives null at once.
        if (selItems.isEmpty())
            return null;
        BasketViewItem parent=getItem(getFatherId(selItems.iterator().next()));
        List<BasketViewItem> cldn=parent._getChildren();
        int count=cldn.size();
        int selcnt=0, index=0, first=0;
        BasketViewItem prev=null;
        VItemId lastSelChild=VItemId.NULL;
        for (BasketViewItem child : cldn) {
            VItemId childId=child.getItemId();
            if (selItems.contains(childId)) {
                if (selcnt++==0)
                    first=index;
                lastSelChild=childId;
            }
            else if (selcnt!=0) break;
            else prev=child;
            ++index;
        }
        // A run shorter than the selection means the items are not consecutive siblings.
        // Afterwards index is the position just past the run. Example with children [a, b, c, d]:
        // {b, c} gives first 1, index 3, where 0; {a, b} gives index 2, equal to the run length,
        // so where -1; {c, d} gives index 4, the child count, so where 1. Selecting all four
        // satisfies both tests; the front wins and the run is not moveable.
        if (selcnt!=selItems.size())
            return null;
        // -1: at the front, 1: at the back, 0: between other items
        int where=(index==selcnt ? -1 : (index==count ? 1 : 0));
        boolean moveable=true;
        if (index==selcnt && index==count)
            moveable=false;
        
        // determine whether indent operation is possible
        boolean indentable=false;
        // Indenting needs a sibling before the run; prev is the child just before it.
        if (first!=0)
        {
            indentable=true;
            boolean isParent=false, isChild=false;
            for (VItemId selItem : selItems) {
                BasketViewItem item=_getItem(selItem);
                if (!expectNonNull(item)) {
                    indentable=false;
                    break;
                }
                // Planning items, planning folders and price sums prevent indenting; basket
                // articles need a folder or article before the run, basket folders and
                // set-articles need a folder, and texts fit either.
                final ItemType itemType=item.getItemType();
                switch (itemType) {
                case Article: case Group: case PartialPlanning: case Aggregate:
                case Folder:
                    indentable=false; break;
                case deprBasketSubArticle: case Undefined:
                    log().warnp("invalid item type");
                    indentable=false;
                    break;
                case BasketArticle: case BasketPartialPlanning: case BasketAggregate:
                case UserArticle: case OCDArticle:
                    isChild=true; break;
                case BasketFolder: case SetArticle:
                    isParent=true; break;
                case AddText:
                    break;
                case PriceSum:
                    indentable=false; break;
                default: throw new AssertionError(itemType);
                }
                if (!indentable) break;
            }
            
            if (indentable && isParent && (prev==null || !prev.isFolderItem()))
                indentable=false;
            if (indentable && isChild && (prev==null || !prev.isFolderItem() && !prev.isArticleItem()))
                indentable=false;
        }
        return new ChildSequence(where,moveable,indentable,first,lastSelChild);
    }
    
    /** Retrieves the view item ID of the main article of the given item, if it is a sub-article.
     *  @return The main article view item ID, or {@link VItemId#NULL} if not sub-article. */
    private VItemId getBasketMainArticleId(BasketViewItem item) throws InconsistentStateException
    {
        // Items without a basket item, or whose basket item is not an article, give NULL; for a
        // sub-article the view item of its main article must exist.
        IBasketItem bitm=item.getBasketItem();
        if (bitm==null)
            return VItemId.NULL;
        if (bitm instanceof IBasketArticleItem)
        {
            IBasketArticleItem bai=(IBasketArticleItem)bitm;
            if (!bai.isSubArticleItem())
                return VItemId.NULL;
            BasketViewItem mai=_getViewItem(((IBasketItem)bai.getMainArticleItem()).getItemId());
            if (mai==null)
                throw new InconsistentStateException(
                        "no view item found for main article item of sub-article item referenced by view item");
            return mai.getItemId();
        }
        return VItemId.NULL;
    }
    
    private void checkValidColumnId(ColumnId colId) throws ArgumentException
    {
        // Accepts only column IDs the basket defines.
        if (!m_basket.getColumnIds().contains(colId))
            throw new ArgumentException("id","invalid column ID");
    }
    
    /** Removes all planning items from {@code vItemIds}, and returns
     *  a set holding the IDs of the removed items. */
    private Set<VItemId> separatePlanningItems(Flags<OperationMode> mode, Set<VItemId> vItemIds)
        throws UnknownItemIdException, InconsistentStateException
    {
        // Planning articles are always moved out; planning folders only when _ArticlesOnly is not
        // set. The caller's set is modified in place, and unknown IDs throw through getItem.
        Set<VItemId> implSelected=newVItemIdSet();
        for (Iterator<VItemId> itr=vItemIds.iterator(); itr.hasNext(); )
        {
            VItemId itemId=itr.next();
            BasketViewItem item=getItem(itemId);
            
            switch (item.getItemType()) {
            case Article: case Group: case PartialPlanning: case Aggregate:
                implSelected.add(itemId); itr.remove(); break;
            case BasketArticle: case BasketPartialPlanning: case BasketAggregate:
            case UserArticle: case OCDArticle: case BasketFolder:
            case SetArticle: case AddText: case PriceSum: break;
            case Folder:
                if (!mode.test(OperationMode._ArticlesOnly)) {
                    implSelected.add(itemId); itr.remove();
                }
                break;
            default: throw new InconsistentStateException(
                "undefined item type %s",item.getItemType());
            }
        }
        return implSelected;
    }
    
    private Set<VItemId> separateBasketFolderItems(Set<VItemId> vItemIds)
        throws UnknownItemIdException, InconsistentStateException
    {
        // Moves basket folders out of vItemIds in place; unknown IDs throw.
        Set<VItemId> implSelected=newVItemIdSet();
        for (Iterator<VItemId> itr=vItemIds.iterator(); itr.hasNext(); )
        {
            VItemId itemId=itr.next();
            BasketViewItem item=_getItem(itemId);
            if (item==null)
                throw new UnknownItemIdException(itemId);
            
            if (item.getItemType()==ItemType.BasketFolder)
            {
                implSelected.add(itemId);
                itr.remove();
            }
        }
        return implSelected;
    }
    
    private Set<VItemId> separateViewItems(Flags<OperationMode> mode, Set<VItemId> vItemIds)
        throws UnknownItemIdException, InconsistentStateException
    {
        // Removes and returns price sums, the only items here without a basket counterpart. The
        // assertions require the mode to allow any planning item still present.
        Set<VItemId> implSelected=newVItemIdSet();
        for (Iterator<VItemId> itr=vItemIds.iterator(); itr.hasNext(); )
        {
            VItemId itemId=itr.next();
            ItemType itemType=getItem(itemId).getItemType();
            switch (itemType) {
            case Article: case Group: case PartialPlanning: case Aggregate:
                assert mode.test(OperationMode._PlanningArticleOk);
                break;
            case BasketArticle: case BasketPartialPlanning: case BasketAggregate:
            case UserArticle: case OCDArticle: case BasketFolder: case SetArticle:
            case AddText:
                break;
            case Folder:
                assert mode.test(OperationMode._PlanningFolderOk);
                break;
            case PriceSum: implSelected.add(itemId); itr.remove(); break;
            default: throw new AssertionError(itemType);
            }
        }
        return implSelected;
    }
    
    private Set<VItemId> findAdditionalSubPositions(Set<VItemId> selected,
        Flags<OperationMode> mode, String swCtx) throws UnknownItemIdException, InconsistentStateException
    {
        Set<VItemId> result=newVItemIdSet();
        findAdditionalSubPositions(selected,mode,swCtx,result);
        return result;
    }
    
    private void findAdditionalSubPositions(Set<VItemId> selected, Flags<OperationMode> mode,
            String swCtx, Set<VItemId> result) throws UnknownItemIdException, InconsistentStateException
    {
        // Collects into result the qualifying descendants of every selected item, then removes the
        // selected IDs, so a selected item nested under another selected one is not reported.
        // Entries already in result stay unless they are selected.
        assert !mode.test(OperationMode._NoAltArticles,OperationMode._NoNonAltArticles) || !swCtx.isEmpty();
        for (VItemId toplev : selected)
            findAdditionalSubPositions(selected,getItem(toplev),mode,0,result,swCtx);
        result.removeAll(selected);
    }
    
    private void findAdditionalSubPositions(Set<VItemId> selected, BasketViewItem root,
            Flags<OperationMode> mode, int depth, Set<VItemId> result, String swCtx)
        throws InconsistentStateException
    {
        // depth counts nesting, not visited items, since each level increments its own copy; a
        // descendant 99 levels below a selected item already triggers the error.
        if (++depth>=100)
            throw new InconsistentStateException("possibly infinite recursion detected");
        for (BasketViewItem child : root._getChildren())
        {
            VItemId suid=VItemId.NULL;
            boolean add=false;
            ItemType typ=child.getItemType();
            // Per-type rules: planning items and planning folders are always taken; basket and OCD
            // articles only when _NoSimpleArticles is off and they are not sub-articles; partial
            // plannings and aggregates when they are not sub-articles; user articles unless
            // _NoUserArticles; basket folders, set-articles, texts and price sums unless
            // _ArticlesOnly.
            switch (typ) {
            case Article: case Group: case PartialPlanning: case Aggregate:
                assert mode.test(OperationMode._PlanningArticleOk);
                add=true;
                break;
            case BasketArticle: case OCDArticle:
                if (!mode.test(OperationMode._NoSimpleArticles)) {
                    suid=getBasketMainArticleId(child);
                    add=suid.isNull();
                }
                break;
            case BasketPartialPlanning: case BasketAggregate:
                suid=getBasketMainArticleId(child);
                add=suid.isNull();
                break;
            case UserArticle:
                add=!mode.test(OperationMode._NoUserArticles);
                break;
            case Folder:
                assert mode.test(OperationMode._PlanningFolderOk);
                add=true; break;
            case BasketFolder: case SetArticle: case AddText: case PriceSum:
                add=!mode.test(OperationMode._ArticlesOnly);
                break;
            default: throw new InconsistentStateException(
                "undefined item type %s",child.getItemType());
            }
            
            // With _SubArticleOk a sub-article is taken after all: always when _NoImplSelPositions
            // is off, otherwise only if its main article is not selected, since a selected main
            // article takes it along.
            if (mode.test(OperationMode._SubArticleOk) && !suid.isNull())
                if (!mode.test(OperationMode._NoImplSelPositions)) add=true;
                else if (!selected.contains(suid)) add=true;
            // set-article parts are implicitly selected with their set-article
            if (add && mode.test(OperationMode._NoImplSelPositions)
                && child.isSetArticlePart() && selected.contains(child.getSetArticleId()))
                add=false;
            // The inactive-state filters apply only to article view items: _NoAltArticles drops
            // those inactive in swCtx, _NoNonAltArticles drops the active ones.
            if (add && mode.test(OperationMode._NoAltArticles,OperationMode._NoNonAltArticles)
                && child instanceof ArticleViewItem)
            {
                boolean isOptArt=((ArticleViewItem)child).getInactivePositionState().isInactivePosition(swCtx);
                if (mode.test(OperationMode._NoAltArticles ) && isOptArt) add=false;
                if (mode.test(OperationMode._NoNonAltArticles) && !isOptArt) add=false;
            }
            if (add)
                result.add(child.getItemId());
            
            // Descends into every child, taken or not, so a qualifying grandchild below an
            // excluded child is still found.
            findAdditionalSubPositions(selected,child,mode,depth,result,swCtx);
        }
    }
    
    /**
     * Converts in order with one output per input: NULL gives BItemId.NULL, and a view-only item
     * throws.
     */
    private void appendBasketItemIds(Collection<VItemId> vItemIds, ArrayList<BItemId> result)
            throws UnknownItemIdException, InvalidItemTypeException
    {
        result.ensureCapacity(result.size()+vItemIds.size());
        for (VItemId vitem : vItemIds)
            result.add(getBItemId(vitem));
    }
    
    /**
     * For selections already checked and cleaned of view-only items, where a conversion failure
     * means the view's maps disagree.
     */
    private void _appendBasketItemIds(Collection<VItemId> vItemIds, ArrayList<BItemId> result)
            throws InconsistentStateException
    {
        try {
            appendBasketItemIds(vItemIds,result);
        }
        catch (UnknownItemIdException|InvalidItemTypeException ex) {
            throw new InconsistentStateException(ex,
                "unexpected failure in conversion of view item IDs to basket item IDs");
        }
    }
    
    /** Appends converted IDs of view items to {@code result}.
     *  <br>Basket items that are parts of collapsed set-articles will not be added to {@code result}. */
    private void appendViewItemIds(Collection<BItemId> bItemIds, ArrayList<VItemId> result)
            throws InconsistentStateException
    {
        // NULL basket IDs keep their place as VItemId.NULL, but collapsed set-article parts are
        // skipped, so later entries shift. Any other basket ID without a view item is an
        // inconsistency.
        result.ensureCapacity(result.size()+bItemIds.size());
        for (BItemId bitem : bItemIds)
        {
            VItemId vitem;
            if (bitem.isNull())
                vitem=VItemId.NULL;
            else
            {
                BasketViewItem vitm=_getViewItem(bitem);
                if (vitm==null) {
                    if (!isPartOfCollapsedSetArticle(bitem))
                        throw new InconsistentStateException("no view item found for basket item");
                    continue;
                }
                vitem=vitm.getItemId();
            }
            result.add(vitem);
        }
    }
    
    /**
     * Returns null when the operation should not proceed: planning items in the selection, a
     * cancelled dialog or a refusal by the basket. Otherwise the first element holds the selected
     * price sums, which exist only in the view, and the second the selection as a
     * parent-to-children tree.
     */
    private Pair<Set<VItemId>,Map<VItemId,List<VItemId>>> prepareForCutOrCopy(
            Collection<VItemId> vItemIds, Flags<OperationMode> mode, boolean isCopy)
        throws UnknownItemIdException, ArgumentException, InconsistentStateException
    {
        checkDisposed();
        // Set-article parts are always included in cut and copy.
        mode=mode.set(OperationMode.SetArticleParts);
        
        Set<VItemId> sel=newVItemIdSet(vItemIds);
        Set<VItemId> planItems=separatePlanningItems(Flags.empty(),sel);
        if (!planItems.isEmpty())
        {
            if (m_session.isInteractiveSession())
            {
                MsgStr trStr=isCopy
                    ? i18n("Basket doesn't support copy of planning objects.")
                    : i18n("Basket doesn't support cut of planning objects.");
                MessageBox.information(log(),"",trStr.toString());
            }
            else log().info("cut/copy of planning objects not supported");
            return null;
        }
        
        // Sub-articles are offered too, except those whose main article is selected and
        // set-article parts whose set-article is selected, as those go along anyway.
        Set<VItemId> addPos=findAdditionalSubPositions(sel,
            new Flags<OperationMode>(OperationMode._SubArticleOk,
                OperationMode._NoImplSelPositions),"");
        if (!addPos.isEmpty())
        {
            boolean addSub;
            if (mode.test(OperationMode.AskSubPositions) && m_session.isInteractiveSession())
            {
                MsgStr qu=isCopy
                    ? i18n(
                        "There are one or more sub-positions that haven't been\n"+
                        "selected. Copy them too?"
                    )
                    : i18n(
                        "There are one or more sub-positions that haven't been\n"+
                        "selected. Cut them too?"
                    );
                Button but=MessageBox.question(log(),"",qu.toString());
                if (but==Button.Cancel) return null;
                else addSub=(but==Button.Yes);
            }
            else addSub=mode.test(OperationMode.SubPositions);
            if (addSub) sel.addAll(addPos);
        }
        
        Set<VItemId> lost=separateViewItems(Flags.empty(),sel);
        
        Flags<OperationMode> fwd=mode;
        // The loss warning only appears for a cut in an interactive session with an interactive
        // mode flag set; any answer other than Yes cancels.
        if (fwd.test(OperationMode.Interactive_Mask) && m_session.isInteractiveSession())
        {
            if (!isCopy && !lost.isEmpty())
            {
                MsgStr trStr=i18n("Cutted objects present in current view only will be lost. Continue anyway?");
                Button but=MessageBox.question(log(),"",trStr.toString(),Button.Yes,Button.No,Button.NoButton,0,1);
                if (but!=Button.Yes) return null;
            }
        }
        ArrayList<BItemId> bItemIds=new ArrayList<>();
        _appendBasketItemIds(sel,bItemIds);
        // The basket returns the set of items it will cut or copy; null cancels the operation.
        Set<BItemId> cutable=m_basket.makeCutableItemSet(bItemIds,isCopy,fwd);
        if (cutable==null)
            return null;
        
        // keep only those view items whose basket items have been cut or copied
        sel.clear();
        // Collapsed set-article parts have no view item of their own and are skipped; any other
        // basket item without a view item is an inconsistency.
        for (BItemId bItemId : cutable)
        {
            BasketRefViewItem item=m_bItemIdMap.get(bItemId);
            if (item!=null)
                sel.add(item.getItemId());
            else if (!isPartOfCollapsedSetArticle(bItemId))
                throw new InconsistentStateException("no view item found for basket item");
        }
        
        Map<VItemId,List<VItemId>> result=buildVItemIdTreeMap(sel);
        return new Pair<Set<VItemId>,Map<VItemId,List<VItemId>>>(lost,result);
    }
    
    /**
     * Groups the items by nearest selected ancestor. Example: with A1 under A and B2 under
     * unselected B, A and B directly below the top folder, A maps to NULL, A1 to A, and B2 to NULL
     * after skipping B and the top folder, giving NULL→[A, B2] and A→[A1]. Each list is then
     * ordered by position in the top folder's getAllItemIds order.
     */
    private Map<VItemId,List<VItemId>> buildVItemIdTreeMap(Set<VItemId> iids)
            throws UnknownItemIdException, InconsistentStateException
    {
        Map<VItemId,VItemId> faMap=new HashMap<>(iids.size()+1);
        for (VItemId iid : iids)
            faMap.put(iid,getFatherId(iid));
        for (Entry<VItemId,VItemId> entry : faMap.entrySet())
        {
            // map each item to its nearest contained ancestor, or NULL
            VItemId parent=entry.getValue();
            while (!parent.isNull() && !faMap.containsKey(parent)) {
                parent=getFatherId(parent);
                entry.setValue(parent);
            }
        }
        // build reverse lookup: parent -> children
        Map<VItemId,List<VItemId>> faoMap=new HashMap<>();
        for (Entry<VItemId,VItemId> entry : faMap.entrySet())
        {
            VItemId child=entry.getKey(), father=entry.getValue();
            faoMap.computeIfAbsent(father,x -> new ArrayList<>()).add(child);
        }
        // At least one item has no selected ancestor, so the top-level key NULL exists.
        assert faoMap.containsKey(VItemId.NULL);
        
        // map every view item ID to its index in the table order
        Map<VItemId,Integer> indexMap=new HashMap<>();
        // Consecutive indices 0, 1, 2 and so on in table order; this needs a built tree.
        for (VItemId allItemId : m_topFolder.getAllItemIds())
            indexMap.put(allItemId,indexMap.size());
        // sort entries according to index map
        for (List<VItemId> ic : faoMap.values())
            Collections.sort(ic,(x,y) -> Integer.compare(indexMap.get(x),indexMap.get(y)));
        return faoMap;
    }
    
    /**
     * The NULL key becomes BItemId.NULL through getBItemId; every other ID must reference a basket
     * item.
     */
    private Map<BItemId,List<BItemId>> viewToBasketItemTreeMap(Map<VItemId,List<VItemId>> faoMap)
        throws InconsistentStateException
    {
        try {
            Map<BItemId,List<BItemId>> baoMap=new HashMap<>(faoMap.size());
            for (Entry<VItemId,List<VItemId>> entry : faoMap.entrySet())
            {
                VItemId father=entry.getKey();
                List<VItemId> children=entry.getValue();
                
                BItemId bFather=getBItemId(father);
                List<BItemId> bChildren=new ArrayList<>(children.size());
                for (VItemId child : children)
                    bChildren.add(getBItemId(child));
                baoMap.put(bFather,bChildren);
            }
            return baoMap;
        }
        catch (UnknownItemIdException|InvalidItemTypeException ex) {
            throw new InconsistentStateException(ex,
                "unexpected failure in conversion of view item IDs to basket item IDs");
        }
    }
    
    private void checkViewConfigEditable() throws ReadOnlyException
    {
        if (!isViewConfigEditable())
            throw new ReadOnlyException("view config is read-only");
    }
    
    /**
     * Logs a null at debug level instead of throwing, letting callers skip optional work.
     */
    private boolean expectNonNull(Object obj)
    {
        if (obj!=null)
            return true;
        log().debug("unexpected null reference");
        return false;
    }
    
    /**
     * TreeSet sorts by VItemId, so iteration follows ID order rather than display order, and null
     * IDs are not accepted.
     */
    private static Set<VItemId> newVItemIdSet() { return new TreeSet<VItemId>(); }
    private static Set<VItemId> newVItemIdSet(Collection<VItemId> idColl) { return new TreeSet<VItemId>(idColl); }
    
    /**
     * Message texts are translated with BasketView as context.
     */
    private static MsgStr i18n(String text)
    {
        return Translator.i18n(BasketView.class,text);
    }
    
    //-- XML save support methods
    
    private void saveCounts(BasketViewSaveContext ctx) throws IOException
    {
        // The item count is written first and also handed to the save context.
        int itmCnt=getItemCount();
        ctx.startElement("viewCounts",ElementFormat.SingleLine);
        {
            ctx.attribute("items",itmCnt);
        }
        ctx.endElement();
        ctx.setCounts(itmCnt);
    }
    
    /**
     * Sub-elements are written in a fixed order: display mode, sort order, visible columns.
     */
    private void saveConfig(BasketViewSaveContext ctx) throws IOException
    {
        ctx.startElement("viewConfig",ElementFormat.MultiLine);
        {
            saveDisplayMode(ctx);
            saveSortOrder(ctx);
            saveVisibleColumns(ctx);
        }
        ctx.endElement();
    }
    
    /**
     * Expand flags are always written as 0 or 1; the three visibility flags only when they differ
     * from their defaults, and the merge mode only when the effective mode is not None, so a
     * planning view never writes it.
     */
    private void saveDisplayMode(BasketViewSaveContext ctx) throws IOException
    {
        ctx.startElement("displayMode",ElementFormat.SingleLine);
        {
            ctx.attribute("mode",m_displModeImpl.displayMode.getOBXValue());
            ctx.attribute("expGroup",m_expandGroups ? 1 : 0);
            ctx.attribute("expPlFolder",m_expandPlanningFolders ? 1 : 0);
            ctx.attribute("expBskFolder",m_expandBasketFolders ? 1 : 0);
            ctx.attribute("expPartPl",m_expandPartialPlannings ? 1 : 0);
            ctx.attribute("expAggr",m_expandAggregates ? 1 : 0);
            if (m_textItemsVisible)
                ctx.attribute("txtVisible",1);
            if (!m_nonOfferArticlesVisible)
                ctx.attribute("nonOfferArtVisible",0);
            if (!m_nonOrderArticlesVisible)
                ctx.attribute("nonOrderArtVisible",0);
            MergeMode mode=getMergeMode();
            if (mode!=MergeMode.None)
                ctx.attribute("mergeMode",mode.getOBXValue());
            ctx.attribute("hiddenDiscounts",m_hiddenDiscounts ? 1 : 0);
            ctx.attribute("setArticleMode",m_setArtMode.getOBXValue());
        }
        ctx.endElement();
    }
    
    private void saveSortOrder(BasketViewSaveContext ctx) throws IOException
    {
        ctx.startElement("sortOrder",ElementFormat.MultiLine);
        ctx.endElement();
    }
    
    /**
     * One element per visible column in display order, with a width attribute only for columns
     * that have a stored width.
     */
    private void saveVisibleColumns(BasketViewSaveContext ctx) throws IOException
    {
        ctx.startElement("visibleColumns",ElementFormat.MultiLine);
        {
            ctx.attribute("autoColumnWidth",m_autoColWidth ? 1:0);
            for (ColumnId colId : m_visCols)
            {
                ctx.startElement("visibleColumn",ElementFormat.SingleLine);
                {
                    ctx.attribute("id",colId.toString());
                    final Integer width=m_colWidths.get(colId);
                    if (width!=null)
                        ctx.attribute("width",width.intValue());
                }
                ctx.endElement();
            }
        }
        ctx.endElement();
    }
    
    /**
     * Nothing is written until application data has been created or read.
     */
    private void saveAppData(BasketViewSaveContext ctx) throws IOException
    {
        if (m_appDataRoot==null)
            return;
        ctx.write(m_appDataRoot);
    }
    
    //-- XML load support methods
    
    private Triple<VItemId,BasketViewItem,BItemId> getAddItemParams(
        XMLStreamReader xml, VItemId father, boolean hasBasketId) throws XMLSchemaException
    {
        // item ID (mandatory)
        VItemId itemId=XML.getAttribute(xml,"viewId",VItemId.parser());
        // The view ID must be non-NULL and not yet used by a loaded item.
        if (itemId.isNull())
            throw XML.newSchemaException(xml,"item ID must not be NIL");
        if (_getItem(itemId)!=null)
            throw XML.newSchemaException(xml,"item ID already used by another item");
        
        // The father must already be loaded, so parent elements have to be read before their
        // children; an unknown father throws NullPointerException.
        BasketViewItem fi=father.isNull() ? null : Objects.requireNonNull(_getItem(father));
        
        // basket item ID, only for basket reference items
        BItemId basketId;
        if (!hasBasketId) basketId=BItemId.NULL;
        else {
            // For reference items the basketId must name an existing basket item, so the basket
            // has to be loaded before its views.
            basketId=XML.getAttribute(xml,"basketId",BItemId.parser());
            if (m_basket._getItem(basketId)==null)
                throw XML.newSchemaException(xml,"unknown basket item ID");
        }
        return new Triple<>(itemId,fi,basketId);
    }
    
    //-- Private auxiliary class
    
    private
    class CallbackAdapter implements IBasketViewCallbacks
    {
        /**
         * reload and update act at once; the item callbacks below reject null IDs and flags and
         * then only queue an action.
         */
        @Override public void reload() { BasketView.this.reload(); }
        @Override public void update() { BasketView.this.update(Flags.empty()); }
        
        @Override public void addItem(BItemId itemId)
        {
            if (itemId==null) throw new NullArgumentException("bItemId");
            BasketView.this.addItem(itemId);
        }
        
        @Override public void removeItem(BItemId bItemId)
        {
            if (bItemId==null) throw new NullArgumentException("bItemId");
            BasketView.this.removeItem(bItemId);
        }
        
        @Override public void moveItem(BItemId bItemId, boolean reparented)
        {
            if (bItemId==null) throw new NullArgumentException("bItemId");
            BasketView.this.moveItem(bItemId,reparented);
        }
        
        @Override public void updateItem(BItemId bItemId, Flags<UpdateFlag> uflags)
        {
            if (bItemId==null) throw new NullArgumentException("bItemId");
            if (uflags==null) throw new NullArgumentException("flags");
            BasketView.this.updateItem(bItemId,uflags);
        }
    }
    
    /*package*/
    final
    class NotificationContext implements INotificationContext
    {
        /**
         * The context that was current when this one opened; null marks the outermost.
         */
        private final NotificationContext m_outer;
        private NotificationContext(NotificationContext outer) { m_outer=outer; }
        /**
         * Restores the outer context in finally, so a failing delivery still unwinds the stack;
         * only the outermost context delivers.
         */
        @Override public void close()
        {
            NotificationContext outer=m_outer;
            try
            {
                if (outer==null)
                    doNotifyUpdate();
            }
            finally { m_notifyCtx=outer; }
        }
        
        private void doNotifyUpdate()
        {
            // Errors while delivering are logged at debug level and swallowed, so closing a
            // context never throws.
            try {
                processNotifications();
            }
            catch(Throwable ex) { log().debug(ex); }
        }
    }
    
    /**
     * SplitAndMerge is produced only during sorted-mode processing for merged items whose digest
     * changed; Undefined marks a default Action.
     */
    private enum ActionType {
        Undefined, Add, Remove, Update, Move, Reparent, SplitAndMerge;
        boolean isMoveOrReparent() { return (this==Move || this==Reparent); }
    }
    
    /**
     * Immutable record of one basket change reported through the callbacks.
     */
    private static final class Action {
        final ActionType type;
        final BItemId itemId;
        final Flags<UpdateFlag> updateFlags;
        
        Action() {
            type=ActionType.Undefined; updateFlags=Flags.empty();
            itemId=BItemId.NULL;
        }
        
        Action(ActionType type, BItemId itemId, Flags<UpdateFlag> updateFlags) {
            assert type!=null && itemId!=null && updateFlags!=null;
            this.type=type; this.itemId=itemId; this.updateFlags=updateFlags;
        }
        
        /**
         * Form: '<', the type, a space and the item ID, then the set update flags, the first
         * preceded by a space and the rest by '|', then '>'.
         */
        @Override public String toString()
        {
            StringBuilder sb=new StringBuilder();
            sb.append('<').append(type).append(' ').append(itemId);
            boolean first=true;
            for (UpdateFlag uf : UpdateFlag.values()) {
                if (updateFlags.test(uf)) {
                    sb.append(first ? ' ' : '|').append(uf);
                    first=false; }
            }
            sb.append('>');
            return sb.toString();
        }
    }
    
    /**
     * Strategy for one display mode; the mode it stands for is fixed at construction.
     */
    private
    abstract class DisplayModeImpl
    {
        protected DisplayModeImpl(DisplayMode mode) { assert mode!=null; displayMode=mode; }
        abstract boolean isColumnReferenced(ColumnId colId);
        abstract boolean isSortedView();
        abstract IBasketViewSortSpec getSortSpec();
        abstract Comparator<BasketViewItem> getItemComparator();
        abstract void initFromBasket() throws BasketViewUpdateException, InconsistentStateException;
        abstract void processPendingActions() throws BasketViewUpdateException, InconsistentStateException;
        abstract Pair<BItemId,BItemId> getInsertPosition(InsertType fnct, VItemId father, VItemId before)
            throws UnknownItemIdException, NoInsertPositionFoundException,
                InvalidInsertPositionException, InconsistentStateException;
        abstract Pair<BasketViewItem,BasketViewItem> getInsertPosition(Set<VItemId> selItems,
            InsertType fnct, boolean passive)
                throws UnknownItemIdException, NoInsertPositionFoundException, InconsistentStateException;
        abstract BasketRefViewItem newArticleItemReference(ViewInsertPosition pos, IBasketArticleItem ai)
                throws BasketViewUpdateException, InconsistentStateException;
        abstract Collection<BItemId> findInvalidMergedViewItemReferences()
                throws BasketViewUpdateException, InconsistentStateException;
        abstract void articleDescriptionModeChanged();
        
        final DisplayMode displayMode;
    }
    
    private abstract
    class AbstractDisplayModeImpl extends DisplayModeImpl
    {
        protected AbstractDisplayModeImpl(DisplayMode displMode) { super(displMode); }
        
        /**
         * A column counts as referenced when it is visible.
         */
        @Override
        boolean isColumnReferenced(ColumnId colId)
        {
            return m_visCols.contains(colId);
        }
        
        @Override
        void initFromBasket() throws BasketViewUpdateException, InconsistentStateException
        {
            // Builds the tree only on an empty view; on a built view it is an error, which is why
            // reload cleans up first. The top folder's basket item must yield a FolderViewItem.
            if (m_vItemIdMap.isEmpty() && m_topFolder==null)
            {
                BItemId bFolderId=m_basket.getTopFolderId();
                if (bFolderId.isNull())
                    throw new InconsistentStateException("no top folder");
                BasketRefViewItem item=createItem(null,bFolderId);
                if (!(item instanceof FolderViewItem))
                    throw new BasketViewUpdateException("view item created for top folder has wrong type");
                m_topFolder=(FolderViewItem)item;
                BasketView.this.initFromBasket(item,bFolderId);
            }
            else throw new BasketViewUpdateException("already initialized?");
        }
        
        /**
         * False for unknown basket IDs and for items not visible in this view; an
         * InconsistentStateException counts as invisible and fails an assertion when assertions
         * are enabled.
         */
        protected final boolean isValidVisibleItem(BItemId bItemId)
        {
            BasketItem bItem=m_basket._getItem(bItemId);
            if (bItem==null)
                return false;
            try
            {
                return bItem.isVisibleItem(BasketView.this);
            }
            catch (InconsistentStateException ex) {
                assert false : ex;
                return false;
            }
        }
        
        /**
         * Condenses the queue into per-item sets and clears it. Examples: Add then Remove cancel
         * out; Remove then Add count as a reparent; Add then Move keeps just the add; Move then
         * Reparent yields reparent true. Update flags for one item are OR-ed, and an update
         * carrying a visibility-relevant flag also queues a visibility check.
         */
        protected final boolean segregatePendingActions(Set<BItemId> added,
            Set<BItemId> removed, Map<BItemId,Boolean> reparented,
            Map<BItemId,Flags<UpdateFlag>> updateFlags, Set<BItemId> updateVisibility)
        {
            boolean updateParts;
            // update flags that may change the visibility of an item
            Flags<UpdateFlag> visFilter;
            // Which update flags can change visibility depends on the set-article mode: none in
            // Expand and BreakUp, part status in Collapse, part status and part visibility in
            // Dynamic. Hiding non-offer or non-order articles adds NonArticleVisibility.
            switch (m_setArtMode) {
            case Expand: case BreakUp: visFilter=Flags.empty(); break;
            case Collapse: visFilter=UpdateFlag.PartStatus.flags(); break;
            case Dynamic: visFilter=new Flags<>(UpdateFlag.PartStatus,UpdateFlag.PartVisibility); break;
            default: throw new MatchException(null,null);
            }
            if (!m_nonOfferArticlesVisible || !m_nonOrderArticlesVisible)
                visFilter=visFilter.set(UpdateFlag.NonArticleVisibility);
                
            updateParts=false;
            for (Action a : m_pendingActions)
            {
                BItemId bItemId=a.itemId;
                switch (a.type) {
                case Add:
                    assert !added.contains(bItemId);
                    assert !reparented.containsKey(bItemId);
                    // re-added after removal: treat as reparent
                    if (removed.remove(bItemId))
                        reparented.put(bItemId,true);
                    else
                        added.add(bItemId);
                    break;
                case Remove:
                    assert !removed.contains(bItemId);
                    // A remove that follows an add in the same batch cancels it; otherwise any
                    // pending reparent is dropped and the item is marked removed.
                    if (!added.remove(bItemId)) {
                        reparented.remove(bItemId);
                        removed.add(bItemId);
                    }
                    break;
                case Update:
                    assert !removed.contains(bItemId);
                    Flags<UpdateFlag> a_uflags=a.updateFlags;
                    updateFlags.merge(bItemId,a_uflags,(f1,f2) -> f1.or(f2));
                    if (a_uflags.test(visFilter))
                        updateVisibility.add(bItemId);
                    if (a_uflags.test(UpdateFlag.PartStatus))
                        updateParts=true;
                    break;
                case Move: case Reparent:
                    assert !removed.contains(bItemId);
                    if (!added.contains(bItemId)) // moving newly created items is pointless
                        reparented.merge(bItemId,(a.type==ActionType.Reparent),Boolean::logicalOr);
                    break;
                default: throw new AssertionError(a.type);
                }
            }
            m_pendingActions.clear();
            return updateParts;
        }
        
        /**
         * Reconciles one item whose visibility may have changed. Shown but now invisible: it
         * becomes a removal, cancelling any add or reparent. Not shown and now visible: it becomes
         * an add, cancelling remove and reparent. Not shown and still invisible: a pending add is
         * dropped, or, if there was none, pending remove and reparent are dropped. Returns the new
         * visibility.
         */
        protected final boolean processVisibilityUpdate(BItemId itmId, Set<BItemId> added,
            Set<BItemId> removed, Set<BItemId> reparented)
                throws InconsistentStateException
        {
            boolean updvis=isValidVisibleItem(itmId);
            if (m_bItemIdMap.containsKey(itmId))
            {
                if (!updvis && removed.add(itmId)) {
                    added.remove(itmId);
                    reparented.remove(itmId);
                }
            }
            else if (updvis ? added.add(itmId) : !added.remove(itmId)) {
                removed.remove(itmId);
                reparented.remove(itmId);
            }
            return updvis;
        }
    }
    
    private
    final class PlanningDisplayModeImpl extends AbstractDisplayModeImpl
    {
        /**
         * Mirrors the basket tree position by position, without sorting or merging.
         */
        PlanningDisplayModeImpl() { super(DisplayMode.Planning); }
        
        @Override
        boolean isSortedView() { return false; }
        @Override
        IBasketViewSortSpec getSortSpec() { return BasicBasketViewSortSpec.UNSORTED; }
        @Override
        Comparator<BasketViewItem> getItemComparator() { throw new UnsupportedOperationException(); }
        
        /**
         * Applies the condensed actions in basket order. Adds of items no longer visible are
         * dropped; reparented items still visible get an update entry so they are redrawn;
         * removals dispose their items and mark their ancestors for update. Updates for added,
         * removed or invisible items are dropped, since those items are new or gone.
         */
        @Override
        void processPendingActions() throws BasketViewUpdateException, InconsistentStateException
        {
            Set<BItemId> added=new HashSet<>(), removed=new HashSet<>();
            Map<BItemId,Boolean> reparented=new HashMap<>();
            Map<BItemId,Flags<UpdateFlag>> updateFlags=new HashMap<>();
            HashSet<BItemId> updateVisibility=new HashSet<>();
            segregatePendingActions(added,removed,reparented,updateFlags,updateVisibility);
            processVisibilityUpdate(updateVisibility,added,removed,reparented,updateFlags);
            added.removeIf(aid -> !isValidVisibleItem(aid));
            for (Iterator<BItemId> itr=reparented.keySet().iterator(); itr.hasNext(); )
            {
                BItemId rid=itr.next();
                if (!isValidVisibleItem(rid))
                    itr.remove();
                else
                    updateFlags.putIfAbsent(rid,Flags.empty());
            }
            for (BItemId rid : removed) {
                remove(rid,updateFlags);
            }
            updateFlags.keySet().removeIf(uid -> { return added.contains(uid) || removed.contains(uid)
                        || !isValidVisibleItem(uid); });
            
            //-- Merge actions in one map
            Map<BItemId,ActionType> actions=new HashMap<>();
            for (Entry<BItemId,Boolean> entry : reparented.entrySet())
                actions.put(entry.getKey(),(entry.getValue() ? ActionType.Reparent : ActionType.Move));
            for (BItemId bItemId : added)
                actions.put(bItemId,ActionType.Add);
            // Adds and reparents are disjoint after segregation, so the map holds one action per
            // item.
            assert actions.size()==reparented.size()+added.size();
            Deque<Pair<BItemId,ActionType>> late=new ArrayDeque<>();
            
            //-- Update views step-by-step
            for (;;)
            {
                if (actions.isEmpty() && late.isEmpty())
                    break;
                
                BItemId bItemId;
                ActionType atp;
                // Deferred work on the stack goes first, so a prerequisite pushed last is handled
                // before the item waiting on it.
                if (!late.isEmpty()) {
                    Pair<BItemId,ActionType> elem=late.pop();
                    bItemId=elem.getFirst(); atp=elem.getSecond();
                }
                else
                {
                    Iterator<Entry<BItemId,ActionType>> itr=actions.entrySet().iterator();
                    Entry<BItemId,ActionType> a=itr.next(); bItemId=a.getKey(); atp=a.getValue();
                    itr.remove();
                }
                Pair<BItemId,ViewInsertPosition> npair=findNewPos(bItemId,actions);
                BItemId pendInsert=npair.getFirst();
                
                // the parent or the next sibling is still pending: process it first
                if (!pendInsert.isNull())
                {
                    ActionType frelev=actions.remove(pendInsert);
                    assert frelev!=null;
                    // Example: B is to be added under A, which is also pending. B is pushed, then
                    // A, so A pops first and is created, and B then finds its parent.
                    late.push(new Pair<BItemId,ActionType>(bItemId,atp));
                    late.push(new Pair<BItemId,ActionType>(pendInsert,frelev));
                    continue;
                }
                
                ViewInsertPosition apos=npair.getSecond();
                switch (atp) {
                case Add:
                    BasketRefViewItem item=createItem(apos,bItemId);
                    addParents(item,updateFlags);
                    break;
                case Move: case Reparent:
                    BasketRefViewItem ritem=m_bItemIdMap.get(bItemId);
                    if (ritem!=null) {
                        // Ancestors are marked both before and after the move, so the old and the
                        // new ancestor chain are both updated.
                        addParents(ritem,updateFlags);
                        ritem.setPosition(apos);
                        addParents(ritem,updateFlags);
                    }
                    else throw new BasketViewUpdateException("view item to move not found");
                    break;
                default: throw new AssertionError(atp);
                }
            }
            
            //-- Process updates
            // first add all parent items of updated items requiring a parent update
            for (Entry<BItemId,Flags<UpdateFlag>> u : Immutable.copy(updateFlags.entrySet()))
                if (UpdateFlag.isParentUpdateRequired(u.getValue()))
                    addParents(u.getKey(),updateFlags);
            // same for pending view item updates
            for (Entry<VItemId,Flags<UpdateFlag>> u : Immutable.copy(m_pendingUpdates.entrySet())) {
                // Pending view updates that need parent updates mark the ancestors of their view
                // items in the same map.
                if (UpdateFlag.isParentUpdateRequired(u.getValue()))
                    addParents(u.getKey(),m_pendingUpdates);
            }
            
            for (Entry<BItemId,Flags<UpdateFlag>> u : updateFlags.entrySet())
            {
                BItemId bItemId=u.getKey();
                Flags<UpdateFlag> uflags=u.getValue();
                BasketViewItem vi=m_bItemIdMap.get(bItemId);
                if (vi==null)
                    throw new BasketViewUpdateException("view item to update not found");
                
                // Flags queued by itemChanged for the same view item are merged in and removed, so
                // that item is reported once.
                Flags<UpdateFlag> modUflags=m_pendingUpdates.remove(vi.getItemId());
                if (modUflags!=null) {
                    uflags=uflags.or(modUflags);
                }
                notifyUpdateItem(vi,uflags);
            }
            for (Entry<VItemId,Flags<UpdateFlag>> u : m_pendingUpdates.entrySet())
            {
                VItemId vItemId=u.getKey();
                Flags<UpdateFlag> uflags=u.getValue();
                BasketViewItem vi=m_vItemIdMap.get(vItemId);
                if (vi==null)
                    continue; // view item no longer present
                notifyUpdateItem(vi,uflags);
            }
            m_pendingUpdates.clear();
        }
        
        /**
         * With an explicit father the position is taken as given; without one it is derived from
         * an empty selection, which starts at the top folder. Both father and before must
         * reference basket items. Example: father F with before NULL gives the basket ID of F and
         * BItemId.NULL, an append at the end of F.
         */
        @Override
        Pair<BItemId,BItemId> getInsertPosition(InsertType fnct, VItemId father, VItemId before)
            throws UnknownItemIdException, NoInsertPositionFoundException,
                InvalidInsertPositionException, InconsistentStateException
        {
            final BasketViewItem finst, tinst;
            // position of insert not given by caller
            if (father.isNull())
            {
                boolean passive=!m_session.isInteractiveSession();
                Pair<BasketViewItem,BasketViewItem> posPair=getInsertPosition(Immutable.emptySet(),fnct,passive);
                if (posPair==null) {
                    assert !passive;
                    return null;
                }
                else {
                    finst=posPair.getFirst();
                    tinst=posPair.getSecond();
                }
            }
            else
            {
                finst=getItem(father);
                tinst=!before.isNull() ? getItem(before) : null;
            }
            if (!(finst instanceof BasketRefViewItem))
                throw new InvalidInsertPositionException("'father' does not reference a basket item");
            BItemId fid=((BasketRefViewItem)finst).getBasketItemId();
            BItemId tid;
            if (tinst==null)
                tid=BItemId.NULL;
            else if (tinst instanceof BasketRefViewItem)
                tid=((BasketRefViewItem)tinst).getBasketItemId();
            else
                throw new InvalidInsertPositionException("'before' does not reference a basket item");
            return new Pair<BItemId,BItemId>(fid,tid);
        }
        
        /**
         * Picks the starting item: the top folder for an empty selection, the single item, or the
         * last item of a consecutive sibling run. A non-consecutive selection informs the user and
         * returns null, or throws in passive mode.
         */
        @Override
        Pair<BasketViewItem,BasketViewItem> getInsertPosition(Set<VItemId> selItems, InsertType fnct,
                boolean passive)
            throws UnknownItemIdException, NoInsertPositionFoundException, InconsistentStateException
        {
            VItemId father;
            if (selItems.isEmpty())
                father=m_topFolder.getItemId();
            
            // exactly one item selected
            else if (selItems.size()==1) {
                father=selItems.iterator().next();
            }
            // need to check whether selection is sub-sequence of items having same parent
            else
            {
                ChildSequence chkResult=isChildSequence(selItems);
                if (chkResult==null)
                {
                    if (!passive) {
                        MsgStr trStr;
                        switch (fnct) {
                        case Article: trStr=i18n("Don't know where to insert article."); break;
                        case Folder: trStr=i18n("Don't know where to insert folder."); break;
                        case Paste: trStr=i18n("Don't know where to paste."); break;
                        case AddText: trStr=i18n("Don't know where to insert text."); break;
                        default: throw new AssertionError(fnct);
                        }
                        MessageBox.information(log(),"",trStr.toString());
                        return null;
                    }
                    else throw new NoInsertPositionFoundException(
                        "selection does not represent consecutive sequence of children of same parent");
                }
                father=chkResult.lastSelChild;
            }
            
            // walk up until a folder item is found (for paste, an article item is accepted
            // at the first level)
            int run=0;
            // For a paste, a selected item that is an article is left on the first step even if it
            // is also a folder item.
            BasketViewItem finst=getItem(father), tinst=null;
            // Example: article A selected in folder F with children [A, B], inserting an article:
            // A is no folder, so tinst becomes A and finst F; F is no article, the walk continues
            // and ends at F. The sibling search then yields B, so the new article goes directly
            // after A. A selected folder is used as is with tinst null, i.e. an append at its end.
            while (!finst.isFolderItem() || fnct==InsertType.Paste && run==0 && finst.isArticleItem())
            {
                BasketViewItem pfinst=finst.getFather();
                if (pfinst==null)
                    throw new InconsistentStateException("view item without father");
                tinst=finst; finst=pfinst;
                // Text inserts stop after one step, in the selected item's father; article inserts
                // stop at the first father that is an article item.
                if (fnct==InsertType.AddText || fnct==InsertType.Article && finst.isArticleItem())
                    break;
                ++run;
            }
            // insert before the next sibling that references a basket item
            while (tinst!=null) {
                tinst=tinst.getNextSibling();
                if (tinst instanceof BasketRefViewItem)
                    break;
            }
            return new Pair<BasketViewItem,BasketViewItem>(finst,tinst);
        }

        /**
         * No merging in planning mode: each basket article gets its own view item.
         */
        @Override
        BasketRefViewItem newArticleItemReference(ViewInsertPosition pos, IBasketArticleItem ai)
                throws InconsistentStateException
        {
            return ArticleViewItem.newInstance(BasketView.this,pos,ai.getItemId());
        }
        
        @Override
        Collection<BItemId> findInvalidMergedViewItemReferences()
        {
            return Collections.emptySet();
        }
        
        @Override
        void articleDescriptionModeChanged() { /* nothing to do here */ }
        
        /**
         * After reconciling visibility, update flags of items that became invisible are handed to
         * their visible ancestors when the flags require a parent update, and those items' own
         * entries are dropped. Each of these items has an update entry, as visibility checks are
         * only queued by Update actions.
         */
        private void processVisibilityUpdate(Set<BItemId> updateVisibility, Set<BItemId> added,
            Set<BItemId> removed, Map<BItemId,Boolean> reparented, Map<BItemId,Flags<UpdateFlag>> updateFlags)
                throws InconsistentStateException
        {
            List<BItemId> invisible=new ArrayList<>();
            for (BItemId itmId : updateVisibility)
                if (!processVisibilityUpdate(itmId,added,removed,reparented.keySet()))
                    invisible.add(itmId);
            
            // propagate updates of items that became invisible to their visible parents
            for (BItemId itmId : invisible)
            {
                Flags<UpdateFlag> uflags=updateFlags.get(itmId);
                if (!UpdateFlag.isParentUpdateRequired(uflags))
                    continue;
                BasketItem bItem=m_basket._getItem(itmId);
                if (bItem==null)
                    continue;
                BasketItem grand;
                // The top folder itself is not updated: the loop ends when parent has no father.
                for (BasketItem parent=bItem.getFather(); (grand=parent.getFather())!=null; parent=grand)
                    if (parent.isVisibleItem(BasketView.this))
                        updateFlags.merge(parent.getItemId(),uflags,(f1,f2) -> f1.or(f2));
            }
            updateFlags.keySet().removeAll(invisible);
        }
        
        /**
         * Marks the ancestors for update before disposing, while the item still knows its father;
         * a missing view item is ignored.
         */
        private void remove(BItemId bItemId, Map<BItemId,Flags<UpdateFlag>> uflags)
        {
            BasketRefViewItem item=m_bItemIdMap.get(bItemId);
            if (item==null)
                return;
            // collect parent bItemIds
            addParents(item,uflags);
            item.dispose();
        }
        
        /**
         * A basket ID without a view item only fails the assertion; with assertions off the call
         * does nothing.
         */
        private void addParents(BItemId child, Map<BItemId,Flags<UpdateFlag>> uflags)
        {
            BasketRefViewItem item=m_bItemIdMap.get(child);
            if (item==null) {
                assert false;
                return;
            }
            addParents(item,uflags);
        }
        
        /**
         * Adds an empty-flag update entry for every ancestor that references a basket item,
         * stopping below the top folder; existing entries keep their flags.
         */
        private void addParents(BasketRefViewItem child, Map<BItemId,Flags<UpdateFlag>> uflags)
        {
            BasketViewItem parent=child.getFather();
            if (parent==null)
                return;
            
            BasketViewItem root;
            while ((root=parent.getFather())!=null)
            {
                if (parent instanceof BasketRefViewItem) {
                    uflags.putIfAbsent(((BasketRefViewItem)parent).getBasketItemId(),Flags.empty());
                }
                parent=root;
            }
        }
        
        private void addParents(VItemId child, Map<VItemId,Flags<UpdateFlag>> uflags)
        {
            BasketViewItem item=m_vItemIdMap.get(child);
            addParents(item,uflags);
        }
        
        /**
         * Same walk for view IDs, including ancestors without a basket reference.
         */
        private void addParents(BasketViewItem child, Map<VItemId,Flags<UpdateFlag>> uflags)
        {
            BasketViewItem parent, root;
            if ((parent=child.getFather())==null)
                return;
            while ((root=parent.getFather())!=null)
            {
                uflags.putIfAbsent(parent.getItemId(),Flags.empty());
                parent=root;
            }
        }
        
        /**
         * Determines the view position for the basket item {@code figure}. If the parent or the
         * next sibling is still pending in {@code remaining}, its ID is returned as first element
         * of the pair instead.
         */
        private Pair<BItemId,ViewInsertPosition> findNewPos(BItemId figure,
                Map<BItemId,ActionType> remaining) throws BasketViewUpdateException, InconsistentStateException
        {
            // Asks the basket for the father and this view's sub-item list, then places the item
            // before its next sibling; the last item gets a null next sibling and is appended.
            // Example: sub-items [X, Y, Z] and figure Y: if Z is still pending, Z's ID is
            // returned; otherwise Y goes before Z's view item.
            try
            {
                BItemId parentId=m_basket.getFatherId(BasketView.this,figure);
                assert isValidVisibleItem(parentId);
                if (remaining.containsKey(parentId)) return new Pair<BItemId,ViewInsertPosition>(parentId,null);
                BasketRefViewItem parent=m_bItemIdMap.get(parentId);
                
                if (parent==null)
                    throw new BasketViewUpdateException("parent of new view item not found");
                
                List<BItemId> subitemIds=m_basket.getSubItemIds(BasketView.this,parentId);
                int index=subitemIds.indexOf(figure);
                if (index==-1)
                    throw new BasketViewUpdateException("child not found in parent's sub-item list");
                
                BasketRefViewItem next;
                if (++index==subitemIds.size())
                    next=null;
                else {
                    BItemId nextId=subitemIds.get(index);
                    assert isValidVisibleItem(nextId);
                    if (remaining.containsKey(nextId))
                        return new Pair<BItemId,ViewInsertPosition>(nextId,null);
                    next=m_bItemIdMap.get(nextId);
                    if (next==null) {
                        throw new BasketViewUpdateException("next sibling of new view item not found");
                    }
                }
                return new Pair<BItemId,ViewInsertPosition>(BItemId.NULL,new ViewInsertPosition(parent,next));
            }
            catch (UnknownItemIdException ex) {
                throw new BasketViewUpdateException(ex,"new item or parent item not found");
            }
        }
    }
    
    private final
    class SortedDisplayModeImpl extends AbstractDisplayModeImpl implements SortedDisplayMode
    {
        /**
         * The sort spec is created with a reference to this implementation and starts from the
         * given spec.
         */
        SortedDisplayModeImpl(IBasketViewSortSpec sort)
        {
            super(DisplayMode.Sorted);
            m_sortSpec=new BasketViewSortSpec(this,sort);
        }
        
        @Override
        public egr.eai.impl.basket.BasketView getView() {
            return BasketView.this;
        }
        
        /**
         * Triggers a re-sort of every item's children in one batch.
         */
        @Override
        public void notifySortOrderChanged()
        {
            try (var ctx=deferNotifications())
            {
                ViewNotifier n=m_notifier;
                for (BasketViewItem item : m_vItemIdMap.values())
                {
                    VItemId vItemId=item.getItemId();
                    n.triggerSortChildren(vItemId);
                }
            }
        }
        
        @Override
        Comparator<BasketViewItem> getItemComparator()
        {
            return m_sortSpec.getComparator();
        }
        
        @Override
        boolean isColumnReferenced(ColumnId colId)
        {
            return super.isColumnReferenced(colId) || m_sortSpec.isColumnReferenced(colId);
        }
        
        @Override
        boolean isSortedView() { return true; }
        
        @Override
        IBasketViewSortSpec getSortSpec() { return m_sortSpec; }
        
        /**
         * m_digestCache and m_mergeDigestFlags are set only while an UpdateContext is open and are
         * restored when it closes.
         */
        private final BasketViewSortSpec m_sortSpec;
        private IItemDigestCache m_digestCache;
        private Flags<DigestFlag> m_mergeDigestFlags;
        
        /**
         * Building inside an UpdateContext lets all merge digests share one cache and the same
         * digest flags.
         */
        @Override
        void initFromBasket() throws BasketViewUpdateException, InconsistentStateException
        {
            try (var ctx=new UpdateContext())
            {
                super.initFromBasket();
            }
        }
        
        @Override
        void processPendingActions() throws BasketViewUpdateException, InconsistentStateException
        {
            try (var ctx=new UpdateContext())
            {
                processPendingActionsImpl();
            }
        }
        
        /**
         * Sorted mode attaches items under their parent and lets sorting decide the place. After
         * condensing and reconciling visibility, invalid entries are dropped, and a part-status
         * update turns the item into a reparent so it is placed again; this overrides a Move.
         */
        private void processPendingActionsImpl() throws BasketViewUpdateException, InconsistentStateException
        {
            Set<BItemId> added=new HashSet<>(), removed=new HashSet<>();
            Map<BItemId,Boolean> reparented=new HashMap<>();
            Map<BItemId,Flags<UpdateFlag>> updateFlags=new HashMap<>();
            HashSet<BItemId> updateVisibility=new HashSet<>();
            segregatePendingActions(added,removed,reparented,updateFlags,updateVisibility);
            processVisibilityUpdate(updateVisibility,added,removed,reparented.keySet(),updateFlags);
            // remove all items which are no longer valid visible items
            added.removeIf(aid -> { return !isValidVisibleItem(aid); });
            reparented.keySet().removeIf(rid -> { return !isValidVisibleItem(rid); });
            updateFlags.keySet().removeIf(uid -> { return added.contains(uid) || removed.contains(uid)
                        || !isValidVisibleItem(uid); });
            for (Entry<BItemId,Flags<UpdateFlag>> entry : updateFlags.entrySet())
                if (entry.getValue().test(UpdateFlag.PartStatus))
                    reparented.put(entry.getKey(),true);
            
            //-- Merge actions in one map, preserving the insertion order
            Map<BItemId,ActionType> actions=new LinkedHashMap<>();
            // Actions run adds first, then removes, then reparents, in that insertion order.
            for (BItemId bItemId : added)
                actions.put(bItemId,ActionType.Add);
            for (BItemId bItemId : removed)
                actions.put(bItemId,ActionType.Remove);
            for (Entry<BItemId,Boolean> entry : reparented.entrySet())
                actions.put(entry.getKey(),(entry.getValue() ? ActionType.Reparent : ActionType.Move));
            assert actions.size()==added.size()+removed.size()+reparented.size();
            
            // When merging is on, updated items whose digest no longer matches their merged item
            // become SplitAndMerge, except those already reparented, which re-merge on their own.
            if (m_mergeMode!=MergeMode.None)
            {
                Collection<BItemId> splitUps=findUpdatesResultingInSplit(updateFlags.keySet());
                for (BItemId spId : splitUps)
                    actions.compute(spId,(id,oldAtp) -> {
                        assert oldAtp==null || oldAtp.isMoveOrReparent();
                        return (oldAtp==ActionType.Reparent) ? oldAtp : ActionType.SplitAndMerge; });
            }
            
            //-- Update views step-by-step
            int actCnt=0;
            // A handler returns false when its parent is still pending, and the action is
            // re-queued at the end. actCnt counts failures since the last success, and reaching
            // the queue size means a full pass without progress. Example: queue [B, A] with A the
            // parent of B: B fails (count 1 of 2) and is re-queued, A succeeds, then B succeeds.
            while (!actions.isEmpty())
            {
                Iterator<Entry<BItemId,ActionType>> itr=actions.entrySet().iterator();
                Entry<BItemId,ActionType> entry=itr.next();
                BItemId bItemId=entry.getKey();
                ActionType atp=entry.getValue();
                itr.remove();
                boolean handled;
                switch (atp) {
                case Add:
                    handled=addItem(bItemId,actions); break;
                case Remove:
                    handled=removeItem(bItemId,actions); break;
                case Move:
                    handled=moveItem(bItemId,actions); break;
                case Reparent:
                    handled=reparentItem(bItemId,actions); break;
                case SplitAndMerge:
                    handled=splitAndMergeItem(bItemId,actions); break;
                default: throw new AssertionError(atp);
                }
                
                if (handled) {
                    actCnt=0;
                    continue;
                }
                // not yet possible: re-queue at the end
                actions.put(bItemId,atp);
                if (++actCnt>=actions.size())
                    throw new BasketViewUpdateException("infinite iteration detected");
            }
            
            //-- Process updates
            for (Entry<BItemId,Flags<UpdateFlag>> u : updateFlags.entrySet())
            {
                // Item updates are queued as view updates, merged with those from itemChanged and
                // the handlers, and then reported once each in the loop below.
                BItemId bItemId=u.getKey();
                Flags<UpdateFlag> uflags=u.getValue();
                BasketRefViewItem vi=m_bItemIdMap.get(bItemId);
                if (vi==null)
                    throw new BasketViewUpdateException("view item to update not found");
                addPendingItemUpdate(vi,uflags);
            }
            for (Entry<VItemId,Flags<UpdateFlag>> u : m_pendingUpdates.entrySet())
            {
                VItemId vItemId=u.getKey();
                Flags<UpdateFlag> uflags=u.getValue();
                BasketViewItem vi=m_vItemIdMap.get(vItemId);
                if (vi==null)
                    continue; // view item no longer present
                notifyUpdateItem(vi,uflags);
            }
            m_pendingUpdates.clear();
        }
        
        @Override
        Pair<BItemId,BItemId> getInsertPosition(InsertType fnct, VItemId father, VItemId before)
                throws UnknownItemIdException, NoInsertPositionFoundException,
                InvalidInsertPositionException, InconsistentStateException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        Pair<BasketViewItem,BasketViewItem> getInsertPosition(Set<VItemId> selItems, InsertType fnct,
                boolean passive) throws UnknownItemIdException, NoInsertPositionFoundException,
                InconsistentStateException
        {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Merging needs a mergeable article and a non-NIL digest; otherwise a plain item is
         * created. A merged sibling with the same digest under the same father takes the new
         * reference; failing that, a new merged item starts with this one reference. Plain article
         * items with an equal digest are not joined.
         */
        @Override
        ArticleViewItem newArticleItemReference(ViewInsertPosition pos, IBasketArticleItem ai)
            throws BasketViewUpdateException, InconsistentStateException
        {
            BItemId bItemId=ai.getItemId();
            if (!m_mergeMode.mayBeMerged(ai))
                return ArticleViewItem.newInstance(BasketView.this,pos,bItemId);
            
            Digest digest=getMergeDigest(ai);
            if (digest.isNil())
                return ArticleViewItem.newInstance(BasketView.this,pos,bItemId);
            
            // search for a merged sibling with the same digest
            List<BasketViewItem> subItems=pos.father._getChildren();
            for (BasketViewItem sub : subItems)
            {
                if (!(sub instanceof MergedArticleViewItem))
                    continue;
                MergedArticleViewItem gitem=(MergedArticleViewItem)sub;
                if (gitem.getMergeDigest().equals(digest)) {
                    gitem.addBasketItemReference(bItemId);
                    return gitem;
                }
            }
            
            return MergedArticleViewItem.newInstance(BasketView.this,pos,bItemId,digest);
        }
        
        /**
         * Compares, for every basket item referenced by a merged item, its current digest with the
         * merged item's digest and collects those that differ. Referenced items must be basket
         * article types; an unknown basket ID becomes InconsistentStateException.
         */
        @Override
        Collection<BItemId> findInvalidMergedViewItemReferences()
                throws BasketViewUpdateException, InconsistentStateException
        {
            if (m_mergeMode==MergeMode.None)
                return Collections.emptyList();
            
            try {
                try (var ctx=new UpdateContext())
                {
                    List<BItemId> result=new ArrayList<>();
                    Basket bsk=getBasket();
                    for (BasketViewItem item : m_vItemIdMap.values())
                    {
                        if (!(item instanceof MergedArticleViewItem))
                            continue;
                        MergedArticleViewItem gitem=(MergedArticleViewItem)item;
                        Digest digest=gitem.getMergeDigest();
                        for (BItemId referenced : gitem.getBasketItemIds()) {
                            BasketItem bItem=bsk.getItem(referenced);
                            final ItemType itemType;
                            switch (itemType=bItem.getItemType()) {
                            case BasketArticle: case BasketPartialPlanning: case BasketAggregate:
                            case UserArticle: case OCDArticle:
                                IBasketArticleItem ai=(IBasketArticleItem)bItem;
                                if (!digest.equals(getMergeDigest(ai)))
                                    result.add(referenced);
                                break;
                            default: throw new InconsistentStateException(
                                "found referenced merged basket item of type %s",itemType);
                            }
                        }
                    }
                    return result;
                }
            }
            catch (UnknownItemIdException ex) {
                throw new InconsistentStateException(ex,"referenced basket item not found");
            }
        }
        
        @Override
        void articleDescriptionModeChanged()
        {
            notifySortOrderChanged();
        }
        
        private void processVisibilityUpdate(Set<BItemId> updateops, Set<BItemId> added,
            Set<BItemId> removed, Set<BItemId> reparented, Map<BItemId,Flags<UpdateFlag>> uflags)
                throws InconsistentStateException
        {
            for (BItemId itmId : updateops)
                processVisibilityUpdate(itmId,added,removed,reparented);
        }
        
        /**
         * Among the updated items, collects those shown in a merged item whose digest no longer
         * matches their current one.
         */
        private Collection<BItemId> findUpdatesResultingInSplit(Set<BItemId> updated)
            throws BasketViewUpdateException, InconsistentStateException
        {
            List<BItemId> result=new ArrayList<>();
            for (BItemId itemId : updated)
            {
                BasketRefViewItem vitm=m_bItemIdMap.get(itemId);
                if (!(vitm instanceof MergedArticleViewItem)) continue;
                MergedArticleViewItem gitem=(MergedArticleViewItem)vitm;
                BasketItem bItem=getBasketItem(itemId);
                switch (bItem.getItemType()) {
                case BasketArticle: case BasketPartialPlanning: case BasketAggregate:
                case UserArticle: case OCDArticle:
                    IBasketArticleItem ai=(IBasketArticleItem)bItem;
                    Digest digest=getMergeDigest(ai);
                    // the merge digest of the item has changed
                    if (!gitem.getMergeDigest().equals(digest))
                        result.add(itemId);
                    break;
                default: throw new BasketViewUpdateException("found merged item of type %s",bItem.getItemType());
                }
            }
            return result;
        }
        
        /**
         * The position names only the father; sorting places the item among its siblings. When the
         * new item joined a merged item, a price update is queued for it.
         */
        private boolean addItem(BItemId bItemId, Map<BItemId,ActionType> otherActions)
            throws BasketViewUpdateException, InconsistentStateException
        {
            assert !m_bItemIdMap.containsKey(bItemId);
            ViewInsertPosition pos=findNewPos(bItemId,otherActions);
            if (pos==null) // parent still pending
                return false;
            BasketRefViewItem vitm=createItem(pos,bItemId);
            if (vitm.getBasketItemIds().size()>1)
                addPendingItemUpdate(vitm);
            return true;
        }
        
        /**
         * Removing an item without a view item counts as done. A merged item loses only this
         * reference, and its children are placed again.
         */
        private boolean removeItem(BItemId bItemId, Map<BItemId,ActionType> otherActions)
            throws BasketViewUpdateException, InconsistentStateException
        {
            BasketRefViewItem vitm=m_bItemIdMap.get(bItemId);
            if (vitm==null) // no view item present
                return true;
            if (vitm instanceof MergedArticleViewItem)
                splitItem((MergedArticleViewItem)vitm,bItemId,otherActions);
            else
                vitm.dispose();
            return true;
        }
        
        /**
         * Staying under the same father only needs a re-sort, unless a merged item's digest
         * changed, in which case the item is split off and merged again; a merged item moving to
         * another father is split off and merged under the new one. Plain items are moved with
         * setPosition.
         */
        private boolean reparentItem(BItemId bItemId, Map<BItemId,ActionType> otherActions)
            throws BasketViewUpdateException, InconsistentStateException
        {
            BasketRefViewItem vitm=m_bItemIdMap.get(bItemId);
            if (vitm==null)
                throw new BasketViewUpdateException("view item for reparented not found");
            
            ViewInsertPosition pos=findNewPos(bItemId,otherActions);
            if (pos==null) // parent still pending
                return false;
            
            boolean sameFather=(vitm.getFather()==pos.father);
            if (vitm instanceof MergedArticleViewItem)
            {
                MergedArticleViewItem gitem=(MergedArticleViewItem)vitm;
                IBasketArticleItem ai=(IBasketArticleItem)getBasketItem(bItemId);
                if (sameFather && gitem.getMergeDigest().equals(getMergeDigest(ai)))
                    pos.father.triggerSortChildren();
                else
                    splitAndMergeItem(gitem,pos.father,ai,otherActions);
            }
            else if (sameFather)
                pos.father.triggerSortChildren();
            else
                vitm.setPosition(pos);
            return true;
        }
        
        /**
         * Sibling order in the basket does not matter in sorted mode, so a re-sort of the father
         * is enough.
         */
        private boolean moveItem(BItemId bItemId, Map<BItemId,ActionType> otherActions)
            throws BasketViewUpdateException, InconsistentStateException
        {
            BasketRefViewItem vitm=m_bItemIdMap.get(bItemId);
            if (vitm==null)
                throw new BasketViewUpdateException("view item for moved basket item not found");
            vitm.getFather().triggerSortChildren();
            return true;
        }

        private boolean splitAndMergeItem(BItemId bItemId, Map<BItemId,ActionType> otherActions)
            throws BasketViewUpdateException, InconsistentStateException
        {
            BasketRefViewItem gaitm=m_bItemIdMap.get(bItemId);
            if (gaitm instanceof MergedArticleViewItem) {
                MergedArticleViewItem gitem=(MergedArticleViewItem)gaitm;
                IBasketArticleItem ai=(IBasketArticleItem)getBasketItem(bItemId);
                splitAndMergeItem(gitem,gitem.getFather(),ai,otherActions);
                return true;
            }
            else if (gaitm==null)
                throw new BasketViewUpdateException("view item to split not found");
            else
                throw new BasketViewUpdateException("item to split is not a merged item");
        }
        
        /**
         * Takes ai's reference out of gitem, then creates or joins an item for ai under father; if
         * that item now has more than one reference, a price update is queued for it.
         */
        private void splitAndMergeItem(MergedArticleViewItem gitem, BasketViewItem father,
            IBasketArticleItem ai, Map<BItemId,ActionType> otherActions)
                throws BasketViewUpdateException, InconsistentStateException
        {
            splitItem(gitem,ai.getItemId(),otherActions);
            
            ArticleViewItem aitm=newArticleItemReference(new ViewInsertPosition(father,null),ai);
            if (aitm.getBasketItemIds().size()>1)
                addPendingItemUpdate(aitm);
        }
        
        /**
         * Children of the merged item are marked for reparenting so they are placed again after
         * the split: no action, Move or SplitAndMerge become Reparent, Remove and Reparent stay,
         * and an Add is inconsistent. A true result from removeBasketItemReference disposes the
         * merged item; otherwise it stays and gets a price update.
         */
        private void splitItem(MergedArticleViewItem gitem, BItemId removedId,
            Map<BItemId,ActionType> otherActions) throws BasketViewUpdateException, InconsistentStateException
        {
            // the children of the merged item have to be reparented
            for (BasketViewItem child : gitem._getChildren())
            {
                for (BItemId bItemId : child.getBasketItemIds())
                {
                    ActionType atp=otherActions.get(bItemId);
                    if (atp==null) {
                        otherActions.put(bItemId,ActionType.Reparent);
                        continue;
                    }
                    switch (atp) {
                    case Add:
                        throw new BasketViewUpdateException("found 'Add' action for item already added");
                    case Remove: case Reparent:
                        break;
                    case Move: case SplitAndMerge:
                        otherActions.put(bItemId,ActionType.Reparent);
                        break;
                    default: throw new AssertionError(atp);
                    }
                }
            }
            if (gitem.removeBasketItemReference(removedId))
                gitem.dispose();
            else
                addPendingItemUpdate(gitem);
        }
        
        /**
         * Returns null while the parent is still pending; otherwise a position with a null next
         * sibling, since sort order decides the place.
         */
        private ViewInsertPosition findNewPos(BItemId figure, Map<BItemId,ActionType> remaining)
            throws BasketViewUpdateException, InconsistentStateException
        {
            try
            {
                BItemId parentId=m_basket.getFatherId(BasketView.this,figure);
                assert isValidVisibleItem(parentId);
                if (remaining.containsKey(parentId)) return null;
                BasketRefViewItem parent=m_bItemIdMap.get(parentId);
                
                if (parent==null)
                    throw new BasketViewUpdateException("parent of new view item not found");
                return new ViewInsertPosition(parent,null);
            }
            catch (UnknownItemIdException ex) {
                throw new BasketViewUpdateException(ex,"new item or parent item not found");
            }
        }
        
        /**
         * Queues a price update for the view item, OR-ed into any flags already pending.
         */
        private void addPendingItemUpdate(BasketViewItem vitm)
        {
            addPendingItemUpdate(vitm,UpdateFlag.UpdatePrice.flags());
        }
        
        private void addPendingItemUpdate(BasketViewItem vitm, Flags<UpdateFlag> uflags)
        {
            m_pendingUpdates.merge(vitm.getItemId(),uflags,(f1,f2) -> { return f1.or(f2); });
        }
        
        /**
         * Outside an UpdateContext the digest flags are computed on the spot and no cache is used.
         * An article that cannot provide a digest gets NIL and is never merged; a digest mismatch
         * is reported as a failed view update.
         */
        private Digest getMergeDigest(IBasketArticleItem ai) throws BasketViewUpdateException, InconsistentStateException
        {
            try {
                Flags<DigestFlag> dfl=m_mergeDigestFlags;
                if (dfl==null)
                    dfl=m_mergeMode.getMergeDigestFlags(BasketView.this);
                return ai.getMD5Digest(m_digestCache,dfl);
            }
            catch (DigestMismatchException ex) {
                throw new BasketViewUpdateException(ex,"unexpected digest mismatch");
            }
            catch (OperationNotSupportedException ex) {
                return Digest.NIL;
            }
        }
        
        /**
         * Turns a missing basket item into a view update failure.
         */
        private BasketItem getBasketItem(BItemId bItemId) throws BasketViewUpdateException
        {
            try { return getBasket().getItem(bItemId); }
            catch (UnknownItemIdException ex)
                { throw new BasketViewUpdateException(ex,"basket item not found"); }
        }
        
        /**
         * Installs a fresh digest cache, only when the merge mode may benefit from one, together
         * with the merge mode's digest flags, and restores the previous values on close so that
         * nested contexts leave the outer state intact.
         */
        private
        class UpdateContext implements AutoCloseable
        {
            UpdateContext()
            {
                m_savedCache=m_digestCache;
                m_savedFlags=m_mergeDigestFlags;
                m_digestCache=m_mergeMode.mayBenefitFromDigestCache()
                    ? ItemDigestCacheFactory.newInstance(m_session) : null;
                m_mergeDigestFlags=m_mergeMode.getMergeDigestFlags(BasketView.this);
            }
            
            @Override public void close()
            {
                m_digestCache=m_savedCache;
                m_mergeDigestFlags=m_savedFlags;
            }
            
            private final IItemDigestCache        m_savedCache;
            private final Flags<DigestFlag>       m_savedFlags;
        }
    
    } // class SortedDisplayModeImpl
    
    private final ISession m_session;
    private final IOFMLManager m_ofmlMng;
    private final Basket m_basket;
    /**
     * Set by dispose and checked by checkDisposed at the start of most public methods.
     */
    private boolean m_disposed;
    /**
     * True while the display mode applies pending actions; blocks re-entry and makes itemChanged
     * defer its updates.
     */
    private boolean m_inActionProcessing;
    
    /**
     * Innermost open notification context, null when none is open.
     */
    private NotificationContext m_notifyCtx;
    private final ViewNotifier m_notifier;
    /**
     * Adapter handed to the basket through getViewCallbacks.
     */
    private final CallbackAdapter m_callbacks=new CallbackAdapter();
    // project language change listener
    private final IEventListener<ProjectLanguageChangeEvent> m_projLangChL;
    
    /** Non-null instance of the used display-mode implementation. */
    private BasketView.DisplayModeImpl m_displModeImpl=new PlanningDisplayModeImpl();
    
    /**
     * Basket item ID to the view item that shows it; only basket reference items are registered,
     * once per referenced basket ID.
     */
    private final HashMap<BItemId,BasketRefViewItem> m_bItemIdMap=new HashMap<>();
    
    /**
     * Every view item by its own ID, including items without a basket reference.
     */
    private final HashMap<VItemId,BasketViewItem> m_vItemIdMap=new HashMap<>();
    
    /**
     * Root of the tree; null before the tree is built and after cleanup or dispose.
     */
    private FolderViewItem m_topFolder;
    
    /**
     * Basket changes in arrival order, waiting for update().
     */
    private final ArrayList<Action> m_pendingActions=new ArrayList<>();
    
    /**
     * View-item updates waiting for the end of action processing, with flags OR-ed per item.
     */
    private final HashMap<VItemId,Flags<UpdateFlag>> m_pendingUpdates=new HashMap<>();
    
    /**
     * Replaced by the configured ID; the standard view ID makes the configuration read-only.
     */
    private ViewId m_viewId=ViewId.NULL;
    
    private String m_viewName="";
    
    private boolean m_hiddenDiscounts;
    
    /**
     * Defaults until copyConfig runs: groups and planning folders expanded, basket folders,
     * partial plannings and aggregates collapsed, text items hidden.
     */
    private boolean m_expandGroups=true;
    
    private boolean m_expandPlanningFolders=true;
    private boolean m_expandBasketFolders;
    
    private boolean m_expandPartialPlannings;
    private boolean m_expandAggregates;
    private boolean m_textItemsVisible;
    
    /**
     * Non-offer and non-order articles are shown by default; hiding either makes
     * NonArticleVisibility updates trigger visibility checks.
     */
    private boolean m_nonOfferArticlesVisible=true;
    
    private boolean m_nonOrderArticlesVisible=true;
    
    /**
     * Stored merge mode; it takes effect only in sorted mode, see getMergeMode.
     */
    private MergeMode m_mergeMode=MergeMode.None;
    
    /**
     * Derived from the stored expand flags and the effective merge mode by
     * updateEffectiveExpandFlags.
     */
    private boolean m_effExpandPartialPlannings;
    private boolean m_effExpandAggregates;
    
    private Flags<DescrType> m_artDescrMode=DescrType.Default.flags();
    
    /**
     * While true, stored widths are neither set by setColumnWidth nor reported.
     */
    private boolean m_autoColWidth=true;
    
    private SetArticleMode m_setArtMode=SetArticleMode.Expand;
    
    /**
     * Visible columns in display order; saving and column moves use this order.
     */
    private final ArrayList<ColumnId> m_visCols=new ArrayList<>();
    
    /**
     * Explicit widths per visible column.
     */
    private final HashMap<ColumnId,Integer> m_colWidths=new HashMap<>();
    
    private final ListenerSet<IBasketViewConfigChangeListener> m_bskViewCfgChL=new ListenerSet<>();
    
    // initialized lazily
    private Document m_appDataDoc;
    
    /**
     * Root of this view's application data; null until created by getAppData or read by
     * readAppData.
     */
    private Element m_appDataRoot;
}
