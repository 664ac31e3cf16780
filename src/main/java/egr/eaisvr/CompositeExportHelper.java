package egr.eaisvr;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IPlanningArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.ILogger;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.Base;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.ofml.oi.MetaType;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.util.Logger;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Bereitet Bildexporte zu einer Basket-Position vor.
 * <p>
 * Ein Composite-Bildexport kann sich ergeben:<ul>
 * <li>zu einer Basket-Position vom Typ <tt>BasketAggregate</tt>
 * <li>zu einer Basket-Position vom Typ <tt>BasketPartialPlanning</tt>
 * </ul>
 */
final class CompositeExportHelper implements AutoCloseable {
    private static enum ImgGenMode {
        /** undefined. */
        Undefined,
        /**
         * normal mode: only the object of the item respectively its article object is exported.
         */
        Normal,
        /**
         * composite image generation mode: the item and all its sub-articles are exported.
         */
        Composite, 
        /**
         * the main child of a MetaType is exported.
         * 
         * @see MetaType
         */
        MainChild
    } //enum ImgGenMode

    /** wenn dieses Flag gesetzt ist, dann wird das Artikel-Objekt exportiert. */
    static final int EXPORT_ARTICLE_OBJ = 1;
    
    /** 
     * wenn dieses Flag gesetzt ist, dann werden die Sub-Artikel eines Aggregats nicht
     * mit exportiert.
     */
    static final int HIDE_SUB_ARTICLES = 2;
    
    private final Session m_session;
    private final IBasket m_basket;
    private final IOFMLManager m_ofmlMng;

    private final IOFMLArticleItem m_artItem;

    private final boolean m_exportArticleObj;
    private final boolean m_hideSubArticles;

    private ImgGenMode m_imgGenMode = ImgGenMode.Undefined;

    /** das OFML-Objekt der Basket-Position. */
    private ObjectPath m_obj;

    /** immer <tt>null</tt>, es sei denn, <tt>m_imgGenMode == MainChild</tt>. */
    private ObjectPath m_mainChild;

    /**
     * das zu einer Basket-Position gehörende Artikel-Objekt oder
     * <tt>null</tt>, wenn es keins gibt.
     */
    private ObjectPath m_articleObj;
    
    /**
     * die Liste der zu exportierenden Objekte; ist immer gesetzt. Außerhalb des
     * <tt>Composite</tt>-Modus enthält sie höchstens ein Element.
     */
    private ImmutableList<Pair<BItemId, ObjectPath>> m_expObjs;

    private boolean m_prepareCalled;


    /**
     * Elemente aus diesen Kategorien dürfen nicht sichtbar gemacht werden.
     * 
     * @see XPlanning#hideElements
     * @see XPlanning#showElements
     */
    private static final List<String> s_hiddenCategories = Arrays.asList("IF_Article",
        "ACCESSORY", "SALESONLY_ARTICLE");


    /**
     * The flags are a bit mask of EXPORT_ARTICLE_OBJ and HIDE_SUB_ARTICLES. For example, 3 sets
     * both and 0 sets neither. The constructor yields one of three outcomes: an empty list when
     * initialization fails, a single entry outside Composite mode, or the item plus all its
     * sub-articles in Composite mode.
     */
    CompositeExportHelper(Session sess, IOFMLArticleItem artItem, int flags) 
            throws DataRegistrationException, OFMLException, BasketException, DatabaseException {
        assert sess != null;
        assert artItem != null;

        m_session = sess;
        m_basket = artItem.getBasket();
        m_ofmlMng = m_basket.getOFMLManager();
        m_artItem = artItem;

        m_exportArticleObj = (flags & EXPORT_ARTICLE_OBJ) != 0;
        m_hideSubArticles  = (flags & HIDE_SUB_ARTICLES) != 0;

        if (!initialize()) {
            // Discards whatever initialize() had already set before it returned false, so the mode
            // is Undefined again and all object paths are null.
            reset();
            m_expObjs = Immutable.emptyList();
        }
        else if (m_imgGenMode != ImgGenMode.Composite) {
            // The pair always carries the item's own id, even when the article object rather than
            // the item object is exported.
            var obj = (!m_exportArticleObj) ? m_obj : m_articleObj;
            m_expObjs = Immutable.singletonList(new Pair<>(m_artItem.getItemId(), obj));
        }
        else {
            // Only the BasketPartialPlanning and BasketAggregate branches set Composite mode, and
            // both of those belong to basket article items.
            if (!(m_artItem instanceof IBasketArticleItem baktArtItem))
                throw new UnsupportedOperationException();
    
            var expObjs = new ArrayList<Pair<BItemId, ObjectPath>>();
            addToExportedObjectList(expObjs, baktArtItem);
            m_expObjs = Immutable.copy(expObjs);
        }
    } //ctor


    /**
     * Undoes prepare() with the same exported object and article object, so the elements hidden
     * there are shown again. Without a prior prepare() nothing is touched.
     */
    @Override
    public void close() throws OFMLException {
        if (m_prepareCalled)
           showElements(getExportedObject(), m_articleObj);
    } //close


    /**
     * der «exportierte» Top-Node dieses Objekts, d.h. das erste Element der Liste der zu
     * exportierenden Objekte.
     * <p>
     * Falls es nichts zu exportieren gibt, wird <tt>null</tt> geliefert.
     */
    ObjectPath getExportedObject() {
        // In Composite mode this is the item itself, because addToExportedObjectList adds the
        // parent before its sub-articles.
        return (m_expObjs.isEmpty()) ? null : m_expObjs.get(0).getSecond();
    } //getExportedObject


    /**
     * die vollständige Liste der zu exportierenden Objekte.
     */
    List<Pair<BItemId, ObjectPath>> getExportedObjectList() {
        return m_expObjs;
    } //getExportedObjectList


    /**
     * bereitet die Bildgenerierung der aktuell verknüpften Position vor, indem die Elemente
     * entsprechend aus- bzw. eingeblendet werden.
     * 
     * @throws OFMLException wenn irgend ein Fehler auftritt. 
     */
    void prepare() throws OFMLException {
        // Set before hiding, so close() still restores visibility if hideElements fails halfway.
        m_prepareCalled = true;
        hideElements(getExportedObject(), m_articleObj);
    } //prepare


    private ILogger log() {
        return Logger.get(m_session, LOG_FACILITY.get());
    } //log


    private void reset() {
        m_imgGenMode = ImgGenMode.Undefined;
        m_obj = null;
        m_mainChild = null;
        m_articleObj = null;
    } //reset


    /**
     * Initialisierung, berechnet den Bildgenerierungsmodus.
     * 
     * @return <tt>true</tt> im Erfolgsfall, <tt>false</tt> wenn es nichts zu exportieren gibt,
     * d.h. kein Artikel bestimmt werden konnte oder es sich um einen Sales-Only-Artikel handelt.
     *
     * @throws DataRegistrationException wenn ein Datenzugriffsfehler auftritt. 
     * @throws OFMLException wenn ein OFML-Aufruf fehlschlägt.
     * @throws BasketException wenn ein Basket-Aufruf fehlschlägt. 
     * @throws DatabaseException wenn ein Datenzugriffsfehler auftritt.
     */
    private boolean initialize() throws DataRegistrationException, OFMLException, BasketException,
            DatabaseException {
        // A planning item makes initializeForPlanningArticle throw. Any other item type leaves art
        // null, and the result is then "nothing to export".
        Article art = null;

        if (m_artItem instanceof IBasketArticleItem)
            art = initializeForBasketArticle();
        else if (m_artItem instanceof IPlanningArticleItem)
            art = initializeForPlanningArticle();

        if (art == null)
            return false;

        // In Normal and MainChild mode the article's own article object, when present, replaces
        // the one chosen in initForBasketArticle2. Composite mode keeps the item object.
        if (m_imgGenMode == ImgGenMode.Normal || m_imgGenMode == ImgGenMode.MainChild) {
            var objArt = art.getArticleObj();
            if (objArt != null)
                m_articleObj = objArt;
        }

        // The sales-only check must apply to the object actually exported, which is the main child
        // if there is one, else the item object. The interface is only looked up again when that
        // path differs from the article's path.
        var pa = (m_mainChild != null) ? m_mainChild : m_obj;
        if (!art.getPath().equals(pa))
            art = m_basket.getOFMLManager().getInterface(Article.class, pa);

        return !art.isSalesOnlyArticle();
    } //initialize


    /**
     * Initialisiert dieses Objekt für eine Basket-Position.
     * 
     * @return der Artikel oder <tt>null</tt>, wenn das OFML-Objekt eines Aggregats weder
     * ein MetaType noch ein CompositeArticle ist.
     * 
     * @throws DataRegistrationException wenn ein Datenzugriffsfehler auftritt. 
     * @throws OFMLException wenn ein OFML-Aufruf fehlschlägt.
     * @throws BasketException wenn ein Basket-Aufruf fehlschlägt. 
     * @throws DatabaseException wenn ein Datenzugriffsfehler auftritt.
     */
    private Article initializeForBasketArticle() throws DataRegistrationException,
            OFMLException, BasketException, DatabaseException {
        // Mode mapping: BasketArticle gives Normal, and BasketPartialPlanning gives Composite.
        // BasketAggregate gives Composite, or with HIDE_SUB_ARTICLES it gives MainChild when a
        // main child exists and Normal otherwise. Any other item type is an AssertionError.
        var artType = m_artItem.getItemType();
        ImgGenMode imgGenMode = null;

        // Assigned first because the MetaType lookup, the log message and initForBasketArticle2
        // all read m_obj.
        m_obj = m_artItem.getObjectPath(Flags.empty());

        switch (artType) {
        case BasketArticle:
            imgGenMode = ImgGenMode.Normal;
            break;
        case BasketPartialPlanning:
            imgGenMode = ImgGenMode.Composite;
            break;
        case BasketAggregate:
            try {
                if (!m_hideSubArticles)
                    return initForBasketArticle2(CompositeArticle.class, ImgGenMode.Composite);

                //Sub-Artikel werden nicht exportiert: besitzt das Objekt als MetaType einen
                //«main child», dann wird dieser für die Bildgenerierung herangezogen
                var meta = m_ofmlMng.tryGetInterface(MetaType.class, m_obj);
                var mainChild = (meta != null) ? meta.getMainChild() : null;

                if (mainChild != null) {
                    imgGenMode = ImgGenMode.MainChild;
                    m_mainChild = mainChild;
                }
                else {
                    // This is still looked up as a CompositeArticle, so an aggregate without that
                    // interface ends in the catch below.
                    return initForBasketArticle2(CompositeArticle.class, ImgGenMode.Normal);
                }
            }
            catch (NoSuchInterfaceException ex) {
                log().info("composite export: OFML object %s for item of type BasketAggregate " +
                    "(%s;%s;%s) is neither a MetaType nor a CompositeArticle",
                    m_obj, m_artItem.getManufacturerId(), m_artItem.getSeriesId(),
                    m_artItem.getArticleSpec(ArtSpecType.Base));
                // A null article makes initialize() return false, so the item exports nothing
                // instead of failing.
                return null;
            }
            // MainChild mode falls through to the common call below, which requires only the
            // Article interface.
            break;
        default:
            throw new AssertionError();
        } //switch

        return initForBasketArticle2(Article.class, imgGenMode);
    } //initializeForBasketArticle


    /**
     * gemeinsamer Code für die Initialisierung eines Basket-Artikels.
     */
    private <T> T initForBasketArticle2(Class<T> cls, ImgGenMode imgGenMode)
            throws NoSuchInterfaceException, OFMLException {
        // The mode is stored before the lookup, so it stays set even when getInterface throws.
        m_imgGenMode = imgGenMode;

        // In MainChild mode m_mainChild must already be assigned, which the caller does just
        // before.
        var am = (imgGenMode != ImgGenMode.MainChild) ? m_obj : m_mainChild;
        m_articleObj = am;
        return m_ofmlMng.getInterface(cls, am);
    } //initForBasketArticle2


    /**
     * Initialisierung für eine Planungs-Position; wird nicht unterstützt.
     * 
     * @throws UnsupportedOperationException immer.
     */
    private Article initializeForPlanningArticle() {
        throw new UnsupportedOperationException();
    } //initializeForPlanningArticle


    /**
     * fügt der Liste das übergebene Item und rekursiv alle untergeordneten Basket-Artikel hinzu.
     * 
     * @throws AssertionError wenn für das erste Element kein OFML-Objekt bekannt ist.
     * @throws InconsistentStateException wenn für einen untergeordneten Basket-Artikel kein
     * OFML-Objekt bekannt ist.
     */
    private void addToExportedObjectList(ArrayList<Pair<BItemId, ObjectPath>> expObjs,
            IBasketArticleItem baktArtItm) throws OFMLException, BasketException {
        // Depth-first, parent before children. For example, an item A with sub-articles B and C
        // yields [A, B, C], and B's own sub-articles come between B and C.
        var itmId = baktArtItm.getItemId();
        var at = ((IOFMLArticleItem) baktArtItm).getKnownObjectPath();
        if (at == null) {
            // An empty list means the item being checked is the top item itself and not a
            // sub-article.
            if (expObjs.isEmpty())
                throw new AssertionError("OFML object not found");
            throw new InconsistentStateException("no OFML sub-article for item '%s'", itmId);
        }

        expObjs.add(new Pair<>(itmId, at));

        // Unchecked cast: a sub-item that is not an IBasketArticleItem fails with a
        // ClassCastException in this loop.
        for (IBasketArticleItem baktSubArtItm :
                (List<IBasketArticleItem>) (List<?>) baktArtItm.getSubArticleItems())
            addToExportedObjectList(expObjs, baktSubArtItm);
    } //addToExportedObjectList


    /**
     * Hides the listed categories below obj and then makes each child visible again. The child is
     * shown first, and the hidden categories inside it are hidden afterwards, so only the child's
     * filtered content stays visible.
     */
    private void hideElements(ObjectPath obj, ObjectPath articleObj) throws OFMLException {
        if (noNeedToHideAndShow(obj))
            return;

        var planning = m_ofmlMng.getContext(obj).<XPlanning>getPlanning(XPlanning.class);

        planning.hideElements(obj, s_hiddenCategories);

        List<ObjectPath> children = Immutable.emptyList();
        if (m_imgGenMode == ImgGenMode.Composite)
            children = collectCompositeChildren(m_ofmlMng, obj);
        else if (!obj.equals(articleObj))
            children = Immutable.singletonList(articleObj);

        for (var child : children) {
            m_ofmlMng.<Base>getInterface(Base.class, child).show();
            if (m_imgGenMode == ImgGenMode.Composite)
                hideElements(child, child);
            else
                planning.hideElements(child, s_hiddenCategories);
        }
    } //hideElements


    /**
     * Reverses hideElements: the children are restored first and the exported object last.
     */
    private void showElements(ObjectPath obj, ObjectPath articleObj) throws OFMLException {
        if (noNeedToHideAndShow(obj))
            return;

        var planning = m_ofmlMng.getContext(obj).<XPlanning>getPlanning(XPlanning.class);

        List<ObjectPath> children = Immutable.emptyList();
        if (m_imgGenMode == ImgGenMode.Composite)
            children = collectCompositeChildren(m_ofmlMng, obj);
        else if (!obj.equals(articleObj))
            children = Immutable.singletonList(articleObj);

        for (var child : children) {
            try {
                if (m_imgGenMode == ImgGenMode.Composite)
                    showElements(child, child);
                else
                    planning.showElements(child, s_hiddenCategories);
            }
            catch (OFMLRuntimeException ex) {
                log().debug(ex);
            }
        }

        planning.showElements(obj, s_hiddenCategories);
    } //showElements


    /**
     * For basket items this decides, per mode, whether hiding and showing can be skipped. Planning
     * exports always hide and show.
     */
    private boolean noNeedToHideAndShow(ObjectPath obj) {
        //export eines Planungsobjekts: Elemente werden immer ein- bzw. ausgeblendet
        if (!(m_artItem instanceof IBasketArticleItem))
            return false;

        switch (m_imgGenMode) {
        case Composite:
            //beim Export eines Composite-Artikels wird nichts ein- bzw. ausgeblendet
            return true;
        case Normal:
            //nur dann nichts zu tun, wenn das Artikel-Objekt exportiert wird und es sich
            //vom Objekt der Position unterscheidet
            return obj.equals(m_articleObj) && !m_articleObj.equals(m_obj);
        case MainChild:
            //nichts zu tun, wenn der «main child» selbst exportiert wird
            return obj.equals(m_articleObj);
        default:
            //ungültiger ImgGenMode
            throw new AssertionError();
        }
    } //noNeedToHideAndShow


    /**
     * collects the children of a composite article.
     * 
     * @param ofmlMng the OFML manager.
     * @param composite the path to the composite article of interest.
     * 
     * @return composite's children, never <tt>null</tt>.
     * 
     * @throws OFMLException if a method of the given <tt>composite</tt> call fails. 
     * @throws AssertionError is raised if an unexpected argument is detected. Example: a child
     * is not really a part of <tt>composite</tt>.
     */
    private List<ObjectPath> collectCompositeChildren(IOFMLManager ofmlMng, ObjectPath composite)
            throws OFMLException {
        // The capacity of 2 is only an initial size. A MetaType main child comes first, followed
        // by the sub-articles in the order of getSubArticleIDs.
        var children = new ArrayList<ObjectPath>(2);
        MetaType meta;
        CompositeArticle art;

        try {
            // An object that provides MetaType is expected to be a CompositeArticle too. Otherwise
            // the cast throws a ClassCastException and not a NoSuchInterfaceException.
            art = (CompositeArticle) (meta = ofmlMng.getInterface(MetaType.class, composite));
        }
        catch (NoSuchInterfaceException ex) {
            meta = null;
            art = ofmlMng.getInterface(CompositeArticle.class, composite);
        }
        
        ObjectPath child;
        
        if (meta != null && (child = meta.getMainChild()) != null) {
            // Every collected child path must lie below the composite's path.
            if (!child.startsWith(composite))
                throw new AssertionError(String.format(Locale.ROOT,
                    "main child %s not a child of composite article %s", child, composite));
            
            children.add(child);
        }

        for (String id : (List<String>) (List<?>) art.getSubArticleIDs()) {
            child = art.getSubArticle(id);
            if (child == null)
                throw new AssertionError(String.format(Locale.ROOT,
                    "sub article of %s with id '%s' is NULL", composite, id));
            if (!child.startsWith(composite))
                throw new AssertionError(String.format(Locale.ROOT,
                    "sub article %s with id '%s' is not a child of composite article %s",
                    child, id, composite));

            // The result is discarded. The call only requires that the child provides the Article
            // interface.
            ofmlMng.<Article>getInterface(Article.class, child);
            children.add(child);
        }

        return children;
    } //collectCompositeChildren


} //class CompositeExportHelper
