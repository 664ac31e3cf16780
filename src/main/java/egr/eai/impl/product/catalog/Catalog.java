package egr.eai.impl.product.catalog;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.impl.product.catalog.oas.OASCatalog;
import egr.eai.impl.product.catalog.oas.SearchIndex;
import egr.eai.product.catalog.ArticleLookupResult;
import egr.eai.product.catalog.BasicSearchParameterSet;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItem;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.CatalogNodeNotVisibleException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogImage;
import egr.eai.product.catalog.ICatalogItemInfo;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.SearchArticleParameterSet;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.catalog.SearchResourceParameterSet;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.util.CatalogId;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

//=======
// Class
//=======

/**
 * The implementation of interface <code>ICatalog</code>.
 * <p>
 * The implementation of a catalog comes as a combination of two classes,
 * Catalog and <code>CatalogImplementation</code>. The latter provides the actual catalog
 * functionality.
 * </p><p>
 * <code>Catalog</code> checks the arguments and handles the lazy and thread-safe
 * instantiation of the actual catalog implementation by <code>CatalogImplementation</code>.
 * Up to the time of the actual instantiation, <code>Catalog</code> only provides
 * information about the catalog based on <code>ICatalogProfile</code>.
 * </p>
 */
//=========
public final class Catalog extends Object implements ICatalog
{
    private final IApplication m_app;
    private final CatalogManager m_catMng;
    private final ICatalogProfile m_catProf;
    
    /**
     * Null until the first call through getCatalogImplementation, and null again after close(). It
     * is volatile so the unsynchronized read in getCatalogImplementation sees a fully published
     * instance once it is non-null.
     */
    private volatile CatalogImplementation m_catImpl;

//=====
// Ctor
//=====

    /**
     * Instantiates a catalog that is managed by the given 
     * {@link CatalogManager catalog manager}.
     * <p>
     * The actual catalog implementation is instantiated lazily on its first use.
     * </p>
     * 
     * @param app the underlying BTIS Application Framework
     * 
     * @param catMng the catalog manager
     * 
     * @param catProf the underlying catalog profile
     */
//------------------------------------------------------------------------------------------
//  C a t a l o g
//------------------------------------------------------------------------------------------
    Catalog(IApplication app, CatalogManager catMng, ICatalogProfile catProf)
    {
        super();
        
        // The constructor is package-private and checked only by an assertion, so callers in this
        // package must pass non-null values. With assertions disabled, a null is stored and only
        // fails on later use.
        assert ((app != null) && (catMng != null) && (catProf != null));
        this.m_app = app;
        this.m_catMng = catMng;
        this.m_catProf = catProf;
    }

//====================
// Interface ICatalog
//====================

    /**
     * Gets additional information about the catalog available without instantiating 
     * the catalog.
     * 
     * @return the catalog profile of this catalog
     */
//------------------------------------------------------------------------------------------
//  g e t C a t a l o g P r o f i l e
//------------------------------------------------------------------------------------------
    @Override
    public ICatalogProfile getCatalogProfile()
    {
        // Like the other profile-based getters that follow, this never instantiates the catalog
        // implementation or touches the catalog database.
        return this.m_catProf;
    }

//------------------------------------------------------------------------------------------
//  g e t C a t a l o g I d
//------------------------------------------------------------------------------------------
    @Override
    public CatalogId getCatalogId()
    {
        return this.m_catProf.getCatalogId();
    }

//------------------------------------------------------------------------------------------
//  g e t M a n u f a c t u r e r s
//------------------------------------------------------------------------------------------
    @Override
    public List<String> getManufacturers()
    {
        return this.m_catProf.getManufacturers();
    }

//------------------------------------------------------------------------------------------
//  g e t M a n u f a c t u r e r I d s
//------------------------------------------------------------------------------------------
    @Override
    public List<String> getManufacturerIds()
    {
        return this.m_catProf.getManufacturerIds();
    }

//------------------------------------------------------------------------------------------
//  g e t B r a n d
//------------------------------------------------------------------------------------------
    @Override
    public String getBrand()
    {
        return this.m_catProf.getBrand();
    }

//------------------------------------------------------------------------------------------
//  g e t B r a n d I d
//------------------------------------------------------------------------------------------
    @Override
    public String getBrandId()
    {
        return this.m_catProf.getBrandId();
    }

//------------------------------------------------------------------------------------------
//  g e t D i s t r i b u t i o n R e g i o n
//------------------------------------------------------------------------------------------
    @Override
    public String getDistributionRegion()
    {
        return this.m_catProf.getDistributionRegion();
    }

//------------------------------------------------------------------------------------------
//  g e t V a l i d F r o m
//------------------------------------------------------------------------------------------
    @Override
    public LocalDate getValidFrom()
    {
        return this.m_catProf.getValidFrom();
    }
        
//------------------------------------------------------------------------------------------
//  g e t V a l i d T o
//------------------------------------------------------------------------------------------
    @Override
    public LocalDate getValidTo()
    {
        return this.m_catProf.getValidTo();
    }
    
//------------------------------------------------------------------------------------------
//  g e t R e l e a s e D a t e
//------------------------------------------------------------------------------------------
    @Override
    public LocalDate getReleaseDate()
    {
        return this.m_catProf.getReleaseDate();
    }
    
//------------------------------------------------------------------------------------------
//  g e t N a m e
//------------------------------------------------------------------------------------------
    @Override
    public String getName(List<LanguageTag> lang)
    {
        // The language tags are converted by Util.gToISO2LanguageList before the profile lookup.
        // lang is not null-checked here, unlike in getItem.
        return this.m_catProf.getName(Util.gToISO2LanguageList(lang, true));
    }
    
//------------------------------------------------------------------------------------------
//  g e t D e s c r i p t i o n
//------------------------------------------------------------------------------------------
    @Override
    public String getDescription(List<LanguageTag> lang)
    {
        return this.m_catProf.getDescription(Util.gToISO2LanguageList(lang, true));
    }

//------------------------------------------------------------------------------------------
//  g e t I c o n
//------------------------------------------------------------------------------------------
    @Override
    public Path getIcon(List<LanguageTag> lang, int iconSize)
    {
        // Sizes from 1 to 39 select the small icon; zero, negatives and 40 or more select the
        // regular one. For example, 32 gives SmallIcon, while 40 and 0 both give Icon.
        boolean smallFlag = ((iconSize > 0) && (iconSize < 40));
        return this.m_catProf.getLogo(smallFlag ? ImagePurpose.SmallIcon : ImagePurpose.Icon);
    }
    
//------------------------------------------------------------------------------------------
//  g e t I m a g e S e t
//------------------------------------------------------------------------------------------
    @Override
    public Set<? extends ICatalogImage> getImageSet(ImagePurpose purpose) 
    {
        Path logo = this.m_catProf.getLogo(purpose);
        
        // This local record adapts the profile's single logo path to ICatalogImage. The profile
        // supplies no language, resolution or dimensions, so these report
        // LanguageTag.UNDETERMINED, false and 0 x 0; a width or height of 0 here is not a real
        // pixel size.
        record Image(ImagePurpose purpose, Path path) implements ICatalogImage
        {
            @Override
            public ImagePurpose getPurpose()
            {
                return this.purpose;
            }

            @Override
            public LanguageTag getLanguage()
            {
                return LanguageTag.UNDETERMINED;
            }

            @Override
            public boolean isHighRes()
            {
                return false;
            }

            @Override
            public int getWidth()
            {
                return 0;
            }

            @Override
            public int getHeight()
            {
                return 0;
            }
            
            @Override
            public String getName()
            {
                return this.path.getFileName().toString();
            }
            
            @Override
            public Path getPath()
            {
                return this.path;
            }
        }
        
        // A profile without a logo for this purpose yields an empty set rather than null;
        // otherwise the set holds exactly one image.
        return ((logo == null) ? Immutable.<ICatalogImage>emptySet() : Immutable.singletonSet(new Image(purpose, logo)));
    }
    
//------------------------------------------------------------------------------------------
//  g e t I t e m
//------------------------------------------------------------------------------------------
    @Override
    public CatalogItem getItem(List<LanguageTag> lang, DisplayMode displMode, Flags<CatalogItemType> itemTypes,
        List<String> path, int level) throws ArgumentException, CatalogDatabaseException,
        CatalogNodeNotFoundException, CatalogNodeNotVisibleException
    {
        if (lang == null)
            throw new NullArgumentException("lang");
        
        if (displMode == null)
            throw new NullArgumentException("displMode");
        
        if (itemTypes == null)
            throw new NullArgumentException("itemTypes");
        
        if (path == null)
            throw new NullArgumentException("path");
        
        // This is checked before getCatalogImplementation, so a rejected argument never triggers
        // instantiation of the catalog implementation. getNode and getCatalogItemInfo apply the
        // same empty-path rule.
        if (path.isEmpty())
            throw new ArgumentException("path", "method doesn't accept empty catalog path");
        
        // level is not range-checked and goes through as given.
        return this.getCatalogImplementation().getItem(lang, displMode, itemTypes, path, level);
    }

//------------------------------------------------------------------------------------------
//  l i s t I t e m s
//------------------------------------------------------------------------------------------
    @Override
    public List<CatalogItem> listItems(List<LanguageTag> lang, DisplayMode displMode, Flags<CatalogItemType> itemTypes,
        List<String> path, int level) throws ArgumentException, CatalogDatabaseException,
        CatalogNodeNotFoundException, CatalogNodeNotVisibleException
    {
        if (lang == null)
            throw new NullArgumentException("lang");
        
        if (displMode == null)
            throw new NullArgumentException("displMode");
        
        if (itemTypes == null)
            throw new NullArgumentException("itemTypes");
        
        if (path == null)
            throw new NullArgumentException("path");
            
        // Unlike getItem, an empty path is accepted here and handed on. level is passed unchecked
        // and arrives as the depth argument of the implementation.
        return this.getCatalogImplementation().listItems(lang, displMode, itemTypes, path, level);
    }
    
//------------------------------------------------------------------------------------------
//  g e t N o d e 
//------------------------------------------------------------------------------------------
    @Override
    public ICatalogNode getNode(DisplayMode displMode, Flags<CatalogItemType> itemTypes, List<String> path) 
        throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, CatalogNodeNotVisibleException
    {
        if (displMode == null)
            throw new NullArgumentException("displMode");
        
        if (itemTypes == null)
            throw new NullArgumentException("itemTypes");
        
        if (path == null)
            throw new NullArgumentException("path");
        
        if (path.isEmpty())
            throw new ArgumentException("path", "method doesn't accept empty catalog path");
        
        return this.getCatalogImplementation().getNode(displMode, itemTypes, path);
    }
    
//------------------------------------------------------------------------------------------
//  l i s t N o d e s
//------------------------------------------------------------------------------------------
    @Override
    public List<? extends ICatalogNode> listNodes(DisplayMode displMode, Flags<CatalogItemType> itemTypes, 
        List<String> path) throws ArgumentException, CatalogDatabaseException, CatalogNodeNotFoundException, 
        CatalogNodeNotVisibleException
    {
        if (displMode == null)
            throw new NullArgumentException("displMode");
        
        if (itemTypes == null)
            throw new NullArgumentException("itemTypes");
        
        if (path == null)
            throw new NullArgumentException("path");
        
        // As in listItems, an empty path is passed on unchanged.
        return this.getCatalogImplementation().listNodes(displMode, itemTypes, path);
    }
    
//------------------------------------------------------------------------------------------
//  g e t N o d e F r o m N o d e K e y
//------------------------------------------------------------------------------------------
//TODO %%% Important check display mode for nodes in implementations
    @Override
    public ICatalogNode getNodeFromNodeKey(String nodeKey) throws ArgumentException, 
        CatalogDatabaseException, CatalogNodeNotFoundException
    {
        // Only null is rejected; any check of the key's content is left to the implementation.
        if (nodeKey == null)
            throw new NullArgumentException("nodeKey");
        
        return this.getCatalogImplementation().getNodeFromNodeKey(nodeKey);
    }

//------------------------------------------------------------------------------------------
//  g e t N o d e F r o m N o d e K e y
//------------------------------------------------------------------------------------------
    @Override
    public ICatalogNode getNodeFromNodeKey(ICatalogNodeKey key) throws CatalogDatabaseException, 
        CatalogNodeNotFoundException
    {
        if (key == null)
            throw new NullArgumentException("nodeKey");
        
        // Only null is rejected here as well; the key object is passed on as is.
        return this.getCatalogImplementation().getNodeFromNodeKey(key);
    }

//------------------------------------------------------------------------------------------
//  g e t P a t h F r o m N o d e K e y
//------------------------------------------------------------------------------------------
    @Override
    public List<String> getPathFromNodeKey(String nodeKey) throws ArgumentException,
        CatalogDatabaseException, CatalogNodeNotFoundException
    {
        if (nodeKey == null)
            throw new NullArgumentException("nodeKey");
        
        return this.getCatalogImplementation().getPathFromNodeKey(nodeKey);
    }

//------------------------------------------------------------------------------------------
//  g e t P a t h F r o m N o d e K e y
//------------------------------------------------------------------------------------------
    @Override
    public List<String> getPathFromNodeKey(ICatalogNodeKey key) throws CatalogDatabaseException,
        CatalogNodeNotFoundException
    {
        if (key == null)
            throw new NullArgumentException("nodeKey");
        
        return this.getCatalogImplementation().getPathFromNodeKey(key);
    }
    
//----------------------------------------------------------------------------------
//  g e t C a t a l o g I t e m I n f o
//----------------------------------------------------------------------------------
    @Override
    public ICatalogItemInfo getCatalogItemInfo(List<String> path) throws ArgumentException, 
        CatalogDatabaseException, CatalogNodeNotFoundException
    {
        if (path == null)
            throw new NullArgumentException("path");
        
        if (path.isEmpty())
            throw new ArgumentException("path", "method doesn't accept empty catalog path");
        
        return this.getCatalogImplementation().getCatalogItemInfo(path);
    }
        
//----------------------------------------------------------------------------------
//  l o o k u p A r t i c l e
//----------------------------------------------------------------------------------
    @Override
    public List<ArticleLookupResult> lookupArticle(String manuId, String family, 
        String baseArtClass, VariantCodes varCodes, Flags<SearchFlag> options) 
        throws CatalogDatabaseException
    {
        if (manuId == null)
            throw new NullArgumentException("manuId");
        
        if (family == null)
            throw new NullArgumentException("seriesId");
        
        if (baseArtClass == null)
            throw new NullArgumentException("baseArtNr");
        
        if (varCodes == null)
            throw new NullArgumentException("varCodes");
        
        // From here on, the four identifying arguments are non-null. options is not checked and
        // reaches the implementation as given, null included.
        return this.getCatalogImplementation().lookupArticle(
            manuId, family, baseArtClass, varCodes, options);
    }
    
//----------------------------------------------------------------------------------
//  s e a r c h A r t i c l e
//----------------------------------------------------------------------------------
    @Override
    public TopCatalogNodes searchArticle(SearchArticleParameterSet artSearch, int firstHitPos, int numTopHits)
        throws ArgumentException, CatalogDatabaseException
    {
        // Validation runs before getCatalogImplementation, so bad search arguments fail without
        // instantiating the catalog.
        checkSearchArgs(artSearch, firstHitPos, numTopHits);
        
        return this.getCatalogImplementation().searchArticle(artSearch, firstHitPos, numTopHits);
    }

//----------------------------------------------------------------------------------
//  s e a r c h R e s o u r c e
//----------------------------------------------------------------------------------
    @Override
    public TopCatalogNodes searchResource(SearchResourceParameterSet resSearch, int firstHitPos, int numTopHits)
        throws ArgumentException, CatalogDatabaseException
    {
        checkSearchArgs(resSearch, firstHitPos, numTopHits);
        
        return this.getCatalogImplementation().searchResource(resSearch, firstHitPos, numTopHits);
    }

//----------------------------------------------------------------------------------
//  s e a r c h
//----------------------------------------------------------------------------------
    @Override
    public TopCatalogNodes search(SearchParameterSet search, int firstHitPos, int numTopHits)
        throws ArgumentException, CatalogDatabaseException
    {
        checkSearchArgs(search, firstHitPos, numTopHits);
            
        return this.getCatalogImplementation().search(search, firstHitPos, numTopHits);
    }
        
//----------------------------------------------------------------------------------
//  g e t D e s c r i p t o r I d s
//----------------------------------------------------------------------------------
    @Override
    public List<String> getDescriptorIds(DescriptorType descrType) 
        throws ArgumentException, CatalogDatabaseException
    {
        if (descrType == null)
            throw new NullArgumentException("descrType");
        
        return this.getCatalogImplementation().getDescriptorIds(descrType);
    }
    
//----------------------------------------------------------------------------------
//  g e t D e s c r i p t o r s
//----------------------------------------------------------------------------------
    @Override
    public List<? extends IDescriptor> getDescriptors(List<LanguageTag> languages,
        List<String> descrIds) throws ArgumentException, CatalogDatabaseException
    {
        // The lists themselves must be non-null; empty lists and their elements are passed on
        // unchecked.
        if (languages == null)
            throw new NullArgumentException("languages");
        
        if (descrIds == null)
            throw new NullArgumentException("descrIds");
        
        return this.getCatalogImplementation().getDescriptors(languages, descrIds);
    }
        
//=================
// Package Methods
//=================

//----------------------------------------------------------------------------------
//  c l o s e 
//----------------------------------------------------------------------------------
    void close()
    {
        // The reference is taken and the field cleared before closing, so a later call through
        // getCatalogImplementation builds a new implementation instead of handing out the closed
        // one. Calling close() when nothing was created, or twice in a row, does nothing.
        CatalogImplementation catImpl = this.m_catImpl;
        
        this.m_catImpl = null;
        if (catImpl != null)
            catImpl.close();
    }
    
//----------------------------------------------------------------------------------
//  g e t C a t a l o g M a n a g e r
//----------------------------------------------------------------------------------
    CatalogManager getCatalogManager()
    {
        // This has package access so that CatalogImplementation.getCatalogManager can reach the
        // manager through its parent catalog.
        return this.m_catMng;
    }
    
//----------------------------------------------------------------------------------
//  g e t S e a r c h I n d e x
//----------------------------------------------------------------------------------
    SearchIndex getSearchIndex() throws CatalogDatabaseException
    {
        // This forces instantiation of the implementation, so it can throw
        // CatalogDatabaseException even when nothing else has been called yet.
        return this.getCatalogImplementation().getSearchIndex();
    }
    
//-----------------
// Utility methods
//-----------------

//----------------------------------------------------------------------------------
//  g e t C a t a l o g I m p l e m e n t a t i o n
//----------------------------------------------------------------------------------
    private CatalogImplementation getCatalogImplementation() throws CatalogDatabaseException
    {
        // The volatile field is read once into a local, so the null test and the returned value
        // are the same reference even if close() clears the field in between.
        CatalogImplementation catImpl = this.m_catImpl;
        
        if (catImpl == null)
        {
            synchronized (this)
            {
                // The field is read again under the lock because another thread may have created
                // the implementation between the unlocked read and entering synchronized. Only the
                // first thread to get here calls OASCatalog.newInstance. If newInstance throws,
                // nothing is stored and the next call tries again.
                if ((catImpl = this.m_catImpl) == null)
                    this.m_catImpl = (catImpl = OASCatalog.newInstance(this.m_app, this));
            }
        }
        return catImpl;
    }
    
//----------------------------------------------------------------------------------
//  c h e c k S e a r c h A r g s
//----------------------------------------------------------------------------------
    private static void checkSearchArgs(BasicSearchParameterSet search, int firstHitPos, int numTopHits)
        throws ArgumentException
    {
        // The article, resource and general parameter sets are all accepted as
        // BasicSearchParameterSet, so this one check serves all three search methods.
        if (search == null)
            throw new NullArgumentException("search");
        
        if (firstHitPos < 0)
            throw new ArgumentException("firstHitPos", "must not be negative");
        
        // Zero is rejected, so implementations always receive at least 1 as numTopHits.
        if (numTopHits <= 0)
            throw new ArgumentException("numHits", "must be greater than zero");
        
        // Both operands have already passed their own checks, so the true sum is at least 1, and a
        // result of zero or less can only come from int wraparound. For example, firstHitPos
        // 2147483647 (Integer.MAX_VALUE) with numTopHits 1 wraps to -2147483648 and is rejected.
        // This lets implementations compute firstHitPos + numTopHits as an end position without
        // overflow.
        if ((firstHitPos + numTopHits) <= 0)   // Trap overflow situation
            throw new ArgumentException("", "sum of first hit position and "
                + "number of hits is out of range");
    }
}
