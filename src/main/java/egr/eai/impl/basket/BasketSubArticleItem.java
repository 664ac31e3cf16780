package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.PreConfigurationData;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oap.OAPException;
import egr.eai.util.CatalogId;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Basket sub-article item.
 */
final class BasketSubArticleItem extends BasketArticleItem
{
	/** ID of (the only) main article item of this item (ID of this item's main article item). */
	private BItemId m_mainArtId = BItemId.NULL;
	
	/** ID of this item's meta item. */
	private BItemId m_metaItemId = BItemId.NULL;
	
	/** Sub-article ID this sub-article is assigned to. */
	private String m_subArtId = "";
	
	/** Instantiated composite article's geometry transformation checksum. */
	private Digest m_geoTransformCksum;
	
	// ==================================== CREATION PHASE ====================================
	
	/**
	 * Create instance.
	 */
	private BasketSubArticleItem(Basket basket, ItemType itemType, OFMLArticleData articleData, String subArtId)
	{
		super(basket, itemType, articleData);
		assert subArtId != null;
		m_subArtId = subArtId;
	}

	/**
	 * Create instance. Used to load basket from XML file.
	 * @param xmlr		basket XML file reader setup to read this item's XML data
	 * @param itemType	item type
	 * @throws XMLSchemaException	invalid XML found
	 */
	private BasketSubArticleItem(BasketXMLReader xmlr, ItemType itemType) throws XMLSchemaException
	{
		super(xmlr, itemType);
	}
	
	/**
	 * Create new instance of sub-article item and initialize its basic properties.
	 * @param basket		basket that item will be part of
	 * @param itemPos		item position
	 * @param itemType		item type
	 * @param data			OFML article data
	 * @param mainItem		main basket article item
	 * @param metaItem		meta item
	 * @param subArtId 		sub-article ID of sub-article assigned to this item (never <code>null</code>)
	 * @return	new basket sub-article item (never <code>null</code>)
	 * @throws InconsistentStateException	basket or meta item contain invalid data
	 */
	static BasketSubArticleItem newInstance(Basket basket, InsertPosition itemPos, ItemType itemType,
											OFMLArticleData data, BasketMainArticleItem mainItem,
											BasketArticleItem metaItem, String subArtId) throws InconsistentStateException
	{
		// The item is initialized before it is linked, so any failure while linking must dispose
		// it; otherwise a half-built item would remain.
		var item = new BasketSubArticleItem(basket, itemType, data, subArtId);
		item.initialize(itemPos);
		
		try
		{
			item.setMainAndMetaItem(mainItem, metaItem);
			return item;
		}
		catch (InconsistentStateException | RuntimeException | AssertionError ex)
		{
			item.dispose();
			throw ex;
		}
	}
	
	/**
	 * Create new instance of sub-article item and initialize its basic properties. Called by XML reader to create sub-article item basket object.
	 * @param xmlr			basket XML file reader setup to read this item's XML data
	 * @param itemPos		item position
	 * @param itemType		item type
	 * @return	new basket sub-article item (never <code>null</code>; main article item and parent (meta item) not yet set)
	 * @throws XMLSchemaException			invalid XML found
	 * @throws InconsistentStateException	item could not be initialized
	 */
	static BasketSubArticleItem newInstance(BasketXMLReader xmlr, InsertPosition itemPos, ItemType itemType)
		throws XMLSchemaException, InconsistentStateException
	{
		var item = new BasketSubArticleItem(xmlr, itemType);
		item.initialize(itemPos);
		return item;
	}
	
	// ==================================== IMPLEMENTATION PHASE ====================================
	
	/** 
	 * @see egr.eai.basket.IBasketItem#isVisibleItem(egr.eai.basket.IBasketViewConfig)
	 */
	@Override
	public boolean isVisibleItem(IBasketViewConfig cfg) throws InconsistentStateException
	{
		// With no view configuration, a sub-article item counts as visible but not expanded (see
		// isExpandedItem).
		if (cfg == null)
			return true;
		if (isHiddenSetArticlePart(cfg))
			return false;
		if (isHiddenNonArticle(cfg))
			return false;
		
		return switch (cfg.getDisplayMode())
		{
			case Planning -> true;
			// In sorted mode, partial-planning items are hidden. All other item types stay
			// visible.
			case Sorted -> getItemType() != ItemType.BasketPartialPlanning;
			// Only Planning and Sorted are handled here. Any other display mode, such as
			// Undefined, fails hard.
			default -> throw new AssertionError(cfg.getDisplayMode());
		};
	}

	/** 
	 * @see egr.eai.basket.IBasketItem#isExpandedItem(egr.eai.basket.IBasketViewConfig)
	 */
	@Override
	public boolean isExpandedItem(IBasketViewConfig cfg) throws InconsistentStateException
	{
		// Hidden set-article parts and hidden non-articles are reported as expanded, which is the
		// opposite of their visibility above.
		if (cfg == null)
			return false;
		if (isHiddenSetArticlePart(cfg))
			return true;
		if (isHiddenNonArticle(cfg))
			return true;
		
		return switch (cfg.getDisplayMode())
		{
			case Planning -> false;
			case Sorted -> cfg.getMergeMode().expandSubArticles();
			default -> throw new AssertionError(cfg.getDisplayMode());
		};
	}
	
	/** 
	 * @see egr.eai.basket.IBasketArticleItem#getSetArticleId()
	 */
	@Override
	public BItemId getSetArticleId() throws InconsistentStateException
	{
		return getMainArticleItem().getSetArticleId();
	}

	/**
	 * Get catalog ID from OFML article data described by sub-article item. 
	 * This method is implemented by returning the value from the main article item. 
	 * @return catalog ID (never <code>null</code>)
	 * @throws InconsistentStateException	main article item not found
	 * @see egr.eai.basket.IBasketArticleItem#getCatalogId()
	 */
	@Override
	public CatalogId getCatalogId() throws InconsistentStateException
	{
		return getMainArticleItem().getCatalogId();
	}

	/**
	 * Get quantity of sub-article item.
	 * This method is implemented by returning the value from the main article item. 
	 * @return quantity (positive decimal number)
	 * @see egr.eai.basket.IBasketArticleItem#getQuantity()
	 */
	@Override
	public Decimal64 getQuantity() throws InconsistentStateException
	{
		return getMainArticleItem().getQuantity();
	}
	
	/**
	 * Get item quantity of sub-article item.
	 * @return always one
	 * @see egr.eai.basket.IBasketArticleItem#getItemQuantity()
	 */
	@Override
	public Decimal64 getItemQuantity()
	{
		// Fixed at one. The effective quantity is the main article item's, as in getQuantity.
		return Decimal64.ONE;
	}
	
	/**
	 * @see egr.eai.basket.IBasketArticleItem#setQuantity(Decimal64, boolean)
	 */
	@Override
	public void setQuantity(Decimal64 quantity, boolean updateSetPrices) throws InconsistentStateException
	{
		// Changes the quantity of the whole composite article, not only this sub-article.
		getMainArticleItem().setQuantity(quantity, updateSetPrices);
	}
	
	/**
	 * @see egr.eai.basket.IBasketArticleItem#getInactivePositionState()
	 */
	@Override
	public BasicInactivePositionState getInactivePositionState() throws InconsistentStateException
	{
		return getMainArticleItem().getInactivePositionState();
	}
	
	/**
	 * @see egr.eai.basket.IBasketArticleItem#updateInactivePositionState(String, boolean, Optional, boolean)
	 */
	@Override
	public void updateInactivePositionState(String state, boolean possibleByQuantity, Optional<Boolean> possibleBySet, boolean setSelection)
		throws OperationNotSupportedException
	{
		// Always throws. The inactive position state can only be read here, and it is read from
		// the main article item.
		throw new OperationNotSupportedException(IBasketArticleItem.class, "updateInactivePositionState", "inactive position state cannot be set for sub-article item");
	}
	
	@Override
	public void cleanupInactivePositionSet()
	{
			// do nothing
	}
	
   /** 
    * @see egr.eai.basket.IBasketItem#getMD5Digest(egr.eai.basket.IItemDigestCache, Flags)
    */ 
   @Override
   public Digest getMD5Digest(IItemDigestCache cache, Flags<DigestFlag> flags) throws DigestMismatchException, InconsistentStateException
   {
      // look in cache
      
      final BItemId     bitemId = getItemId();
      
      if (cache != null)
      {
         Digest   digest = cache.lookupBItemEntry(bitemId, flags);
         
         if (digest != null)
            return digest;
      }
   
      // digest not found in cache --> compute
   
      MessageDigest  dig = Util.gNewMD5MessageDigest();

      // The type tag and a zero separator byte are hashed before any item data. Changing either
      // changes every digest computed by this class, so cached entries would no longer match.
      dig.update("SAI".getBytes(StandardCharsets.UTF_8));
      dig.update( (byte)0 );
      
      // The update order is part of the digest value. Reordering these calls gives different
      // digests for the same data.
      mdUpdate(cache, flags, dig);
      mdUpdateInactiveState(flags, dig);
      
      if (flags.isSet(DigestFlag.Recursive))
      {
      	mdUpdateChildren(cache, flags, dig);
      }
      
      // The set article ID is taken from the main article item, so a change there also changes
      // this item's digest when the flag is set.
      if (flags.isSet(DigestFlag.InclSetArticleId))
      	getSetArticleId().mdUpdate(dig);
      
      final Digest   digest = new Digest(dig);
      
      // Entries are keyed by item ID and flags, so recursive and non-recursive digests are cached
      // separately.
      if (cache != null)			// store complete digest in cache
         cache.addBItemEntry(bitemId, flags, digest);
      
      return digest;
   }
	
	/** 
	 * Get OFML runtime of OFML object described by item.
	 * This method is implemented by returning the value from the main article item. 
	 * @return OFML runtime
	 * @see egr.eai.basket.IBasketArticleItem#getOFMLRuntime()
	 */
	@Override
	public OFMLRuntime getOFMLRuntime() throws InconsistentStateException
	{
		return getMainArticleItem().getOFMLRuntime();
	}
	
	/**
	 * Get OFML object path of OFML object represented by this sub-article item.
	 * The object path is looked up in the cache of sub-article object paths, based on the object path of the main article item.
	 * @param flags			flags (see {@link GetObjectPathFlag})
	 * @return	object path (may be <code>null</code> if the main article item has no object path)
	 * @throws DataRegistrationException	several causes
	 * @throws DatabaseException			error working with central DB
	 * @throws OFMLException				OFML runtime error
	 * @throws ArticleDataNotFoundException	OFML article data (ArticleID and VarCode) not available	
	 * @throws ArticleMigrationRequiredException	configuration is outdated --> must be processed with previous PD and then migrated to current PD
	 * @throws ArticleInstantiationException	error instantiating an article object
	 * @throws InconsistentStateException	unexpected or invalid internal state
	 * @see egr.eai.basket.IBasketArticleItem#getObjectPath(Flags)
	 */
	public ObjectPath getObjectPath(Flags<GetObjectPathFlag> flags)
		throws DataRegistrationException, DatabaseException, OFMLException,
			ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException
	{
		var mainItem = getMainArticleItem();

		ObjectPath mainObjPath = mainItem.getObjectPath(flags);

		// If the main article has no object path, there is no sub-article object either. This is
		// not an error.
		if (mainObjPath == null)
			return null;

		var objPath = getBasket().getArticleObjCache().getSubArticleObjectPath(mainObjPath, getItemId());

		// The main object exists but holds no matching sub-article, so the cache and the basket
		// disagree.
		if (objPath == null)
			throw new InconsistentStateException("no OFML sub article for item '%s'", getItemId());

		return objPath;
	}

	/**
	 * Get OFML object path of OFML object represented by this sub-article item. Object must have been previously instantiated with {@link #getObjectPath(Flags)}.
	 * @return	object path (may be <code>null</code>)
	 * @throws InconsistentStateException	main article item not found
	 * @see egr.eai.basket.IBasketArticleItem#getKnownObjectPath()
	 */
	@Override public ObjectPath getKnownObjectPath() throws InconsistentStateException
	{
		var mainItem = getMainArticleItem();

		ObjectPath mainObjPath = mainItem.getKnownObjectPath();

		if (mainObjPath == null)
			return null;

		var objPath = getBasket().getArticleObjCache().getSubArticleObjectPath(mainObjPath, getItemId());

		// Unlike getObjectPath, a missing sub-article object is only logged here, and null is
		// returned.
		if (objPath == null)
			log().warnp("no OFML sub article for item '%s'", getItemId());

		return objPath;
	}

	/**
	 * Unlock OFML object.
	 * This method is implemented by passing the call on to the main article item.
	 * @see egr.eai.basket.IBasketArticleItem#unlockObject()
	 */
	@Override public void unlockObject() throws InconsistentStateException
	{
		var mainItem = getMainArticleItem();
		
		mainItem.unlockObject();
	}
	
	/**
	 * Get update state of OFML article associated with this item.
	 * This method is implemented by returning the data from the main article item. 
	 * @param artStopIds	collection of catalog IDs
	 * @return	update state and catalog ID, never <code>null</code>
	 * @throws InconsistentStateException	unexpected or invalid internal state
	 * @see egr.eai.basket.IBasketArticleItem#getUpdateState(Collection)
	 */
	@Override public Pair<OFMLUpdateState, CatalogId> getUpdateState(Collection<CatalogId> artStopIds) throws InconsistentStateException
	{
		return getMainArticleItem().getUpdateState(artStopIds);
	}
	
	/**
	 * @see egr.eai.basket.IBasketArticleItem#getKnownUpdateState()
	 */
	@Override public OFMLUpdateState getKnownUpdateState() throws InconsistentStateException
	{
		return getMainArticleItem().getKnownUpdateState();
	}
	
	/**
	 * Update OFML article to current PD data after a PD migration has been performed.
	 * This method is implemented by passing the call on to the main article item.
	 * @throws ArticleMigrationRequiredException	item has not yet been updated to PDs prior to migrating to new PD
	 * @throws ArticleDataNotFoundException		OFML article data (ArticleID and VarCode) not available	
	 * @throws DataRegistrationException	several causes
	 * @throws DatabaseException			error working with central DB
	 * @throws OFMLException				OFML runtime error
	 * @throws ArticleInstantiationException	error instantiating an article object
	 * @throws InconsistentStateException	unexpected or invalid internal state
	 * @see egr.eai.basket.IBasketArticleItem#updateToCurrentPD()
	 */
	public void updateToCurrentPD()
		throws	ArticleMigrationRequiredException, ArticleDataNotFoundException,
				DataRegistrationException, DatabaseException, OFMLException, ArticleInstantiationException,
				InconsistentStateException
	{
		getMainArticleItem().updateToCurrentPD();
	}

	/**
	 * Migrate article to current PD.
	 * This method is implemented by passing the call on to the main article item.
	 * @throws InconsistentStateException	unexpected or invalid internal state
	 * @see egr.eai.basket.IBasketArticleItem#migrateToCurrentPD()
	 */
	public void migrateToCurrentPD() throws InconsistentStateException
	{
		getMainArticleItem().migrateToCurrentPD();
	}

	/**
	 * Get geometry checksum of article.
	 * @param flags			for values see {@link GeometryChecksumFlag}
	 * @return	geometry checksum or <code>null</code> if not defined. If option {@link GeometryChecksumFlag#WithTransformation}
	 *			is set, a checksum of the composite article's geometric transformation is included; if that checksum is not known yet
	 *			and {@link GeometryChecksumFlag#OnlyIfKnown} is set, <code>null</code> is returned.
	 * @throws DataRegistrationException	no or wrong OFML app setup for several reasons
	 * @throws DatabaseException			error working with central DB
	 * @throws OFMLException				OFML runtime error
	 * @throws ArticleDataNotFoundException	OFML article data (ArticleID and VarCode) are not available
	 * @throws ArticleMigrationRequiredException	configuration is outdated and must be migrated to current PD --> call {@link #migrateToCurrentPD()} first
	 * @throws ArticleInstantiationException	error instantiating an article object
	 * @throws InconsistentStateException	inconsistent or unexpected internal state
	 * @see egr.eai.basket.IBasketArticleItem#getGeometryChecksum(Flags)
	 */
	@Override public Digest getGeometryChecksum(Flags<GeometryChecksumFlag> flags)
		throws 	DataRegistrationException, DatabaseException, OFMLException,
				ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException,
				InconsistentStateException
	{
		// The transformation checksum is only needed when WithTransformation is set. Without it,
		// the base checksum is returned unchanged.
		boolean storeGeoTCksum = flags.isSet(GeometryChecksumFlag.WithTransformation);
		
		if (storeGeoTCksum && m_geoTransformCksum == null)		// no value yet
		{
			// OnlyIfKnown forbids instantiating the composite just to learn the transformation, so
			// the caller gets null instead.
			if (flags.isSet(GeometryChecksumFlag.OnlyIfKnown))		// do not get new value from an instantiated composite item
				return null;
				
			// get value from OFML object
			var oflags = Flags.<GetObjectPathFlag>empty();
			
			// DontInstantiateOFMLObject is passed on as DontInstantiate. The object path may then
			// be null if the composite is not already instantiated.
			if (flags.isSet(GeometryChecksumFlag.DontInstantiateOFMLObject))
				oflags = oflags.set(GetObjectPathFlag.DontInstantiate);
				
			var   objPath = getObjectPath(oflags);
				
			if (objPath == null)
				return null;
				
			// Sets m_geoTransformCksum as a side effect, through the two-argument
			// updateGeometryData override.
			updateGeometryData(objPath);
		}
	
		Digest	cksum = super.getGeometryChecksum(flags);
		
		// When the transformation is requested, the result either contains it or is null. It is
		// never a base checksum alone.
		if (cksum != null && storeGeoTCksum)					// append geometry transformation checksum
		{
			Digest	geoTCksum = m_geoTransformCksum;
			
			if (geoTCksum == null)
				cksum = null;									// still null --> no valid transformation checksum
			else
				cksum = cksum.concat(geoTCksum);
		}
		
		return cksum;
	}
	
	/**
	 * Get main article item ID.
	 * @return ID (may be {@link BItemId#NULL})
	 */
	public BItemId getMainArticleItemId()
	{
		return m_mainArtId;
	}
	
	/**
	 * Get main article item of the composite article this sub-article item belongs to.
	 * @return	main article item (never <code>null</code>)
	 * @throws InconsistentStateException	no main article item found or item found is not a main article item
	 * @see egr.eai.basket.IBasketArticleItem#getMainArticleItem()
	 */
	@Override public BasketMainArticleItem getMainArticleItem() throws InconsistentStateException
	{
		// Looked up by ID on every call rather than held as a reference, so a removed or replaced
		// main item is detected here.
		var mainItem = getBasket()._getItem(m_mainArtId);
		
		if (mainItem == null)
			throw new InconsistentStateException("no basket item for basket main article %s of sub article %s", m_mainArtId, getItemId());
		
		if (mainItem instanceof BasketMainArticleItem)
			return  (BasketMainArticleItem)mainItem;

		throw new InconsistentStateException("%s exists but is not a basket main article (of sub article %s)", m_mainArtId, getItemId());
	}
	
	/** 
	 * Check if item is a main article item ({@link BasketMainArticleItem}).
	 * @return	<code>true</code> if item is a main article item
	 */
	@Override public boolean isMainArticleItem()
	{
		return false;
	}

	/** 
	 * Check if item is a sub article item ({@link BasketSubArticleItem}).
	 * @return	<code>true</code> if item is a sub-article item
	 */
	@Override public boolean isSubArticleItem()
	{
		return true;
	}

	/**
	 * Get pre-configuration data of this sub-article item.
	 * @return always <code>null</code>
	 */
	public PreConfigurationData getPreConfigurationData()
	{
		return null;
	}
	
	/**
	 * Check if this item is in pre-configuration phase.
	 * @return always <code>false</code>
	 */
	public boolean isInPreConfiguration()
	{
		return false;
	}
	
	/**
	 * Dispose item: remove it from the sub-article list of its meta item and reset main and meta item IDs.
	 */
	@Override void dispose()
	{
		// Disposal is idempotent. Repeated calls, for example from newInstance and later cleanup,
		// do nothing.
		if (isDisposed())
			return;
		
		try
		{
			// The meta ID is still NULL when setMainAndMetaItem never succeeded. In that case no
			// meta item lists this item.
			if (!m_metaItemId.isNull())
				getMetaItem().removeSubArtItemId(getItemId());
		}
		catch (InconsistentStateException | RuntimeException | AssertionError ex)
		{
			log().debug(ex);
		}
		finally
		{
			// Both IDs are cleared even if unlinking failed, so later lookups through this item
			// fail instead of reaching the old composite.
			m_mainArtId = BItemId.NULL;
			m_metaItemId = BItemId.NULL;
			super.dispose();
		}
	}
	
	/**
	 * Get ancestor of this item: the father item in planning (or undefined) display mode, the meta item in sorted display mode.
	 * @return ancestor item
	 */
	@Override BasketItem getAncestor(IBasketViewConfig viewConfig) throws InconsistentStateException
	{
		return switch (DisplayMode.get(viewConfig))
		{
			// Undefined is treated like Planning: the ancestor is the father item. Only sorted
			// mode uses the meta item.
			case Undefined, Planning -> getFather();
			case Sorted -> getBasket()._getItem(BasketArticleItem.class, m_metaItemId);
		};
	}
	
	/**
	 * Get those sub items which belong to <i>the same</i> composite article.
	 * This method is implemented by passing the call on to the main article item.
	 * @return set of items
	 * @throws InconsistentStateException	inconsistent item structure found
	 */
	@Override Set<BasketItem> getItemsOfWholeComposite() throws InconsistentStateException
	{
		var mainItem = getBasket()._getItem(BasketMainArticleItem.class, m_mainArtId);
		
		return mainItem.getItemsOfWholeComposite();
	}

	/**
	 * Reset tax info, and set update state of OFML main article to {@link OFMLUpdateState#Updatable} if it is currently
	 * {@link OFMLUpdateState#UpToDate} and the article data of this item have no tax info.
	 */
	@Override void invalidateTaxInfo()
	{
		super.invalidateTaxInfo();
		
		try
		{
			// Only an UpToDate main article is downgraded to Updatable, and only when this
			// sub-article has no tax info. Other states are left alone.
			if (getKnownUpdateState() == OFMLUpdateState.UpToDate)
			{
				OFMLArticleData   data = getData();
				
				if (data.getTaxInfo() == null)
					getMainArticleItem().setUpdateState(OFMLUpdateState.Updatable);
			}
		}
		catch (InconsistentStateException ex)
		{
			log().debug(ex);
		}
	}
	
	/**
	 * Set ID of main article and meta item part of same composite article. This method can only be called once on a sub article item.
	 * @param mainItem	main basket article item
	 * @param metaItem	meta item
	 * @throws InconsistentStateException	main article ID already set, items not in basket or meta items do not lead to main article
	 */
	void setMainAndMetaItem(BasketMainArticleItem mainItem, BasketArticleItem metaItem) throws InconsistentStateException
	{
		// Linking is allowed only once, while both IDs are still NULL. Relinking requires a new
		// item.
		if (!m_mainArtId.isNull() || !m_metaItemId.isNull())
			throw new InconsistentStateException("main article or meta item ID already set");
		
		BItemId   mainArtId = mainItem.getItemId(); 
		BItemId   metaItemId = metaItem.getItemId(); 
		Basket basket = getBasket();

		// verify that main and meta item are in basket item map
		if (basket._getItem(mainArtId) != mainItem)
			throw new InconsistentStateException("main article not found in basket item map");
		if (basket._getItem(metaItemId) != metaItem)
			throw new InconsistentStateException("meta item not found in basket item map");
		
		// verify that main article is in ancestor set of meta item (no matter if it is a main or sub article item)
		BasketArticleItem  actMetaItem = metaItem;
		
		// If the meta item is the main item, the composite has one level and no walk is needed.
		if (actMetaItem != mainItem)										// meta item may be the main article item itself
		{
			// Each sub-article visited is recorded. Meeting one a second time means the meta links
			// form a loop that would never reach the main item.
			Set<BItemId>  cycleSet = new HashSet<>(5);
			
			// Walks up through meta items, for example S2 to S1 to main: S2 and S1 are recorded,
			// and the walk stops at main, which is not a sub-article.
			while (actMetaItem instanceof BasketSubArticleItem)
			{
				BasketSubArticleItem  subAItem = (BasketSubArticleItem)actMetaItem;
				
				if (!cycleSet.add(subAItem.getItemId()))					// cycle in data
					throw new InconsistentStateException("cycle in composite article data");
				
				actMetaItem = subAItem.getMetaItem();
			}
			
			// The walk stops at the first item that is not a sub-article. That item must be this
			// composite's main item.
			if (actMetaItem != mainItem)									// must end with main article item
				throw new InconsistentStateException("upward traversal of meta items does not end with main article");
		}
			
		// add this sub-article item as sub article item of meta item
		metaItem.addSubArtItemId(getItemId());
		
		m_mainArtId = mainArtId;
		m_metaItemId = metaItemId;
	}
	
	/**
	 * Get ID of meta item of same composite article.
	 * @return ID (never <code>null</code>)
	 */
	BItemId getMetaItemId()
	{
		return m_metaItemId;
	}
	
	/**
	 * Get meta item of same composite article.
	 * @return meta item (never <code>null</code>)
	 * @throws InconsistentStateException	no meta item found or meta item not a (sub) article item
	 */
	BasketArticleItem getMetaItem() throws InconsistentStateException
	{
		var   metaItem = getBasket()._getItem(m_metaItemId);
		
		if (metaItem == null)
			throw new InconsistentStateException("no basket item for meta item %s of sub article %s", m_metaItemId, getItemId());
		
		if (metaItem instanceof BasketArticleItem)
			return  (BasketArticleItem)metaItem;

		throw new InconsistentStateException("meta item %s exists but is not a basket article (for sub article %s)", m_metaItemId, getItemId());
	}
	
	/**
	 * Get sub-article ID.
	 * @return	sub-article ID (never <code>null</code>)
	 */
	String getSubArticleId()
	{
		return m_subArtId;
	}
	
	/**
	 * Set sub-article ID.
	 * @param subArtId	new sub-article ID (must not be <code>null</code>)
	 */
	void setSubArticleId(String subArtId)
	{
		// Kept non-null because saveSubArticleId writes it as an attribute value.
		if (subArtId == null)
			throw new NullArgumentException("subArtId");
		m_subArtId = subArtId;
	}
	
	/**
	 * Called when new data should be written into this item.
	 * @param newData	new data
	 * @param oldData	old data; do not hold a reference to this object!
	 * @param isUpdate	<code>true</code> if {@code newData} is an update of {@code oldData}
	 */
	@Override void storeNewData( OFMLArticleData   newData, OFMLArticleData   oldData, boolean   isUpdate )
	{
		try
		{
			BasketSubArticleItem   si = this;
			
			// Walks up the meta chain and resets images at every level, including the main article
			// item, where the cast gives null and the loop ends.
			while (si != null)
			{
				BasketArticleItem   metaItem = si.getMetaItem();
					
				metaItem.resetGeneratedImages();	// all images based on this data are now invalid
			
				si = Util.gDynamicCast(BasketSubArticleItem.class, metaItem);		// may be main article item (then gDynamicCast() returns null)
			}
		}
		catch (InconsistentStateException ex)
		{
			log().debug(ex);
		}
		
		super.storeNewData(newData, oldData, isUpdate);
	}
	
	/**
	 * Invalidate (remove or reset) geometry data related to item.
	 * @throws InconsistentStateException	unexpected or invalid internal state
	 */
	@Override void invalidateGeometryData() throws InconsistentStateException
	{
		// Cleared together with the inherited geometry data, so a stale transformation is never
		// appended to a fresh checksum.
		m_geoTransformCksum = null;
		super.invalidateGeometryData();
	}

	/**
	 * Update geometry dimensions and checksum from root object path instantiated with configured article.
	 * The checksum of the composite article's geometric transformation is calculated as well and remains in this item.
	 * @param rootObj		root object path (an object path configured and instantiated in the scope of the sub article's main article item)
	 * @throws OFMLException				OFML runtime or data error
	 * @throws InconsistentStateException	unexpected or invalid internal state
	 */
	@Override void updateGeometryData(ObjectPath rootObj) throws OFMLException, InconsistentStateException
	{
		ObjectPath   mainObjPath = getMainArticleItem().getKnownObjectPath();
		
		// Geometry can only be updated while the main composite is instantiated. Its object path
		// is the reference for the transformation.
		if (mainObjPath == null)
			throw new AssertionError("OFML root of instantiated composite article not found");
		
		updateGeometryData(rootObj, mainObjPath);
	}
	
	/**
	 * Read tag of XML element.
	 * @param xmlr	XML file reader
	 * @param tag	tag
	 * @throws XMLStreamException	error reading XML stream
	 * @throws XMLSchemaException	invalid XML data found
	 * @see BasketArticleItem#readElement(BasketXMLReader, String)
	 */
	@Override void readElement(BasketXMLReader xmlr, String tag) throws XMLStreamException, XMLSchemaException
	{
		switch (tag)
		{
		// mainItem and metaItem are the elements written by saveArticleData. Any tag not handled
		// here goes to the super class.
		case "mainItem"			: xmlr.readMainItem(this);			break;
		case "metaItem"			: xmlr.readMetaItem(this);			break;
		case "geoTransformCksum": readGeoTransformCksum(xmlr);		break;
		default					: super.readElement(xmlr, tag);		
		}
	}
	
	/**
	 * Called after XML reader has finished reading data for this item.
	 * @param xmlr          XML file reader
	 * @throws XMLSchemaException   inconsistent XML data found
	 * @see egr.eai.impl.basket.BasketItem#doneReadingItem(egr.eai.impl.basket.BasketXMLReader)
	 */
	@Override void doneReadingItem(BasketXMLReader xmlr) throws XMLSchemaException
	{
		// Checks the IDs read from XML, because no validation like setMainAndMetaItem runs when
		// loading.
		xmlr.verifySubArticleItemData(this);
	}
	
	/**
	 * Verify structural consistency of item. For a sub-article item this means that main and meta item must exist and that
	 * this sub-article item must be referenced by the meta item (by ID).
	 * If the meta item is not the main article item, it is verified that a cycle-free upward traversal of meta items
	 * exists that ends with the main article item.
	 * @throws InconsistentStateException	inconsistent item structure found
	 */
	@Override void checkStructuralConsistency() throws InconsistentStateException
	{
		Basket		basket = getBasket();
		
		BasketMainArticleItem   mainItem = basket._getItem(BasketMainArticleItem.class, m_mainArtId);
		BasketArticleItem	    metaItem = basket._getItem(BasketArticleItem.class, m_metaItemId);
		
		// The back reference is required: the meta item must list this item's ID among its
		// sub-articles.
		if (!metaItem.getSubArticleItemIds().contains(getItemId()))						// verify that sub-article item is in list of sub items of meta item
			throw new InconsistentStateException("sub-article not found in sub-article list of meta item");
		
		if (metaItem != mainItem)														// verify that main article is in ancestor set of meta item (unless meta item is main article item)
		{
			Set<BasketArticleItem>  cycleSet = new HashSet<>(4);						// used to detect cycles
			
			// Every meta item from this item's meta item up to, but not including, the main item
			// must be a sub-article item. A repeat means a cycle.
			do
			{
				if (!cycleSet.add(metaItem))											// cycle in data
					throw new InconsistentStateException("cycle in composite article data");
				
				if (!(metaItem instanceof BasketSubArticleItem))
					throw new InconsistentStateException("meta item is expected to be a sub-article item unless it is the main article item");
				
				metaItem = basket._getItem(BasketArticleItem.class, ((BasketSubArticleItem)metaItem).getMetaItemId());
			}
			while (metaItem != mainItem);
		}
		
		// The super-class checks run only after the composite links are verified.
		super.checkStructuralConsistency();		// call super-class implementation
	}
	
	/**
	 * Sub-article items are not pre-configured.
	 * @param prodPath	product path
	 * @return always <code>false</code>
	 */
	@Override protected boolean startPreConfiguration(String prodPath)
	{
		// Always false. finishPreConfiguration must therefore never be reached for this item type.
		return false;
	}

	/**
	 * Sub-article items are not pre-configured.
	 * @param ok	ignored
	 * @throws OAPException	always
	 */
	@Override protected void finishPreConfiguration(boolean ok) throws OAPException
	{
		// Always throws, because pre-configuration never starts for a sub-article item.
		throw new OAPException("finishPreConfiguration() called for sub-article item");
	}

	/**
	 * Replace article data. Before that, the generated images of all meta items up to the main article item are reset.
	 * @param newData	new article data
	 * @param updating	<code>true</code> if {@code newData} is an update of the sub-article's current configuration
	 * @throws InconsistentStateException	no meta item found
	 */
	@Override protected void replaceData(OFMLArticleData newData, boolean updating) throws InconsistentStateException
	{
		// Same walk as storeNewData, but a broken meta chain throws here and the data is not
		// replaced.
		BasketSubArticleItem  si = this;					// reset generated images
		
		while (true)
		{
			BasketArticleItem   metaItem = si.getMetaItem();
			metaItem.resetGeneratedImages();
			
			if (!(metaItem instanceof BasketSubArticleItem))
				break;
			
			si = (BasketSubArticleItem)metaItem;
		}
		
		// Images are reset before the data is replaced, so no image from the old data outlives the
		// change.
		super.replaceData(newData, updating);
	}
	
	@Override protected List<Digest> updateGeometryData(ObjectPath rootObj, final ObjectPath mainObjPath) throws OFMLException, InconsistentStateException
	{
		// Cleared first, so if the super-class update throws, no transformation from a previous
		// instantiation remains.
		m_geoTransformCksum = null;
		List<Digest>   data = super.updateGeometryData(rootObj, mainObjPath);
		// Assumes the super class returns at least three digests and that index 2 is the
		// transformation checksum.
		m_geoTransformCksum = data.get(2);		// third entry is the geometry transformation checksum
		return data;
	}

	@Override protected void saveAttributes(BasketSaveContext context) throws IOException
	{
		super.saveAttributes(context);
		// Marks the item as a sub-article item in the saved basket.
		context.attribute("subItem", "1");
	}

	@Override protected void saveArticleData(BasketSaveContext context) throws IOException
	{
		// Both links are written before the inherited article data and are read back by
		// readElement as mainItem and metaItem.
		context.startElement("mainItem", ElementFormat.SingleLine);
			context.attribute("id", m_mainArtId.toString());
		context.endElement();
		
		context.startElement("metaItem", ElementFormat.SingleLine);
			context.attribute("id", m_metaItemId.toString());
		context.endElement();

		super.saveArticleData(context);
	}
	
	@Override protected void saveSubArticleId(BasketSaveContext context) throws IOException
	{
		context.startElement("propSubArticle", ElementFormat.SingleLine);
			context.attribute("id", m_subArtId);
		context.endElement();
	}
	
	@Override protected void storeSubArticleId(BasketXMLReader xmlr, String subArticleId)
	{
		assert subArticleId != null;
		m_subArtId = subArticleId;
	}
	
	@Override protected void saveGeometryChecksums(BasketSaveContext context) throws IOException
	{
		super.saveGeometryChecksums(context);
		
		Digest	cksum = m_geoTransformCksum;
		
		// Written only when known. Reading rejects an empty value, so an absent element is how an
		// unknown checksum is stored.
		if (cksum != null)
		{
			context.startElement("geoTransformCksum", ElementFormat.SingleLine);
				context.attribute("value", cksum.toBase64());
			context.endElement();
		}
	}
	
	private void readGeoTransformCksum(BasketXMLReader xmlr) throws XMLStreamException, XMLSchemaException
	{
		var   xsr = xmlr.getStreamReader();
		
		Digest   d = XML.getAttribute(xsr, "value", XML.base64Parser());

		// A zero-length checksum is rejected, so a loaded value is either absent or non-empty.
		if (d.length() == 0)
			throw XML.newSchemaException(xsr, "empty geometry transformation checksum not allowed");
		m_geoTransformCksum = d;
		// Skips the rest of the element so the reader is positioned after it.
		XML.skipElement(xsr);
	}
}
