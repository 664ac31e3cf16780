package egr.eai.impl.product.catalog;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.impl.product.catalog.oas.SearchIndex;
import egr.eai.product.catalog.ArticleLookupResult;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItem;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.CatalogNodeNotVisibleException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ICatalogItemInfo;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.SearchArticleParameterSet;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.catalog.SearchResourceParameterSet;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.eai.product.catalog.VariantCodes;
import egr.epr.LanguageTag;
import egr.generic.Flags;

import java.util.List;

//=======
// Class
//=======

/**
 * Implementation of a BTIS catalog.
 * <p>
 * Note that the catalog implementation is tightly coupled with its parent 
 * {@link Catalog catalog}.
 * </p>
 * <p>
 * All responsibility regarding mapping of internally used language tags to the 
 * values used by the catalog service lies with the subclasses. 
 * </p>
 */
//=========
public abstract class CatalogImplementation
{
    /**
     * Catalog checks arguments before calling any abstract method here. lang, displMode, itemTypes
     * and path always arrive non-null. path is also non-empty for getItem, getNode and
     * getCatalogItemInfo, but may be empty for listItems and listNodes. level and depth arrive
     * unchecked, so any int, including negatives, is possible. Node keys are non-null, but their
     * content is unchecked. For getDescriptors and getDescriptorIds, the arguments are non-null,
     * but list contents are unchecked.
     */
    private final IApplication m_app;
    /**
     * This is a back-reference to the owning Catalog, which calls the search methods only after
     * checkSearchArgs. There, firstHitPos is at least 0, numTopHits is at least 1, and their sum
     * fits in an int. lookupArticle receives non-null manuId, family, baseArtClass and varCodes,
     * but options may be null. getCatalogItemInfo declares only CatalogNodeNotFoundException, so
     * database failures inside it cannot leave as a checked CatalogDatabaseException.
     */
    private final Catalog m_catalog;

//=====
// Ctor
//=====

    /**
     * Instantiates a catalog with the given underlying
     * {@link IApplication BTIS Application Framework} 
     * around the given catalog.
     * 
     * @param app the underlying BTIS Application Framework
     * 
     * @param catalog the underlying catalog
     */
//----------------------------------------------------------------------------------
//  C a t a l o g I m p l e m e n t a t i o n
//----------------------------------------------------------------------------------
    protected CatalogImplementation(IApplication app, Catalog catalog)
    {
        // Catalog obtains instances through OASCatalog.newInstance(app, this) inside synchronized
        // on itself, so other threads making a first call on that Catalog wait until creation
        // finishes. If creation throws, the Catalog keeps no implementation and tries again on its
        // next call.
        super();
        
        // The assertion runs only with assertions enabled. Otherwise a null is stored, and it
        // first fails in the accessors below, for example getCatalogManager or getCatalogProfile
        // dereferencing m_catalog.
        assert ((app != null) && (catalog != null));
        this.m_app = app;
        // Both fields are set before any subclass constructor body runs. getCatalog,
        // getCatalogManager and getCatalogProfile can therefore already be used inside a subclass
        // constructor after super().
        this.m_catalog = catalog;
    }
    
//================
// Public Methods
//================

//----------------------------------------------------------------------------------
//  g e t A p p
//----------------------------------------------------------------------------------
    /**
     * Returns the underlying BTIS Application Framework.
     * 
     * @return the underlying BTIS Application Framework
     */
    public final IApplication getApp()
    {
        // This method is final and the field is assigned only once, so subclasses always see the
        // application passed at construction.
        return this.m_app;
    }

//----------------------------------------------------------------------------------
//  g e t C a t a l o g
//----------------------------------------------------------------------------------
    /**
     * Returns the parent catalog of this catalog implementation.
     * 
     * @return the parent catalog of this catalog implementation
     */
    public final Catalog getCatalog()
    {
        // When Catalog.close() calls close() on this object, the parent has already dropped its
        // reference. Any later use of that Catalog creates a fresh implementation, and this
        // instance is not used through it again.
        return this.m_catalog;
    }
    
//----------------------------------------------------------------------------------
//  g e t C a t a l o g M a n a g e r
//----------------------------------------------------------------------------------
    /**
     * Returns the {@link CatalogManager catalog manager} that manages the parent 
     * catalog of this catalog implementation.
     * 
     * @return the catalog manager that manages the parent catalog of this catalog implementation
     */
    public final CatalogManager getCatalogManager()
    {
        // This goes through the parent Catalog, so it returns the same manager object the Catalog
        // was constructed with, without touching the catalog database.
        return this.m_catalog.getCatalogManager();
    }
    
//----------------------------------------------------------------------------------
//  g e t C a t a l o g P r o f i l e
//----------------------------------------------------------------------------------
    /**
     * Returns the catalog profile associated with the catalog of this catalog
     * implementation.
     * 
     * @return the catalog profile associated with the catalog of this catalog implementation
     */
    public final ICatalogProfile getCatalogProfile()
    {
        // This returns the profile held by the parent Catalog, the same object
        // Catalog.getCatalogProfile hands out. It is available even before any catalog data has
        // been loaded.
        return this.m_catalog.getCatalogProfile();
    }

//----------------------------------------------------------------------------------
//  c l o s e
//----------------------------------------------------------------------------------
    /**
     * Closes this catalog.
     * <p>
     * This method is called by <code>Catalog</code> if the catalog is supposed to shut down; 
     * it is intended to release any resources held by the actual catalog implementation.
     * </p>
     * <p>
     * <b>Note that this method must not be called directly.</b>
     * </p> 
     */
//----------------------------------------------------------------------------------
//  c l o s e
//----------------------------------------------------------------------------------
    protected abstract void close();
    
//----------------------------------------------------------------------------------
//  g e t I t e m
//----------------------------------------------------------------------------------
    /**
     * Gets the catalog item identified by the given path from the actual catalog.
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these arguments 
     * themselves or whether they trust their caller.
     * </p>
     * 
     * @param lang the list of languages
     * @param displMode the display mode
     * @param itemTypes the types of catalog items to be considered
     * @param path the list of indexes that identify the catalog 
     *             item to be returned
     * @param level the level
     * @return the catalog item defined by the given path and languages
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given path does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t I t e m
//----------------------------------------------------------------------------------
    protected abstract CatalogItem getItem(List<LanguageTag> lang, 
        DisplayMode displMode, Flags<CatalogItemType> itemTypes,
        List<String> path, int level)
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, 
        CatalogNodeNotVisibleException;

//----------------------------------------------------------------------------------
//  l i s t I t e m s 
//----------------------------------------------------------------------------------
    /**
     * Lists the (grand-)children of the catalog items identified by the given 
     * path from the actual catalog. 
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these arguments
     * themselves or whether they trust their caller.
     * </p>
     * 
     * @param lang the list of languages
     * @param displMode the display mode
     * @param itemTypes the types of catalog items to be considered
     * @param path the list of indexes that identifies the node whose children
     *             are to be returned
     * @param depth the number of levels of the subtrees of the catalog items to be 
     *        returned
     * @return the list of catalog items defined by the given path and languages
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given path does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  l i s t I t e m s
//----------------------------------------------------------------------------------
    protected abstract List<CatalogItem> listItems(List<LanguageTag> lang, 
        DisplayMode displMode, Flags<CatalogItemType> itemTypes,
        List<String> path, int depth)
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, 
        CatalogNodeNotVisibleException;

//----------------------------------------------------------------------------------
//  g e t N o d e  
//----------------------------------------------------------------------------------
    /**
     * Gets the catalog node identified by the given path from the actual catalog.
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these arguments
     * themselves or whether they trust their caller.
     * </p>
     * 
     * @param displMode the display mode
     * @param itemTypes the types of catalog items to be considered
     * @param path the list of indexes that identifies the node to be returned
     * @return the catalog node identified by the given path
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given path does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t N o d e  
//----------------------------------------------------------------------------------
    protected abstract ICatalogNode getNode(DisplayMode displMode, Flags<CatalogItemType> itemTypes, List<String> path)
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, 
        CatalogNodeNotVisibleException;

//----------------------------------------------------------------------------------
//  l i s t N o d e s
//----------------------------------------------------------------------------------
    /**
     * Lists the children of the catalog nodes identified by the given path from the 
     * actual catalog
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these 
     * arguments themselves or whether they trust their caller.
     * </p>
     * 
     * @param displMode the display mode
     * @param itemTypes the types of catalog items to be considered
     * @param path the list of indexes that identifies the node whose children
     *             are to be returned
     * @return the list of catalog nodes defined by the given path
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given path does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  l i s t N o d e s
//----------------------------------------------------------------------------------
    protected abstract List<? extends ICatalogNode> listNodes(DisplayMode displMode,
        Flags<CatalogItemType> itemTypes, List<String> path)
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, 
        CatalogNodeNotVisibleException;
    
//----------------------------------------------------------------------------------
//  g e t N o d e F r o m N o d e K e y
//----------------------------------------------------------------------------------
   /**
     * Gets the catalog node associated with the given node key.
     * 
     * @param nodeKey the node key identifying the node to be returned
     * @return the catalog node identified by the given node key
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given node key does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t N o d e F r o m N o d e K e y
//----------------------------------------------------------------------------------
    protected abstract ICatalogNode getNodeFromNodeKey(String nodeKey) 
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException;
    
//----------------------------------------------------------------------------------
//  g e t N o d e F r o m N o d e K e y
//----------------------------------------------------------------------------------
   /**
     * Gets the catalog node associated with the given node key.
     * 
     * @param nodeKey the node key identifying the node to be returned
     * @return the catalog node identified by the given node key
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given node key does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t N o d e F r o m N o d e K e y
//----------------------------------------------------------------------------------
    protected abstract ICatalogNode getNodeFromNodeKey(ICatalogNodeKey nodeKey) 
        throws CatalogDatabaseException, CatalogNodeNotFoundException;
    
//----------------------------------------------------------------------------------
//  g e t P a t h F r o m N o d e K e y 
//----------------------------------------------------------------------------------
    /**
     * Gets the path for the given node key.
     * 
     * @param nodeKey the node key for which to return the path
     * @return the path representation of the given node key
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given node key does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t P a t h F r o m N o d e K e y 
//----------------------------------------------------------------------------------
    protected abstract List<String> getPathFromNodeKey(String nodeKey) 
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException;
    
//----------------------------------------------------------------------------------
//  g e t P a t h F r o m N o d e K e y 
//----------------------------------------------------------------------------------
    /**
     * Gets the path for the given node key.
     * 
     * @param nodeKey the node key for which to return the path
     * @return the path representation of the given node key
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     * @throws CatalogNodeNotFoundException if the given node key does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t P a t h F r o m N o d e K e y 
//----------------------------------------------------------------------------------
    protected abstract List<String> getPathFromNodeKey(ICatalogNodeKey nodeKey) 
        throws CatalogDatabaseException, CatalogNodeNotFoundException;
    
//----------------------------------------------------------------------------------
//  g e t C a t a l o g I t e m I n f o  
//----------------------------------------------------------------------------------
    /**
     * Gets information about the catalog item identified by the given path from the
     * actual catalog.
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these arguments
     * themselves or whether they trust their caller.
     * </p>
     * 
     * @param path the list of indexes that identifies the catalog item
     * @return the catalog item information defined by the given path
     * 
     * @throws CatalogNodeNotFoundException if the given path does not exist 
     *     in the catalog
     */
//----------------------------------------------------------------------------------
//  g e t C a t a l o g I t e m I n f o 
//----------------------------------------------------------------------------------
    protected abstract ICatalogItemInfo getCatalogItemInfo(List<String> path) 
        throws CatalogNodeNotFoundException;
    
//----------------------------------------------------------------------------------
//  l o o k u p A r t i c l e 
//----------------------------------------------------------------------------------
    /**
     * Performs a lookup for an article via its article number.
     * 
     * @param manuId the manuId identifying the article's manufacturer 
     * @param family the family to which the article belongs
     * @param baseArtClass the base article class information of the article to look for
     * @param varCodes the variation codes specifying the variant within the base article 
     *        class of the article to look for
     * @param options some options determining how the lookup is performed
     * @return a list of 0, 1 or more <code>ArticleLookupResults</code> providing more 
     *         information about the requested article and its position within the catalog 
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     */
//----------------------------------------------------------------------------------
//  l o o k u p A r t i c l e 
//----------------------------------------------------------------------------------
    protected abstract List<ArticleLookupResult> lookupArticle(String manuId,
        String family, String baseArtClass, VariantCodes varCodes,
        Flags<SearchFlag> options) throws CatalogDatabaseException;

//----------------------------------------------------------------------------------
//  s e a r c h A r t i c l e 
//----------------------------------------------------------------------------------
   /**
     * Searches for the top matches for the given article parameters in this catalog.
     * 
     * @param params the set of parameters to be used for searching
     * @param firstHitPos the 0-based position of the first hit to be returned 
     * @param numTopHits the maximum number of hits to be returned 
     * @return the top matches for the given search arguments
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     */
//----------------------------------------------------------------------------------
//  s e a r c h A r t i c l e 
//----------------------------------------------------------------------------------
     protected abstract TopCatalogNodes searchArticle(SearchArticleParameterSet params,
         int firstHitPos, int numTopHits)
        throws CatalogDatabaseException;

//----------------------------------------------------------------------------------
//  s e a r c h R e s o u r c e 
//----------------------------------------------------------------------------------
   /**
     * Searches for the top matches for the given resource parameters in this catalog.
     * 
     * @param params the set of parameters to be used for searching
     * @param firstHitPos the 0-based position of the first hit to be returned 
     * @param numTopHits the maximum number of hits to be returned 
     * @return the top matches for the given search arguments
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     */
//----------------------------------------------------------------------------------
//  s e a r c h R e s o u r c e 
//----------------------------------------------------------------------------------
    protected abstract TopCatalogNodes searchResource(SearchResourceParameterSet params,
        int firstHitPos, int numTopHits)
        throws CatalogDatabaseException;

//----------------------------------------------------------------------------------
//  s e a r c h 
//----------------------------------------------------------------------------------
   /**
     * Searches for the top matches for the given parameters in this catalog.
     * 
     * @param params the set of parameters to be used for searching
     * @param firstHitPos the 0-based position of the first hit to be returned 
     * @param numTopHits the maximum number of hits to be returned 
     * @return the top matches for the given search arguments
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     */
//----------------------------------------------------------------------------------
//  s e a r c h 
//----------------------------------------------------------------------------------
    protected abstract TopCatalogNodes search(SearchParameterSet params,  
        int firstHitPos, int numTopHits) throws ArgumentException, 
        CatalogDatabaseException;
    
//----------------------------------------------------------------------------------
//  g e t S e a r c h I n d e x
//----------------------------------------------------------------------------------
    /**
     * Gets the local index used for the search functionality in this catalog.
     * 
     * @return the local index used for the search functionality in this catalog
     */
//----------------------------------------------------------------------------------
//  g e t S e a r c h I n d e x
//----------------------------------------------------------------------------------
    protected abstract SearchIndex getSearchIndex() throws CatalogDatabaseException;

//----------------------------------------------------------------------------------
//  g e t D e s c r i p t o r I d s 
//----------------------------------------------------------------------------------
   /**
     * Returns the list of identifiers of descriptors of the given type known to the 
     * actual catalog.
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these arguments
     * themselves or whether they trust their caller.
     * </p>
     * 
     * @param descrType the kind of descriptor for which the list of known 
     *        descriptor identifier is to be returned
     * @return the list of identifiers of descriptors of the given type known in this catalog
     * 
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     */
//----------------------------------------------------------------------------------
//  g e t D e s c r i p t o r I d s 
//----------------------------------------------------------------------------------
    protected abstract List<String> getDescriptorIds(DescriptorType descrType)
        throws ArgumentException, CatalogDatabaseException;

//----------------------------------------------------------------------------------
//  g e t D e s c r i p t o r s 
//----------------------------------------------------------------------------------
    /**
     * Returns the list of descriptors with the given identifiers from the actual 
     * catalog.
     * <p>
     * The arguments of this method must be verified by the caller.<br>
     * Any implementing methods are free to decide whether they check these arguments
     * themselves or whether they trust their caller.
     * </p>
     *
     * @param languages the list of language tags to be used for creating descriptor names
     * @param descrIds the list of identifiers of those descriptors to be returned
     * @return the list of descriptors with the given identifiers known in this catalog
     *  
     * @throws CatalogDatabaseException if the catalog database cannot be accessed
     */
//----------------------------------------------------------------------------------
//  g e t D e s c r i p t o r s 
//----------------------------------------------------------------------------------
    protected abstract List<? extends IDescriptor> getDescriptors(List<LanguageTag> languages, List<String> descrIds)
        throws ArgumentException, CatalogDatabaseException;
}
