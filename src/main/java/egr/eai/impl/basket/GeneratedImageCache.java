/*
 * Caches the URIs of generated article images in two maps, one keyed by an article's configuration
 * key and one keyed by a geometry checksum, and picks which map serves a given item through
 * getCachingMode. Lookups in getImage can generate and store a missing image, and replaceImage
 * spreads a new URI to every other basket item that shares the same key. Both maps are saved into
 * a genImgURIs element, either whole or rebuilt from the current items. They are read back from
 * it, and an optional postprocessing pass after the basket is loaded assigns the stored URIs to
 * the items. A stored EMPTY_URI records that an image is known to be absent.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.export.GeneratedImageAttributes;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.server.IServerSession;
import egr.eai.util.PackageId;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Handles all issues regarding the caching of automatically generated article images.
  */
final
class GeneratedImageCache
{
  /**
   * Owning basket; it supplies the items, the session, image generation and the logger.
   */
  private final 
  Basket m_basket; 
  

  /**
   * Configuration key to image URI; a key's itemId is NULL except for entries read from a saved
   * basket, which the postprocessing pass removes.
   */
  private final HashMap<GenImgURIKey,URI> m_cfgKeyMap = new HashMap<>();
  /**
   * Geometry checksum to image URI; used when sub-articles are included or the configuration key
   * is not valid.
   */
  private final HashMap<Digest,URI> m_geoCksumMap = new HashMap<>();

  /**
   * Stored in place of null so that a lookup can tell 'known to have no image' from 'not cached'.
   */
  private static final URI EMPTY_URI = URI.create("");

  /**
   * Checksum flags used without sub-articles; both sets carry DontInstantiateOFMLObject.
   */
  private static final Flags<GeometryChecksumFlag> GEO_CKSUM_FLGS_WOSA = GeometryChecksumFlag.DontInstantiateOFMLObject.flags();
  private static final Flags<GeometryChecksumFlag> GEO_CKSUM_FLGS_WSA  = new Flags<>(GeometryChecksumFlag.IncludeSubArticles, GeometryChecksumFlag.DontInstantiateOFMLObject);

  
  GeneratedImageCache(Basket basket)
  { 
    assert basket != null;

    m_basket= basket;
  }
  
  
  /**
   * Drops every cached URI; items keep whatever generated images were already set on them.
   */
  void clear()
  {
    m_cfgKeyMap.clear();
    m_geoCksumMap.clear();
  }

  
  /**
   * Returns null for CachingMode.None, when nothing is cached and generation is not requested, or
   * when the cached value is EMPTY_URI.
   */
  URI getImage(OFMLArticleItem item, URI articleImgURI, Flags<GetImageFlag> _flags) throws InconsistentStateException {
    Flags<GetImageFlag> flags= _flags;
    boolean withSubArticles= flags.test(GetImageFlag.WithSubArticles);
    
    // Asking for sub-articles on an item that has none is downgraded, so such an item uses the
    // same cache entry as a plain request.
    if (withSubArticles && !hasSubArticles(item)) {
      flags= flags.reset(GetImageFlag.WithSubArticles);
      withSubArticles= false;
    }
    
    URI imgURI= null;
    Pair<CachingMode,GenImgURIKey> p= getCachingMode(item, withSubArticles);
    switch (p.getFirst()) {
      case None:
        break;
      case CfgKey:
        imgURI= getImageForCfgKey(item, articleImgURI, flags, p.getSecond());
        break;
      case GeoCksum:
        imgURI= getImageForGeoCksum(item, articleImgURI, flags);
        break;
      default:
        throw new AssertionError(p.getFirst());
    }
    
    return imgURI;
  }


  /** Returns an object that may be used as key in functions <code>getImage</code> and <code>replaceImage</code>,
    *  representing a specific combination of configuration and (image) 'purpose'.
    * 
    * @param item the item for which the 'cache key' is pursued
    * @param forImageExport <code>false</code> if the cache key is to be used for 'normal' purposes
    *                       <code>true</code> otherwise
    */
  Object getImageCacheKey(OFMLArticleItem item, boolean forImageExport) throws InconsistentStateException
  {
    // Sub-articles count for normal use and, in image export, only for partial-planning items; in
    // both cases the item must have sub-articles.
    boolean withSubArticles= !forImageExport || item.getItemType().isPartialPlanning();
    withSubArticles= withSubArticles && hasSubArticles(item);

    Object keyObject;
    // The returned object is null, a GenImgURIKey or a Digest, so two items share a cache key
    // exactly when these objects are equal.
    Pair<CachingMode,GenImgURIKey> p= getCachingMode(item, withSubArticles);
    switch (p.getFirst()) {
      case None:
        keyObject= null;
        break;
      case CfgKey:
        keyObject= p.getSecond();
        break;
      case GeoCksum:
        // May be null when the item yields no checksum, which makes such items look uncacheable.
        keyObject= item._getGeometryChecksum(getGeoCksumFlags(withSubArticles));
        break;
      default:
        throw new AssertionError();
    }
    
    return keyObject;
  }


  /**
   * Chooses the sub-article variant the same way as getImageCacheKey, so a key obtained there
   * addresses the entry replaced here.
   */
  void replaceImage(OFMLArticleItem item, boolean forImageExport, URI newURI) throws InconsistentStateException {
    boolean withSubArticles= !forImageExport || item.getItemType().isPartialPlanning();
    withSubArticles= withSubArticles && hasSubArticles(item);

    Pair<CachingMode,GenImgURIKey> p= getCachingMode(item, withSubArticles);
    switch (p.getFirst()) {
      case None:
        break;
      case CfgKey:
        replaceImageForCfgKey(item, newURI, p.getSecond());
        break;
      case GeoCksum:
        replaceImageForGeoCksum(item, newURI, withSubArticles);
        break;
      default:
        throw new AssertionError(p.getFirst());
    }
  }


  /**
   * Expects the reader to be positioned on the genImgURIs element and fills the maps from its
   * children.
   */
  void read(BSKReader reader) throws XMLStreamException, XMLSchemaException
  {
    XMLStreamReader sr= reader.getStreamReader();
    
    // A missing attribute leaves the reader's postprocessing setting as it is; complete="false"
    // requests postprocessing in finishRead.
    Boolean complete= XML.getBooleanAttribute(sr, "complete", null);
    if (complete != null)
      reader.setPostprocessingOfGeneratedImageMappingRequired(!complete);

    String elementName;
    
    // Unknown child elements are skipped rather than rejected.
    while ((elementName= XML.readNextStartElementTag(sr)) != null)
      switch (elementName) {
        case "genImgURI":
          readGenImgURI(sr);
          break;
        case "genImgURI.2":
          readGenImgURI2(sr);
          break;
        default:
          XML.skipElement(sr);
          break;
      }
  }
  

  /**
   * Must be called after the basket items have been read, because the postprocessing matches
   * entries against those items.
   */
  void finishRead(BSKReader reader) throws InconsistentStateException {
    
    if (reader.isPostprocessingOfGeneratedImageMappingRequired())
      postprocessGeneratedImageMapping(reader);
  }


  /**
   * When exclusivelyFromCache is set, USE_CACHE_OR_GENERATE is added to each item's default flags
   * before asking it for its image.
   */
  void write(BasketSaveContext bskSaveCtx, boolean exclusivelyFromCache) throws IOException {
    bskSaveCtx.startElement("genImgURIs", ElementFormat.MultiLine);
    
    Map<GenImgURIKey,URI> cfgKeyMap;
    Map<Digest,URI> geoCksumMap;

    // In complete mode both maps are written as they are, including EMPTY_URI entries.
    if (bskSaveCtx.getSaveCompleteGeneratedImageMapping()) {
      
      bskSaveCtx.attribute("complete", true);
      cfgKeyMap= m_cfgKeyMap;
      geoCksumMap= m_geoCksumMap;
    }
    else {
      
      // Sorted maps give a stable order of the written elements.
      cfgKeyMap= new TreeMap<>();
      geoCksumMap= new TreeMap<>();
      
      for (BasketItem item : m_basket.getItemIdMap().values()) {
        
        if (!(item instanceof OFMLArticleItem))
          continue;
        
        OFMLArticleItem articleItem= (OFMLArticleItem)item;
        boolean hasSubArticles= hasSubArticles(articleItem);
        try {
          // The key carries the item id only when the item has sub-articles, which is what the
          // postprocessing pass uses to find item-specific entries.
          GenImgURIKey key= new GenImgURIKey(articleItem, hasSubArticles);
          // Without a valid configuration key the image can only be found through its geometry
          // checksum.
          if (!key.isValid())
            addGeometryURI(geoCksumMap, articleItem, GEO_CKSUM_FLGS_WOSA);
          else {
            Flags<GetImageFlag> flags= GetImageFlag.defaultFlagsForItem(articleItem);
            if (exclusivelyFromCache)
              flags= flags.or(GetImageFlag.USE_CACHE_OR_GENERATE);
            
            URI genImgURI= articleItem.getGeneratedImage(flags);
            if (genImgURI != null) {
              
              // When two items map the same key to different URIs, the first one is kept and the
              // conflict is only logged.
              URI oldURI= cfgKeyMap.putIfAbsent(key, genImgURI);
              if (oldURI != null && !oldURI.equals(genImgURI))
                log().debug("conflicting generated image URIs for %s", key);
            }
          }
          // Items with sub-articles also contribute their sub-article checksum entry, which is
          // taken from the cache only.
          if (hasSubArticles)
            addGeometryURI(geoCksumMap, articleItem, GEO_CKSUM_FLGS_WSA);
        }
        catch (InconsistentStateException ex) {
          
          // One failing item is logged and skipped so the rest of the mapping is still written.
          log().debug(ex);
        }
      }
    }
    
    for (Map.Entry<GenImgURIKey,URI> entry : cfgKeyMap.entrySet()) {
      
      bskSaveCtx.startElement("genImgURI", ElementFormat.SingleLine);
      
      GenImgURIKey key= entry.getKey();
      // catId and itemId are written only when present, matching the defaults in readGenImgURI.
      if (key.catId != null)  bskSaveCtx.attribute("catId", key.catId.toString(PackageId.VersionDetail.ProgId));
                              bskSaveCtx.attribute("progId", key.progId.toString(PackageId.VersionDetail.ProgId));
                              bskSaveCtx.attribute("manuId", key.manuId);
                              bskSaveCtx.attribute("seriesId", key.seriesId);
                              bskSaveCtx.attribute("artNo", key.artNo);
                              bskSaveCtx.attribute("varCode", key.varCode);
      if (!key.itemId.isNull())  bskSaveCtx.attribute("itemId", key.itemId.toString());
      
      bskSaveCtx.characters(entry.getValue().toString());

      bskSaveCtx.endElement();
    }
    
    for (Map.Entry<Digest,URI> entry : geoCksumMap.entrySet()) {
      
      bskSaveCtx.startElement("genImgURI.2", ElementFormat.SingleLine);
      
                              // The checksum is written as Base64 and read back with
                              // XML.base64Parser.
                              bskSaveCtx.attribute("geoCksum", entry.getKey().toBase64());
      
      bskSaveCtx.characters(entry.getValue().toString());

      bskSaveCtx.endElement();
    }
    
    bskSaveCtx.endElement();
  }

  
  /**
   * Tries three sources in order: an exact hit, generation when the flags allow it, and then the
   * same key with the catalog id removed.
   */
  private URI getImageForCfgKey(
    OFMLArticleItem item,
    URI articleImgURI,
    Flags<GetImageFlag> flags,
    GenImgURIKey key
  )
  {
    assert !item.getItemType().isPartialPlanning();
    assert key.isValid();
    
    URI imgURI;
    

    if ((imgURI= m_cfgKeyMap.get(key)) != null) {

      // A cached EMPTY_URI means that generation already failed, so it is not repeated.
      if (imgURI.equals(EMPTY_URI))
        imgURI= null;
    }
    else if (flags.test(GetImageFlag.USE_CACHE_OR_GENERATE)) {
      
      IImageExportSetup eif= getExportSetup(item, articleImgURI, flags);
      boolean generate= flags.test(GetImageFlag.Generate);
      // A null result is stored as EMPTY_URI only when Generate was set, so a lookup without that
      // flag leaves the miss uncached.
      if ((imgURI= m_basket.generateArticleImage(item, eif, generate)) != null || generate)
        put(m_cfgKeyMap, key, imgURI);
    }
    else if (key.catId != null) {
      // The fallback serves entries whose catId was null when stored; it never generates.
      imgURI= m_cfgKeyMap.get(key.withCatalogId(null));
      if (imgURI != null && imgURI.equals(EMPTY_URI))
        imgURI= null;
    }
    
    return imgURI;
  }

  private URI getImageForGeoCksum(
    OFMLArticleItem item,
    URI articleImgURI,
    Flags<GetImageFlag> flags
  ) throws InconsistentStateException {
    
    // A null checksum skips the lookup, and a generated image is then returned but not cached.
    Digest key= item._getGeometryChecksum(getGeoCksumFlags(flags.test(GetImageFlag.WithSubArticles)));
    
    URI imgURI;
    if (key != null && (imgURI= m_geoCksumMap.get(key)) != null) {
      
      if (imgURI.equals(EMPTY_URI))
        imgURI= null;
    }
    else if (flags.test(GetImageFlag.USE_CACHE_OR_GENERATE)) {
      
      IImageExportSetup eif= getExportSetup(item, articleImgURI, flags);
      boolean generate= flags.test(GetImageFlag.Generate);
      if ((imgURI= m_basket.generateArticleImage(item, eif, generate)) != null || generate) {

        if (key != null)
          put(m_geoCksumMap, key, imgURI);
      }
    }
    else
      imgURI= null;
    
    return imgURI;
  }

  
  /**
   * The key has a NULL itemId, so it matches every other non-partial-planning item with the same
   * configuration regardless of its id.
   */
  private void replaceImageForCfgKey(OFMLArticleItem item, URI newURI, GenImgURIKey key) {
    assert !item.getItemType().isPartialPlanning();
    assert key.isValid();
    
    // The URI is set on the item in its without-sub-articles slot, and newURI may be null, which
    // is stored as EMPTY_URI.
    item.setGeneratedImage(false, newURI, true);
    put(m_cfgKeyMap, key, newURI);
    
    for (BasketItem other : m_basket.getItemIdMap().values()) {

      if (other == item
          || !(other instanceof OFMLArticleItem))
        continue;

      OFMLArticleItem articleOther= (OFMLArticleItem)other;
      if (!articleOther.getItemType().isPartialPlanning()
          && key.equals(new GenImgURIKey(articleOther, false)))
        articleOther.setGeneratedImage(false, newURI, true);
    }
  }

  /**
   * Without a checksum the new URI is only set on this item and nothing is cached or spread.
   */
  private void replaceImageForGeoCksum(OFMLArticleItem item, URI newURI, boolean withSubArticles) throws InconsistentStateException {
    
    Flags<GeometryChecksumFlag> geoCksumFlags= getGeoCksumFlags(withSubArticles);
    Digest key= item._getGeometryChecksum(geoCksumFlags);
    
    item.setGeneratedImage(withSubArticles, newURI, true);
    if (key != null) {

      put(m_geoCksumMap, key, newURI);
      
      for (BasketItem other : m_basket.getItemIdMap().values()) {

        if (other == item
            || !(other instanceof OFMLArticleItem))
          continue;

        OFMLArticleItem articleOther= (OFMLArticleItem)other;
        // A checksum failure on another item ends the loop, leaving the items visited so far
        // already updated.
        if (key.equals(articleOther._getGeometryChecksum(geoCksumFlags)))
          articleOther.setGeneratedImage(withSubArticles, newURI, true);
      }
    }
  }

  
  /**
   * Entries with the same key and an identical URI are accepted; a different URI for the same key
   * is a schema error.
   */
  private void readGenImgURI(XMLStreamReader sr) throws XMLStreamException, XMLSchemaException {
    AttributeParser<PackageId> pkgIdParser= PackageId.parser(PackageId.VersionDetail.ProgId);
    
    PackageId catId= XML.getAttribute(sr, "catId", pkgIdParser, null);
    PackageId progId= XML.getAttribute(sr, "progId", pkgIdParser);
    
    String manuId= XML.getAttribute(sr, "manuId");
    String seriesId= XML.getAttribute(sr, "seriesId");
    String artNo= XML.getAttribute(sr, "artNo");
    // varCode and itemId are optional and default to "" and BItemId.NULL, so keys written without
    // them compare equal to keys built from items.
    String varCode= XML.getAttribute(sr, "varCode", "");
    
    BItemId itemId= XML.getAttribute(sr, "itemId", BItemId.parser(), BItemId.NULL);

    URI imgURI;
    String imgURIText= XML.readElementText(sr);
    try {
      
      imgURI= new URI(imgURIText);
    }
    catch (URISyntaxException ex) {
      
      throw XML.newSchemaException(sr, "invalid (image) URI: %s", imgURIText);
    }
    
    GenImgURIKey key= new GenImgURIKey(catId, progId, manuId, seriesId, artNo, varCode, itemId);
    // The map is updated before the conflict check, so on error the later URI is already stored.
    URI oldURI= m_cfgKeyMap.put(key, imgURI);
    if (oldURI != null && !oldURI.equals(imgURI))
      throw XML.newSchemaException(sr, "different image URIs for same article");
  }

  private void readGenImgURI2(XMLStreamReader sr) throws XMLStreamException, XMLSchemaException {
    Digest geoCksum= XML.getAttribute(sr, "geoCksum", XML.base64Parser());

    URI imgURI;
    String imgURIText= XML.readElementText(sr);
    try {
      
      imgURI= new URI(imgURIText);
    }
    catch (URISyntaxException ex) {
      
      throw XML.newSchemaException(sr, "invalid (image) URI: %s", imgURIText);
    }

    // Any second element with the same checksum is rejected, even with the same URI, and the first
    // one stays in the map.
    if (m_geoCksumMap.putIfAbsent(geoCksum, imgURI) != null)
      throw XML.newSchemaException(sr, "duplicate <genImgURI2> elements (same 'geoCksum' attribute)");
  }

  
  /**
   * Sets the cached images on the loaded items in two passes: item-specific entries first, then
   * ordinary lookups for the slots still empty.
   */
  private void postprocessGeneratedImageMapping(BSKReader reader) throws InconsistentStateException {
    
    Collection<BasketItem> items= m_basket.getItemIdMap().values();
    HashMap<BItemId,ImageInfo> itemInfos= new HashMap<>(items.size());
    for (BasketItem i : items)
      if (i instanceof OFMLArticleItem)
        itemInfos.put(i.getItemId(), new ImageInfo((OFMLArticleItem)i));

    // Collects item-specific entries, those with a non-NULL itemId, into the ImageInfo of that
    // item.
    for (Iterator<Map.Entry<GenImgURIKey,URI>> itrCfg= m_cfgKeyMap.entrySet().iterator(); itrCfg.hasNext();) {
      
      Map.Entry<GenImgURIKey,URI> entry= itrCfg.next();
      
      GenImgURIKey key= entry.getKey();
      BItemId itemId= key.itemId;
      if (itemId.isNull()) 
        continue;
      
      URI imgURI= entry.getValue();
      // Every item-specific entry is removed before the checks below, so none of them stays in the
      // map whether or not it is used.
      itrCfg.remove();
          
      if (imgURI.equals(EMPTY_URI)) 
        continue;
      
      ImageInfo imgInfo= itemInfos.get(itemId);
      if (imgInfo == null)
        continue;

      OFMLArticleItem item= imgInfo.ofmlArticle;
      if (!hasSubArticles(item)) 
        continue;
      
      // The entry is used only if the item's current configuration still equals the stored key,
      // for example when the variant code has not changed since saving.
      if (!key.equals(imgInfo.key.withItemId(itemId))) 
        continue;

      // Partial-planning items keep the URI as their sub-article image, and all other items keep
      // it as their plain image.
      if (item.getItemType().isPartialPlanning())
        imgInfo.withSubArticles= imgURI;
      else
        imgInfo.withoutSubArticle= imgURI;
    }

    for (ImageInfo ii : itemInfos.values()) {
      
      OFMLArticleItem item= ii.ofmlArticle;
      URI imgURI;

      // Partial-planning items get no plain image from the maps, which matches CachingMode.None in
      // getCachingMode.
      if ((imgURI= ii.withoutSubArticle) == null && !item.getItemType().isPartialPlanning()) {

        if (ii.key.isValid())   imgURI= m_cfgKeyMap.get(ii.key);
        else {

          Digest geoCksum= item._getGeometryChecksum(getGeoCksumFlags(false));
          if (geoCksum != null)
            imgURI= m_geoCksumMap.get(geoCksum);
        }
      }
      if (imgURI != null)
        item.setGeneratedImage(false, imgURI, false);
      
      // The sub-article image comes only from the checksum map, and only for items that actually
      // have sub-articles.
      if ((imgURI= ii.withSubArticles) == null && hasSubArticles(item)) {
        
        Digest geoCksum= item._getGeometryChecksum(getGeoCksumFlags(true));
        if (geoCksum != null)
          imgURI= m_geoCksumMap.get(geoCksum);
      }
      if (imgURI != null)
        item.setGeneratedImage(true, imgURI, false);
    }
  }
  

  /**
   * Copies an already cached URI into the map being saved; it never generates an image, and an
   * item with no checksum or no cache hit adds nothing.
   */
  private void addGeometryURI(
    Map<Digest,URI> geoCksumMap,
    OFMLArticleItem item,
    Flags<GeometryChecksumFlag> flags
  ) throws InconsistentStateException {
    
    Digest geoCksum= item._getGeometryChecksum(flags);
    if (geoCksum == null)
      return;

    URI uri= m_geoCksumMap.get(geoCksum);
    if (uri != null) {
    
      URI oldURI= geoCksumMap.putIfAbsent(geoCksum, uri);
      if (oldURI != null && !oldURI.equals(uri))
        log().debug("conflicting generated image URIs for %s", geoCksum.toBase64());
    }
  }

  
  /**
   * Returns null outside a server session. The setup hides sub-articles unless the flags ask for
   * them, and it may inherit the camera of the article's existing image.
   */
  private IImageExportSetup getExportSetup(OFMLArticleItem item, URI articleImgURI, Flags<GetImageFlag> flags) {
    
    if (m_basket.getSession() instanceof IServerSession) {
      
      IImageExportSetup setup= 
        ((IServerSession)m_basket.getSession())
          .getDefaultImageExportSetup()
          .setHideSubArticles(!flags.test(GetImageFlag.WithSubArticles))
        ;
      
      if (articleImgURI != null)
        setup= getOldImageExportSetup(item, articleImgURI, setup);
      
      return setup;
    }
    
    return null;
  }


  /** Checks whether it's possible to transfer a given camera perspective setup 
    *  from a <i>cached</i> image (specified by <code>oldImgURI</code>) to the, 
    *  <i>new</i> image which is going to be generated.
    */
  private IImageExportSetup getOldImageExportSetup(
    OFMLArticleItem item,
    final URI oldImgURI,
    IImageExportSetup setup
  ) {
    // Only non-true-to-scale 3D raster images can take over a previous camera setup.
    if (setup.isTrueToScale() || !setup.is3DFormat() || setup.isVectorGraphicsFormat())
      return setup;

    if (!"gen".equals(oldImgURI.getScheme()))
      return setup;
    
    Map<String,String> cachedObjectAttributes= m_basket.getSession().getCachedObjectAttributes(oldImgURI);
    if (cachedObjectAttributes.isEmpty())
      return setup;

    // Decoding errors are logged against the old URI and reported as false.
    GeneratedImageAttributes genImgAttrs= new GeneratedImageAttributes() {
      @Override
      protected boolean error(String message, Object... args) {
        
        if (args.length != 0) {
          try {

            // If the message and its arguments do not match, the unformatted message is logged
            // instead.
            message= String.format(Locale.ROOT, message, args);
          }
          catch (IllegalFormatException ex) {
            /* ignore parameters */
          }
        }
        
        GeneratedImageCache.this.log().debug("cache object %s: %s", oldImgURI, message);
        return false;
      }
    };
    
    if (!genImgAttrs.decodeAttributes(cachedObjectAttributes))
      return setup;
    
    if (!genImgAttrs.isCameraSetupAvailable())
      return setup;
    
    // The camera setup is reused only when the cached image was made for this same article.
    if (!genImgAttrs.isSameArticle(item))
      return setup;
    
    return new CachedImageExportSetup(setup, genImgAttrs);
  }

  
  /**
   * Static so that it depends only on the item. For example, an item without sub-articles and with
   * a valid key gives CfgKey, a partial-planning item without sub-articles gives None, and an item
   * with sub-articles or with an empty artNo gives GeoCksum.
   */
  private static Pair<CachingMode,GenImgURIKey> getCachingMode(OFMLArticleItem item, boolean withSubArticles)
  {
    if (!withSubArticles) {
    
      if (item.getItemType().isPartialPlanning())
        return new Pair<>(CachingMode.None, null);
      else {
        
        GenImgURIKey key= new GenImgURIKey(item, false);
        if (key.isValid())
          return new Pair<>(CachingMode.CfgKey, key);
      }
    }
    
    return new Pair<>(CachingMode.GeoCksum, null);
  }

  
  /**
   * Only BasketArticleItem instances are checked; any other OFMLArticleItem counts as having no
   * sub-articles.
   */
  private static boolean hasSubArticles(OFMLArticleItem item)
  {
    if (item instanceof BasketArticleItem)
      return !((BasketArticleItem)item).getSubArticleItemIds().isEmpty();
    else
      return false;
  }

  private Flags<GeometryChecksumFlag> getGeoCksumFlags(boolean withSubArticles)
  {
    return withSubArticles ? GEO_CKSUM_FLGS_WSA : GEO_CKSUM_FLGS_WOSA;
  }

  /**
   * Returns the previous value, which may be EMPTY_URI.
   */
  private static <K> URI put(Map<K,URI> map, K key, URI value)
  {
    return map.put(key, value != null ? value : EMPTY_URI);
  }
  
  
  private ILogger log() {
    
    return m_basket.log();
  }
  
  
  private enum CachingMode { None, CfgKey, GeoCksum };


  /**
   * Identifies a configured article by package ids, manufacturer, series, base article number,
   * variant code and an optional item id. equals, hashCode and compareTo all use all seven fields.
   */
  private final static
  class GenImgURIKey
  implements Comparable<GenImgURIKey>
  {
    final PackageId catId;
    final PackageId progId;

    final String manuId;
    final String seriesId;
    final String artNo;
    final String varCode;

    final BItemId itemId;


    GenImgURIKey(
      OFMLArticleItem item,
      boolean withItemId
    ) {
      this(
        item.getCatalogPackageId(), item.getProgId(),
        item.getManufacturerId(), item.getSeriesId(), item.getBaseArtNr(), item.getVarCode(),
        withItemId ? item.getItemId() : BItemId.NULL
      );
    }

    GenImgURIKey(
      PackageId catId, PackageId progId, String manuId, String seriesId, String artNo, String varCode,
      BItemId itemId
    ) {
      assert manuId != null && seriesId != null && artNo != null && varCode != null;
      assert itemId != null;
      
      // Both package ids are reduced with getPartialId(false), so keys built from items and from
      // read attributes compare in the same reduced form.
      this.catId= catId != null ? catId.getPartialId(false) : null;
      this.progId= progId != null ? progId.getPartialId(false) : null;
      this.manuId= manuId;
      this.seriesId= seriesId;
      this.artNo= artNo;
      this.varCode= varCode;
      this.itemId= itemId;
    }
    
    
    /**
     * Renders the seven fields between angle brackets and separated by commas, leaving a slot
     * empty for a null id or a NULL itemId and CSV-quoting the text fields.
     */
    @Override
    public String toString() {
      
      StringBuilder sb= new StringBuilder();
      
      sb.append('<');
      if (catId != null)
        sb.append(catId.toString());
      sb.append(',');
      if (progId != null)
        sb.append(progId.toString());
      sb.append(',').append(Strings.gFormatCSVField(manuId, ',', false));
      sb.append(',').append(Strings.gFormatCSVField(seriesId, ',', false));
      sb.append(',').append(Strings.gFormatCSVField(artNo, ',', false));
      sb.append(',').append(Strings.gFormatCSVField(varCode, ',', false));
      sb.append(',');
      if (!itemId.isNull())
        sb.append(itemId.toString());
      sb.append('>');
      
      return sb.toString();
    }
    
    
    @Override
    public boolean equals(Object obj) {
      
      if (obj instanceof GenImgURIKey) {
        
        GenImgURIKey other= (GenImgURIKey)obj;
        return equalsIgnoreItemId(other) && itemId.equals(other.itemId);
      }
      else
        return false;
    }

    @Override
    public int hashCode() {
      
      int hash= 3;
      // Objects.hashCode maps a null id to 0; the other fields are non-null by the constructor's
      // assertions.
      hash = 89 * hash + Objects.hashCode(this.catId);
      hash = 89 * hash + Objects.hashCode(this.progId);
      hash = 89 * hash + this.manuId.hashCode();
      hash = 89 * hash + this.seriesId.hashCode();
      hash = 89 * hash + this.artNo.hashCode();
      hash = 89 * hash + this.varCode.hashCode();
      hash = 89 * hash + this.itemId.hashCode();
      return hash;
    }

    /**
     * Fields are compared in declaration order, and the first one that differs decides the result.
     */
    @Override
    public int compareTo(GenImgURIKey other) {
      
      int cmpResult;
      
      if ((cmpResult= compareTo(catId, other.catId)) != 0)
        return cmpResult;
      if ((cmpResult= compareTo(progId, other.progId)) != 0)
        return cmpResult;
      if ((cmpResult= manuId.compareTo(other.manuId)) != 0)
        return cmpResult;
      if ((cmpResult= seriesId.compareTo(other.seriesId)) != 0)
        return cmpResult;
      if ((cmpResult= artNo.compareTo(other.artNo)) != 0)
        return cmpResult;
      if ((cmpResult= varCode.compareTo(other.varCode)) != 0)
        return cmpResult;
      if ((cmpResult= itemId.compareTo(other.itemId)) != 0)
        return cmpResult;
      
      return 0;
    }
    
    
    /**
     * catId and varCode may be null or empty; a key without progId, manufacturer, series or
     * article number cannot be used and makes the caller fall back to checksum caching.
     */
    boolean isValid()
    { 
      return 
        progId != null
        && !manuId.isEmpty() && !seriesId.isEmpty() && !artNo.isEmpty();
    }

    boolean equalsIgnoreItemId(GenImgURIKey other) {
      
      return 
        Objects.equals(catId, other.catId)
        && Objects.equals(progId, other.progId)
        && manuId.equals(other.manuId) && seriesId.equals(other.seriesId) && artNo.equals(other.artNo)
        && varCode.equals(other.varCode);
    }

    GenImgURIKey withCatalogId(PackageId catId) {
      
      return new GenImgURIKey(catId, progId, manuId, seriesId, artNo, varCode, itemId);
    }
    
    GenImgURIKey withItemId(BItemId itemId) {
      
      return new GenImgURIKey(catId, progId, manuId, seriesId, artNo, varCode, itemId);
    }

    
    /**
     * A null id sorts before any other id: null against non-null gives 0 - 1 = -1, and two nulls
     * give 0.
     */
    private int compareTo(PackageId id1, PackageId id2) {
      
      if (id1 == null || id2 == null)
        return (id1 == null ? 0 : 1) - (id2 == null ? 0 : 1);
      else
        return id1.compareTo(id2);
    }
  }

  
  /**
   * Postprocessing state for one article item: its configuration key without an item id, plus the
   * plain and sub-article URIs taken from the item-specific entries.
   */
  private static final
  class ImageInfo
  {
    final OFMLArticleItem ofmlArticle;

    final GenImgURIKey key;

    URI withoutSubArticle;
    URI withSubArticles;

    ImageInfo(OFMLArticleItem ofmlArticle)
    {
      this.ofmlArticle= ofmlArticle;
      this.key= new GenImgURIKey(ofmlArticle, false);
    }
  }
}
