/*
 * Models a composite "set" article in a basket: a folder item that groups other basket items by ID
 * and carries its own manufacturer and series IDs or names, article numbers, descriptions,
 * quantity and collapsed flag. Its four prices are never entered directly; they are summed from
 * the prices of the parts (each times the part's quantity), recursively through sub-articles, and
 * cached until a part change or an update clears the cache. Membership changes go through
 * addSetArticleParts and removeSetArticleParts, which validate the whole request first and then
 * call setSetArticleId on each part. The bookkeeping of m_partIds is done by _addSetArticlePart
 * and _removeSetArticlePart. One set-article calculation per basket pricing procedure is created
 * in initializeHook, fed through callbacks that read this item's live state. The state is read
 * from basket XML by readElement and written back by the save methods.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.ICompositeCacheItem;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.IUserArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.PreConfigurationData;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.ISetArticleCalculation;
import egr.eai.basket.pricing.ISetArticleCallbacks;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.ofml.ConfigDependentMediaInfo;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Quantity;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectHolder;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/* basket::SetArticleItem - basket folder item for composite (set) articles
 */
final class SetArticleItem extends BasketFolderItem implements ISetArticleItem {

  /**
   * IDs of the direct parts only, kept sorted; parts nested deeper are reached through each part's
   * sub-article IDs (see getAllSetArticlePartIds). dispose detaches every listed part and empties
   * this set.
   */
  private final SortedArraySet<BItemId> m_partIds = new SortedArraySet<>();

  /**
   * Empty means no manufacturer. While m_manuName is empty, names are looked up in the basket by
   * this ID.
   */
  private String m_manuId = "";

  private String m_seriesId = "";

  /**
   * Names entered for this item itself, per language; when not empty they take precedence over the
   * basket's ID-to-name lookup. Setting them clears both m_manuId and m_seriesId, and setting an
   * ID clears them.
   */
  private TranslationMap m_manuName = TranslationMap.EMPTY;

  /**
   * Own series names; like m_manuName they win over the ID lookup, and setting them clears
   * m_seriesId only.
   */
  private TranslationMap m_seriesName = TranslationMap.EMPTY;

  /**
   * Base number; getArticleSpec(Default) falls back to it whenever m_finalArtNr is empty.
   */
  private String m_baseArtNr = "";

  private String m_finalArtNr = "";

  private String m_varCode = "";

  /**
   * Text returned and set for DescrType.Features, saved as the feature text element.
   */
  private PMLTextMap m_featureDescr = PMLTextMap.EMPTY;

  /**
   * True while the four cached prices match the current parts. Cleared by part changes and
   * invalidatePrice, and set again only after updatePriceInformation finishes without an
   * exception.
   */
  private boolean m_pricesValid;

  /**
   * INVALID until first computed. It is INVALID again when some part is active for only some
   * pricing procedures, because no single sum exists then.
   */
  private Money m_pdPurchasePrice = Money.INVALID;

  private Money m_purchasePrice = Money.INVALID;

  private Money m_pdSalesPrice = Money.INVALID;

  private Money m_salesPrice = Money.INVALID;

  /**
   * Defaults to one and must be finite when set. saveQuantity writes it only when it differs from
   * one, so reading a file without the element leaves this default.
   */
  private Decimal64 m_quantity = Decimal64.ONE;

  /**
   * Which positions and pricing procedures exclude this item. It is created per instance, read
   * from the exclOffers and exclCalculations elements and saved by saveSetArticleData.
   */
  private final InactivePositionState m_inactiveState;

  /**
   * Every notifyUpdateItem clears this flag, so the next getGeneratedImage call asks the basket
   * again, passing the old m_genImgURI.
   */
  private boolean m_genImgValid;

  private URI m_genImgURI;

  /**
   * Used by isSetArticleCollapsed only when there is no view config or its mode is Dynamic. Saved
   * as the "collapsed" attribute.
   */
  private boolean m_collapsed;

  /**
   * One calculation per pricing procedure name, with initial capacity two. Each reference is
   * disposed when its entry is removed or the item is disposed.
   */
  private final SortedArrayMap<String, DispRef<? extends ISetArticleCalculation>> m_calculations = new SortedArrayMap<>(2);


  /**
   * Constructors are private so that newInstance always runs initialize right after construction.
   * This one builds an empty item for the given basket.
   */
  private SetArticleItem(Basket basket) {
    super(basket, true);
    m_inactiveState = new InactivePositionState(basket);
  }

  /**
   * Reads the item from XML; a missing "collapsed" attribute gives false, matching the 1/0 value
   * written by saveAttributes.
   */
  private SetArticleItem(BasketXMLReader in) throws XMLSchemaException {
    super(in, true);
    m_inactiveState = new InactivePositionState(in.getBasket());
    m_collapsed = XML.getBooleanAttribute(in.getStreamReader(), "collapsed", false);
  }


  /**
   * Construction and initialize are two steps in a fixed order: the object must exist before it
   * can be placed at the insert position.
   */
  static SetArticleItem newInstance(Basket basket, InsertPosition position) throws InconsistentStateException {
    var item = new SetArticleItem(basket);
    item.initialize(position);
    return item;
  }

  static SetArticleItem newInstance(BasketXMLReader in, InsertPosition position)
      throws XMLSchemaException, InconsistentStateException {
    var item = new SetArticleItem(in);
    item.initialize(position);
    return item;
  }


  @Override
  public ItemType getItemType() {
    return ItemType.SetArticle;
  }


  @Override
  public boolean isVisibleItem(IBasketViewConfig config) throws InconsistentStateException {
    // Only BreakUp mode applies the folder's own visibility rule; in every other mode a set
    // article is always visible.
    return (SetArticleMode.get(config) == SetArticleMode.BreakUp) ? super.isVisibleItem(config) : true;
  }

  @Override
  public boolean isExpandedItem(IBasketViewConfig config) throws InconsistentStateException {
    // As with visibility, only BreakUp mode defers to the folder; in other modes the set article
    // is never shown expanded.
    return (SetArticleMode.get(config) == SetArticleMode.BreakUp) ? super.isExpandedItem(config) : false;
  }


  @Override
  public CatalogId getCatalogId() {
    // Set articles are not taken from a catalog, so there is no catalog ID.
    return null;
  }


  @Override
  public String getManufacturerId() {
    return m_manuId;
  }


  /**
   * The ID may be empty, which clears it; a non-empty ID must pass IDCheck. With confirm and a
   * changed value the session may cancel the action, and then the field stays unchanged but an
   * update is still sent. The series ID is kept as it is.
   */
  public void setManufacturerId(String manuId, boolean confirm) throws ArgumentException {
    checkDisposed();
    if (manuId == null)
      throw new NullArgumentException("manuId");
    if (!manuId.isEmpty() && !IDCheck.isValidManufacturerId(manuId))
      throw new ArgumentException("manuId", "invalid manufacturer ID");

    if (confirm && !m_manuId.equals(manuId)) {
      if (Funcs.eActionCanceled(getSession(), this, "basket::SetArticleItem::SetManufacturerId", null, m_manuId, manuId)) {
        notifyUpdateItem(Flags.empty());
        return;
      }
    }

    m_manuId = manuId;
    // The ID now supplies the names through the basket, so any own names are dropped.
    m_manuName = TranslationMap.EMPTY;
    notifyUpdateItem(Flags.empty());
  }


  /**
   * Own names take precedence; otherwise the basket resolves the ID. An empty ID gives "" without
   * asking the basket.
   */
  @Override
  public String getManufacturerName(LanguageList languages) {
    String name;
    if (!m_manuName.isEmpty()) {
      name = TranslatedText.lookup(m_manuName, languages);
    } else {
      var manuId = m_manuId;
      name = manuId.isEmpty() ? "" : getBasket().manufacturerId2Name(manuId, languages);
    }
    return name;
  }


  /**
   * The own map is turned into an immutable map once and stored back. Later calls return that same
   * map without converting, and callers cannot change the stored names through it.
   */
  @Override
  public TranslationMap getManufacturerName() {
    TranslationMap nameMap = m_manuName;
    if (!nameMap.isEmpty()) {
      if (nameMap.isMutable())
        m_manuName = nameMap = nameMap.asImmutableMap();
      return nameMap;
    }

    var manuId = m_manuId;
    if (manuId.isEmpty())
      return TranslationMap.EMPTY;

    return getBasket().manufacturerId2Name(manuId);
  }


  /**
   * The callback clears both IDs, so the item switches from ID-based names to its own names; the
   * series ID goes too because readSeries rejects a series ID without a manufacturer ID.
   */
  public void setManufacturerName(LanguageTag language, String name, boolean confirm) {
    TranslatedText.set(this, language, name, confirm, m_manuName, nameMap -> this.m_manuName = nameMap,
                       "basket::SetArticleItem::SetManufacturerName", () -> {
                         m_manuId = "";
                         m_seriesId = "";
                       });
  }


  /**
   * Same as the per-language overload, but takes a whole map; the callback again clears both IDs.
   */
  public void setManufacturerName(TranslationMap nameMap, boolean confirm) throws ArgumentException {
    TranslatedText.set(this, nameMap, confirm, m_manuName, nm -> this.m_manuName = nm,
                       "basket::SetArticleItem::SetManufacturerName", () -> {
                         m_manuId = "";
                         m_seriesId = "";
                       });
  }


  @Override
  public String getSeriesId() {
    return m_seriesId;
  }


  /**
   * An empty manuId keeps the current manufacturer ID and fails if none is set. For example, with
   * m_manuId "M" a call setSeriesId("", "S", false) keeps "M" and sets "S". An empty seriesId is
   * allowed and clears the series.
   */
  public void setSeriesId(String manuId, String seriesId, boolean confirm) throws ArgumentException {
    checkDisposed();
    if (manuId == null)
      throw new NullArgumentException("manuId");
    if (seriesId == null)
      throw new NullArgumentException("seriesId");

    if (manuId.isEmpty()) {
      manuId = m_manuId;
      if (manuId.isEmpty())
        throw new ArgumentException("manuId", "must be specified onless already set");
    } else {
      if (!IDCheck.isValidManufacturerId(manuId))
        throw new ArgumentException("manuId", "invalid manufacturer ID");
    }
    if (!seriesId.isEmpty()) {
      if (!IDCheck.isValidSeriesId(seriesId))
        throw new ArgumentException("seriesId", "invalid series ID");
    }

    if (confirm && !m_seriesId.equals(seriesId)) {
      if (Funcs.eActionCanceled(getSession(), this, "basket::SetArticleItem::SetSeriesId", null, m_seriesId, seriesId)) {
        notifyUpdateItem(Flags.empty());
        return;
      }
    }

    m_manuId = manuId;
    m_seriesId = seriesId;
    // Both name maps are dropped so that manufacturer and series names now come from the IDs.
    m_seriesName = m_manuName = TranslationMap.EMPTY;
    notifyUpdateItem(Flags.empty());
  }


  /**
   * Own series names win; otherwise both IDs are needed for the basket lookup, and if either is
   * empty the result is "".
   */
  @Override
  public String getSeriesName(LanguageList languages) {
    String name;
    if (!m_seriesName.isEmpty()) {
      name = TranslatedText.lookup(m_seriesName, languages);
    } else {
      var manuId = m_manuId;
      var seriesId = m_seriesId;
      name = (manuId.isEmpty() || seriesId.isEmpty()) ? "" : getBasket().seriesId2Name(manuId, seriesId, languages);
    }
    return name;
  }


  /**
   * Like getManufacturerName(): the own map is made immutable once and stored back; without own
   * names both IDs are needed for the lookup.
   */
  @Override
  public TranslationMap getSeriesName() {
    TranslationMap nameMap = m_seriesName;
    if (!nameMap.isEmpty()) {
      if (nameMap.isMutable())
        m_seriesName = nameMap = nameMap.asImmutableMap();
      return nameMap;
    }

    var manuId = m_manuId;
    var seriesId = m_seriesId;
    if (manuId.isEmpty() || seriesId.isEmpty())
      return TranslationMap.EMPTY;

    return getBasket().seriesId2Name(manuId, seriesId);
  }


  /**
   * The callback clears only the series ID; the manufacturer ID stays, unlike the manufacturer
   * name setters.
   */
  public void setSeriesName(LanguageTag language, String name, boolean confirm) {
    TranslatedText.set(this, language, name, confirm, m_seriesName, nameMap -> this.m_seriesName = nameMap,
                       "basket::SetArticleItem::SetSeriesName", () -> {
                         m_seriesId = "";
                       });
  }


  public void setSeriesName(TranslationMap nameMap, boolean confirm) throws ArgumentException {
    TranslatedText.set(this, nameMap, confirm, m_seriesName, nm -> this.m_seriesName = nm,
                       "basket::SetArticleItem::SetSeriesName", () -> {
                         m_seriesId = "";
                       });
  }


  /**
   * Default prefers the final number: with base "A100" and final "" it returns "A100", and with
   * final "B7" it returns "B7". OFMLVarCode is always empty, because set articles have no OFML
   * variant code.
   */
  @Override
  public String getArticleSpec(ArtSpecType type) {
    return switch (type) {
    case Default -> !m_finalArtNr.isEmpty() ? m_finalArtNr : m_baseArtNr;
    case Base -> m_baseArtNr;
    case Final -> m_finalArtNr;
    case VarCode -> m_varCode;
    case OFMLVarCode -> "";
    default -> throw new IllegalArgumentException("type: invalid article number type: " + type);
    };
  }


  /**
   * Matches the choice made by getArticleSpec(Default).
   */
  public boolean getUseFinalArtNr() {
    return !m_finalArtNr.isEmpty();
  }


  /**
   * Only Base, Final and VarCode can be written; the check above is why the switch below needs no
   * other cases. With confirm, the old value is read through getArticleSpec before it is compared.
   */
  public void setArticleSpec(ArtSpecType type, String artNr, boolean confirm) {
    checkDisposed();
    if (type == null)
      throw new NullArgumentException("type");
    if (type != ArtSpecType.Base && type != ArtSpecType.Final && type != ArtSpecType.VarCode)
      throw new IllegalArgumentException("type: invalid article number type: " + type);
    if (artNr == null)
      throw new NullArgumentException("artNr");

    if (confirm) {
      String art = getArticleSpec(type);
      if (!art.equals(artNr)) {
        if (Funcs.eActionCanceled(getSession(), this, "basket::SetArticleItem::SetArtNr", type, art, artNr)) {
          notifyUpdateItem(Flags.empty());
          return;
        }
      }
    }

    switch (type) {
      case Base -> m_baseArtNr = artNr;
      case Final -> m_finalArtNr = artNr;
      case VarCode -> m_varCode = artNr;
    }
    notifyUpdateItem(Flags.empty());
  }


  @Override
  public PMLText getUserDescription(DescrType descrType, LanguageList languages) {
    // The map is chosen by getDescriptionMap, so Default falls back from long text to the name
    // there.
    return TranslatedText.lookup(getDescriptionMap(descrType), languages);
  }

  @Override
  public PMLTextMap getUserDescription(DescrType descrType) {
    // Uses getDescriptionMapSetter, which throws for Default; only Short, Long and Features reach
    // the lookup here.
    return TranslatedText.getImmutable(getDescriptionMap(descrType), getDescriptionMapSetter(descrType));
  }


  @Override
  public void setUserDescription(DescrType descrType, LanguageTag language, PMLText text, boolean confirm) {
    // Only Short, Long and Features are settable; Default and other types throw
    // IllegalArgumentException from getDescriptionMapSetter.
    TranslatedText.set(this, language, text, confirm, getDescriptionMap(descrType), getDescriptionMapSetter(descrType),
                       "basket::SetArticleItem::SetDescription");
  }


  @Override
  public void setUserDescription(DescrType descrType, PMLTextMap map, boolean confirm) throws ArgumentException {
    TranslatedText.set(this, map, confirm, getDescriptionMap(descrType), getDescriptionMapSetter(descrType),
                       "basket::SetArticleItem::SetDescription");
  }


  @Override
  public PMLText getDescription(DescrType descrType, LanguageList languages) {
    // Set articles have no catalog, so the description is always the user description.
    return getUserDescription(descrType, languages);
  }

  @Override
  public PMLTextMap getDescription(DescrType descrType) {
    // See comment on getDescription(DescrType, LanguageList).
    return getUserDescription(descrType);
  }


  @Override
  public ArticleDescriptionMode getDescriptionMode() {
    // Long is chosen only if the long text has a non-empty entry for the undetermined language;
    // the same test decides the Default fallback in getDescriptionMap.
    boolean useShort = isNullOrEmpty(_getLongText().get(LanguageTag.UNDETERMINED));
    return useShort ? ArticleDescriptionMode.Short : ArticleDescriptionMode.Long;
  }

  @Override
  public PMLText getDescription(Flags<DescrType> flags, LanguageList languages) {
    return TranslatedText.getDescription(this, flags, languages);
  }


  @Override
  public List<ArticleFeature> getArticleFeatures(LanguageList languages, Flags<GetArticleFeaturesFlag> flags) {
    // Set articles carry no article features of their own.
    return Immutable.emptyList();
  }


  @Override
  public Money getPDPurchasePrice() throws DatabaseException, DataProcessingException, InconsistentStateException {
    // Each price getter first brings the shared cache up to date, so the first getter computes all
    // four sums and the rest reuse them until m_pricesValid is cleared.
    updatePriceInformation();
    return m_pdPurchasePrice;
  }


  @Override
  public List<PriceComponent> getPDPurchasePriceComponents(LanguageList languages) {
    return Immutable.emptyList();
  }


  public void setPDPurchasePrice(Money price, boolean confirm) throws OperationNotSupportedException {
    // Prices are only summed from the parts, so they cannot be set on the set article.
    throw new OperationNotSupportedException(IUserArticleItem.class, "setPDPurchasePrice");
  }


  @Override
  public Money getPDSalesPrice() throws DatabaseException, DataProcessingException, InconsistentStateException {
    updatePriceInformation();
    return m_pdSalesPrice;
  }


  @Override
  public List<PriceComponent> getPDSalesPriceComponents(LanguageList languages) {
    return Immutable.emptyList();
  }


  public void setPDSalesPrice(Money price, boolean confirm) throws OperationNotSupportedException {
    throw new OperationNotSupportedException(IUserArticleItem.class, "setPDSalesPrice");
  }


  @Override
  public Money getPurchasePrice() throws DatabaseException, DataProcessingException, InconsistentStateException {
    updatePriceInformation();
    return m_purchasePrice;
  }


  @Override
  public List<PriceComponent> getPurchasePriceComponents(LanguageList languages) {
    return Immutable.emptyList();
  }


  @Override
  public Money getSalesPrice() throws DatabaseException, DataProcessingException, InconsistentStateException {
    updatePriceInformation();
    return m_salesPrice;
  }


  @Override
  public List<PriceComponent> getSalesPriceComponents(LanguageList languages) {
    return Immutable.emptyList();
  }


  public void setTaxCategory(String category, Optional<String> country) throws OperationNotSupportedException {
    // Tax category setting and reading are not supported on set-article items.
    throw new OperationNotSupportedException(IUserArticleItem.class, "setTaxCategory");
  }

  public String getTaxCategory(String category) throws OperationNotSupportedException {
    throw new OperationNotSupportedException(IUserArticleItem.class, "getTaxCategory");
  }


  @Override
  public Decimal64 getQuantity() {
    return m_quantity;
  }


  /**
   * Same value as getQuantity.
   */
  public Decimal64 getItemQuantity() {
    return m_quantity;
  }


  @Override
  public Quantity getSalesUnitSize() {
    // A set article is sold as one piece and has no weight or volume data of its own, hence
    // INVALID below.
    return Quantity.ONE_PIECE;
  }


  public Quantity getSalesUnitGrossWeight() {
    return Quantity.INVALID;
  }


  public Quantity getSalesUnitNetWeight() {
    return Quantity.INVALID;
  }


  public Quantity getSalesUnitVolume() {
    return Quantity.INVALID;
  }


  @Override
  public CatalogInfo getCatalogInfo() {
    return CatalogInfo.NULL;
  }


  @Override
  public IProductInfo getProductInfo() {
    return null;
  }


  @Override
  public Pair<Path, Path> getCatalogImageAndIcon() {
    return null;
  }


  public URI getGeneratedImage() throws InconsistentStateException {
    // Uses the cached image or generates one, combined with the default flags for this item.
    return getGeneratedImage(GetImageFlag.USE_CACHE_OR_GENERATE.or(GetImageFlag.defaultFlagsForItem(this)));
  }


  @Override
  public URI getGeneratedImage(Flags<GetImageFlag> flags) throws InconsistentStateException {
    checkDisposed();

    // Starts from the cached URI, which is returned as it is while m_genImgValid is true.
    URI imgURI = m_genImgURI;
    if (!m_genImgValid) {
      imgURI = getBasket().getGeneratedImageURI(this, imgURI, flags);
      // A null result is cached only when Generate was requested. A plain lookup that finds
      // nothing leaves the cache invalid, so a later call can still generate the image.
      if (imgURI != null || flags.test(GetImageFlag.Generate)) {
        m_genImgURI = imgURI;
        m_genImgValid = true;
      }
    }
    return imgURI;
  }


  /**
   * The tag "default" is a fixed identifier, so an ArgumentException is not expected here and is
   * turned into an AssertionError.
   */
  public URI getGeneratedImage(IImageExportSetup setup) throws PartCompositionException {
    try {
      return getGeneratedImage(setup, "default");
    } catch (ArgumentException ex) {
      throw new AssertionError(ex);
    }
  }


  /** \brief Get a generated illustration image representing the set article
    *
    * Generates an illustration image for this set article.  If an image is returned,
    * it is registered on this item under the given tag.  Returns null if no image
    * could be generated.
   */
  public URI getGeneratedImage(IImageExportSetup setup, String id) throws ArgumentException, PartCompositionException {
    checkDisposed();
    if (setup == null)
      throw new NullArgumentException("setup");
    // The tag is validated before anything is generated, so an invalid tag fails without work
    // being done.
    id = IDCheck.validateUnicodeIdentifier("tag", id);

    URI imgURI = getBasket().generateArticleImage((ISetArticleItem) this, setup, true);
    // An image is registered under the tag only when one was produced; on null the item is left
    // unchanged.
    if (imgURI != null)
      setImage(id, imgURI);
    return imgURI;
  }


  public URI getArticleImage() throws InconsistentStateException {
    return getGeneratedImage();             // SetArticleItems don't have a catalog image
  }

  @Override
  public URI getArticleImage(Flags<GetImageFlag> flags) throws InconsistentStateException {
    return getGeneratedImage(flags);        // SetArticleItems don't have a catalog image
  }


  /**
   * Geometry export is done entirely by the basket for this set article.
   */
  public URI getExportedGeometry(IGeometryExportSetup setup) throws PartCompositionException {
    return getBasket().getExportedGeometry((ISetArticleItem) this, setup);
  }


  public ConfigDependentMediaInfo getConfigDependentMedia(String configType, String configId, String mediaUsage) {
    // This item provides no media that depend on a configuration.
    return null;   // no config-dependent media for set articles
  }


  public List<ConfigDependentMediaInfo> getAllConfigDependentMedia() {
    return Immutable.emptyList();
  }


  @Override
  public boolean isPseudoArticle() {
    return false;
  }


  @Override
  public boolean isNonOfferArticle() {
    return false;           // set-articles are hardcoded to false
  }


  @Override
  public boolean isNonOrderArticle() {
    return false;           // set-articles are hardcoded to false
  }


  @Override
  public boolean isInactivePosition(String positionId) {
    // Delegates to this item's own state; nothing is combined with other items.
    return m_inactiveState.isInactivePosition(positionId);
  }


  @Override
  public BasicInactivePositionState getInactivePositionState() {
    return m_inactiveState;
  }


  @Override
  public BasicInactivePositionState getEffectiveInactivePositionState() {
    // The effective state is the item's own, with no inherited parts.
    return getInactivePositionState();
  }


  public void updateInactivePositionState(String positionId, boolean inactive, Optional<Boolean> altState, boolean confirm)
      throws ArgumentException {
    // Notifications are sent only when update reports a change. The flags reach the parts and this
    // item, and notifyUpdateItem then invalidates the pricing calculations.
    if (m_inactiveState.update(positionId, inactive, altState, confirm)) {
      Flags<UpdateFlag> flags = new Flags<>(UpdateFlag.UpdatePrice, UpdateFlag.AltStateChange);
      _notifyUpdateParts(flags);
      notifyUpdateItem(flags);
    }
  }


  public void cleanupInactivePositionSet() {
    m_inactiveState.cleanup();
  }


  @Override
  public Digest getMD5Digest(IItemDigestCache digestCache, Flags<DigestFlag> flags) throws OperationNotSupportedException {
    // Set articles do not produce an MD5 digest.
    throw new OperationNotSupportedException(IArticleItem.class, "getMD5Digest");
  }


  @Override
  public boolean hasInconsistency(boolean includeInsecurityFlags) {
    // Set articles report no inconsistency of their own.
    return false;   // no inconsistencies
  }


  @Override
  public List<String> getInconsistencyReason(boolean includeLegacyReasons) {
    return Immutable.emptyList();   // no inconsistencies
  }


  @Override
  public List<TaxInfo> getArticleTaxInfo() throws OperationNotSupportedException {
    throw new OperationNotSupportedException(IArticleItem.class, "getArticleTaxInfo",
                                             "set-article items do not support tax information");
  }


  @Override
  public PackagingInfo getArticlePackagingInfo() throws OperationNotSupportedException {
    throw new OperationNotSupportedException(IArticleItem.class, "getArticlePackagingInfo",
                                             "set-article items do not support packaging information");
  }


  @Override
  public List<ArticleClassification> getArticleClassifications() throws OperationNotSupportedException {
    throw new OperationNotSupportedException(IArticleItem.class, "getArticleClassifications",
                                             "set-article items do not support article classifications");
  }


  /**
   * An empty name with exactly one calculation returns it directly, without validating a name.
   * Otherwise the basket's default procedure name is used. For example, with calculations
   * {"A","B"} and default "B", an empty ppName gives B. A named procedure is validated as an
   * identifier and must be present, or NameNotFoundException follows.
   */
  @Override
  public ISetArticleCalculation getCalculation(String ppName)
      throws InvalidUnicodeIdentifierException, NameNotFoundException {
    var calculations = m_calculations;
    String name;
    if (!ppName.isEmpty()) {
      name = IDCheck.validateUnicodeIdentifier("ppName", ppName);
    } else {
      if (m_calculations.size() == 1)
        return calculations.firstEntry().getValue().get();
      name = getBasket().getDefaultPriceCalculation();
      if (name.isEmpty())
        throw new NameNotFoundException("empty pricing procedure name and no default calculation");
    }

    var ref = calculations.get(name);
    if (ref == null)
      throw new NameNotFoundException("no calculation for pricing procedure: %s", name);
    return ref.get();
  }


  /**
   * Resolves each reference on every call; the zero and one cases avoid building a mapped list.
   */
  public List<ISetArticleCalculation> getCalculations() {
    return switch (m_calculations.size()) {
    case 0 -> Immutable.emptyList();
    case 1 -> Immutable.singletonList(m_calculations.firstEntry().getValue().get());
    default -> Immutable.map(m_calculations.values(), ref -> ref.get());
    };
  }


  /**
   * Rejects NaN and infinities; a null qty fails at the isFinite call. Parts and this item get
   * UpdatePrice both after a change and after a cancel, so prices and calculations are refreshed
   * in either case.
   */
  public void setQuantity(Decimal64 qty, boolean confirm) {
    checkDisposed();
    if (!qty.isFinite())
      throw new IllegalArgumentException("quantity: must be finite");

    if (confirm && !m_quantity.equals(qty)) {
      if (Funcs.eActionCanceled(getSession(), this, "basket::SetArticleItem::SetQuantity", null, m_quantity, qty)) {
        _notifyUpdateParts(UpdateFlag.UpdatePrice.flags());
        notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
        return;
      }
    }

    m_quantity = qty;
    _notifyUpdateParts(UpdateFlag.UpdatePrice.flags());
    notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
  }


  @Override
  public BItemId getMainArticleItemId() {
    // A set article is its own main article, so its item ID is returned.
    return getItemId();     // the main article of a set-article is the set article (itself)
  }

  /**
   * Set articles have no sub-articles; their parts are listed separately in m_partIds.
   */
  public List<BItemId> getSubArticleItemIds() {
    return Immutable.emptyList();
  }


  @Override
  public IBasketArticleItem getMainArticleItem() {
    return null;
  }

  public List<IBasketArticleItem> getSubArticleItems() {
    return Immutable.emptyList();
  }


  public boolean isMainArticleItem() {
    return true;
  }

  @Override
  public boolean isSubArticleItem() {
    return false;
  }


  public Digest getMergeDigest() {
    return Digest.NIL;
  }


  public PreConfigurationData getPreConfigurationData() {
    return null;
  }


  public boolean isInPreConfiguration() {
    return false;
  }


  public Set<BItemId> getSetArticlePartIds() {
    // A read-only view over the live set, so later part changes show through it.
    return Collections.unmodifiableSet(m_partIds);
  }


  /**
   * Walks the parts breadth-first, adding the sub-article IDs of each BasketArticleItem part. For
   * example, parts {A} where A has sub-article B give {A, B}. Any ID reached twice throws, which
   * catches both real cycles and duplicates.
   */
  @Override
  public Set<BItemId> getAllSetArticlePartIds() throws InconsistentStateException {
    checkDisposed();

    Basket basket = getBasket();
    var ids = new HashSet<BItemId>();           // contains all set-article part IDs, directly and indirectly
    var queue = new ArrayDeque<>(m_partIds);    // contains list of set-article part IDs still to be walked
    BItemId id;
    while ((id = queue.poll()) != null) {
      if (!ids.add(id))                         // duplicate item ID or cyclic composition?
        throw new InconsistentStateException("cycle in composite set article part");
      var partItem = basket._getItem(BasketItem.class, id);
      if (partItem instanceof BasketArticleItem aitem)
        queue.addAll(aitem.getSubArticleItemIds());
    }
    return ids;
  }


  @Override
  public boolean isSetArticleCollapsed(IBasketViewConfig config) {
    // A config with Collapse or BreakUp mode decides on its own: Collapse gives true and any other
    // non-Dynamic mode gives false. Only Dynamic or a null config uses the stored flag.
    if (config != null) {
      var mode = config.getSetArticleMode();
      if (mode != SetArticleMode.Dynamic)
        return mode == SetArticleMode.Collapse;
    }
    return m_collapsed;
  }


  public ICompositeCacheItem getComposedPartGeometries(Flags<GetObjectPathFlag> flags)
      throws ServiceNotSupportedException, PartCompositionException, DataRegistrationException, OFMLException,
             ArticleInstantiationException, InconsistentStateException {
    // The composed geometry is built and cached by the basket's object cache; dispose removes this
    // cache entry.
    return getBasket().getArticleObjCache().getComposedObject(this, flags);
  }


  @Override
  void dispose() {
    // Safe to call repeatedly, because a disposed item returns at once.
    if (isDisposed())
      return;

    Basket basket = getBasket();
    // Each cleanup step catches and logs its own failures so the remaining steps still run, and
    // the base class is disposed in the finally block even if something unexpected escapes.
    try {
      try {
        BItemId id = getItemId();
        ArticleObjCache cache = basket.getArticleObjCache();
        if (cache.isCached(id))
          cache.deleteObject(id);
      } catch (RuntimeException|AssertionError ex) {
        log().debug(ex);
      }

      if (!m_partIds.isEmpty()) {
        for (var pid: Immutable.copy(m_partIds)) { // iterate over a copy, because detaching a part modifies m_partIds
          try {
            BasketItem item = basket._getItem(BasketItem.class, pid);
            // Detaching a part is expected to remove its ID from m_partIds, which is why the loop
            // runs over a copy and the set is checked again afterwards.
            item.setSetArticleId(BItemId.NULL);
          } catch (InconsistentStateException|OperationNotSupportedException|RuntimeException ex) {
            log().debug(ex);
          }
        }
        // Any IDs the detach calls did not remove are logged and dropped, so the item never ends
        // with a stale part list.
        if (!m_partIds.isEmpty()) {
          log().debug("list of part IDs still not empty");
          m_partIds.clear();
        }
      }

      // Calculations are disposed one by one; a failure in one is logged and does not stop the
      // others.
      for (var ref: m_calculations.values()) {
        try {
          ref.dispose();
        } catch (RuntimeException|AssertionError ex) {
          log().debug(ex);
        }
      }
      m_calculations.clear();
    } finally {
      super.dispose();
    }
  }


  // ** partial implementation of BasketFolderItem abstract interface

  @Override
  List<? extends BasketItem> getDescendants(IBasketViewConfig config) throws InconsistentStateException {
    // BreakUp mode shows parts as normal folder content, so the folder's own rule applies.
    SetArticleMode mode = SetArticleMode.get(config);
    if (mode == SetArticleMode.BreakUp)
      return super.getDescendants(config);

    List<? extends BasketItem> children;
    DisplayMode dispMode = DisplayMode.get(config);
    switch (dispMode) {
    case Undefined:
    case Planning:
      // In planning or undefined display the plain children list is used.
      children = _getChildren();
      break;
    case Sorted:
      // In sorted display the direct children are the parts whose ancestor under this config is
      // this item; parts nested under another part are left out.
      var partChildren = new ArrayList<BasketItem>(m_partIds.size());
      BasketItem item;
      Basket basket = getBasket();
      for (var pid: m_partIds) {
        item = basket._getItem(BasketItem.class, pid);
        BasketItem ancestor = item.getAncestor(config);
        if (ancestor == this)                         // it's a direct child
          partChildren.add(item);
      }
      children = partChildren;
      break;
    default:
      // Any display mode other than Undefined, Planning and Sorted is rejected.
      throw new MatchException(null, null);
    }
    return children;
  }


  // ** implementation of BasketFolderItem interface

  Flags<UpdateFlag> initFromBasketFolder(BasketFolderItem source, Flags<UpdateFlag> updateFlags)
      throws InconsistentStateException {
    // A null flags argument marks the outermost call: only that call sends the accumulated update
    // and returns null, while nested calls return their flags to the caller.
    boolean topLevel = (updateFlags == null);
    updateFlags = (updateFlags != null) ? updateFlags : Flags.empty();

    try {
        updateFlags = initFromBasketItem(source, updateFlags);
        _setName(source.getName());
        _setLongText(source.getLongText());
        // The source writes its saved set-article data into this item, so the name and long text
        // set just above may be overwritten by it.
        updateFlags = source.restoreSavedSetArticleData(this, updateFlags);
    } finally {
      // Runs in finally, so a top-level call notifies once even when copying fails partway.
      if (topLevel) {
        notifyUpdateItem(updateFlags);
        updateFlags = null;
      }
    }

    return updateFlags;
  }


  boolean hasLongDescription() {
    // True when the long text map has any entry, whatever its language.
    return !_getLongText().isEmpty();
  }


  void setSetArticleCollapsed(boolean collapsed) {
    checkDisposed();
    // Only a real change notifies. The parts get PartVisibility so their display is refreshed;
    // this item itself is not notified.
    if (m_collapsed != collapsed) {
      m_collapsed = collapsed;
      _notifyUpdateParts(UpdateFlag.PartVisibility.flags());
    }
  }


  /**
   * Besides clearing the cache, the UpdatePrice notification also invalidates every pricing
   * calculation.
   */
  void invalidatePrice() {
    m_pricesValid = false;
    notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
  }


  void addSetArticleCalculation(IDocumentCalculation docCalculation) {
    // The callbacks read this item's state on each call instead of copying it, so the calculation
    // always sees the current parts, quantity and inactive state.
    var ref = docCalculation.newSetArticleCalculation(new ISetArticleCallbacks() {
      @Override
      public UUID getSetArticleIdentifier() {
        return SetArticleItem.this.getItemId().getId();
      }
      @Override
      public Collection<UUID> getArticlePartIdentifiers()
          throws InconsistentStateException {
        var basket = SetArticleItem.this.getBasket();
        // May throw InconsistentStateException on a cycle in the parts; the result keeps only
        // article items, dropping folders and other non-article parts.
        var partIds = SetArticleItem.this.getAllSetArticlePartIds();
        var artPartIds = new ArrayList<UUID>(partIds.size());
        for (var id: partIds) {
          var partItem = basket._getItem(id);
          if (partItem instanceof IArticleItem)
            artPartIds.add(id.getId());
        }
        return artPartIds;
      }

      @Override
      public Decimal64 getSetArticleQuantity() {
        return SetArticleItem.this.getQuantity();
      }

      @Override
      public boolean isInactiveSetArticle(String positionId) {
        return SetArticleItem.this.isInactivePosition(positionId);
      }
    });

    // The entry is keyed by the pricing procedure name that the new calculation reports.
    String name = ref.get().getPricingProcedure().getName();
    m_calculations.put(name, ref);
  }


  void removeSetArticleCalculation(String ppName) {
    // An unknown name is only logged. Otherwise the calculation is disposed and its pricing
    // procedure is removed from the inactive state, so no stale exclusions remain.
    DispRef<? extends ISetArticleCalculation> ref = m_calculations.remove(ppName);
    if (ref == null) {
      log().debug("set article calculation '%s' not found", ppName);
      return;
    }

    ref.dispose();
    m_inactiveState.removePricingProcedure(ppName);
  }


  void addSetArticleParts(Collection<BItemId> partIds) throws InconsistentStateException {
    // Adds without asking the session for confirmation.
    addSetArticleParts(partIds, false);
  }


  void addSetArticleParts(Collection<BItemId> partIds, boolean confirm) throws InconsistentStateException {
    checkDisposed();

    // Every item is checked before any of them is changed, so a rejected request leaves all parts
    // as they were. Unknown IDs already fail in getItems.
    final var superId = getItemId();
    var items = getItems(partIds);
    for (var iter = items.values().iterator(); iter.hasNext();) {
      BasketItem item = iter.next();
      // Sub-article items pass this check even when they cannot be parts themselves; they are
      // handled together with their main article below.
      if (!item.mayBePartOfSetArticle() && !(item instanceof BasketSubArticleItem)) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "partIds: item %s of type %s can't be part of a set article",
                                                         item.getItemId(), item.getItemType()));
      }
      if (item.isSetArticlePart()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "partIds: item %s is already part of a set article",
                                                         item.getItemId()));
      }
      // The item says it belongs to no set article, yet it is listed here, so the structure is
      // inconsistent rather than the argument wrong.
      if (m_partIds.contains(item.getItemId())) {
        throw new InconsistentStateException("item %s with no set-article ID is already listed as a part of set-article %s",
                                             item.getItemId(), superId);
      }
      // For example, adding {M, S} where S is a sub-article of M drops S from the work list and
      // calls setSetArticleId only on M. Adding S alone throws.
      if (item instanceof BasketSubArticleItem sitem) {
        var mainId = sitem.getMainArticleItemId();
        if (items.containsKey(mainId)) {
          // sub-article item is to be added together with its main article item, so we don't need to handle it individually
          iter.remove();
        } else {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "partIds: main article %s for sub-article %s not specified",
                                                           mainId, sitem.getItemId()));
        }
      }
    }

    // The cached prices are cleared in finally, so they are recomputed even if a part update fails
    // after some parts have already joined.
    try {
      for (var item: items.values())
        item.setSetArticleId(superId, confirm);
    } catch (OperationNotSupportedException ex) {
      // should never happen: mayBePartOfSetArticle() should return true iff. settable item is allowed
      throw new AssertionError(ex);
    } finally {
      m_pricesValid = false;
    }
  }


  void removeSetArticleParts(Collection<BItemId> partIds) throws InconsistentStateException {
    checkDisposed();

    // Same two phases as addSetArticleParts: everything is validated, then every part is detached.
    var superId = getItemId();
    var items = getItems(partIds);
    for (var iter = items.values().iterator(); iter.hasNext();) {
      BasketItem item = iter.next();
      // A part that belongs to no set article has a NULL set-article ID, which never equals this
      // item's ID.
      if (!item.getSetArticleId().equals(superId)) {      // also fails when there is no set-article
        throw new IllegalArgumentException(String.format(Locale.ROOT, "partIds: %s is not a part this set article",
                                                         item.getItemId()));
      }
      if (item instanceof BasketSubArticleItem sitem) {
        var mainId = sitem.getMainArticleItemId();
        if (items.containsKey(mainId)) {
          // sub-article item is to be removed together with its main article item, so we don't need to handle it individually
          iter.remove();
        } else {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "partIds: main article %s for sub-article %s not specified",
                                                           mainId, sitem.getItemId()));
        }
      } else if (!m_partIds.contains(item.getItemId())) {
        throw new InconsistentStateException("item %s references this set article, but is not listed as a part",
                                             item.getItemId());
      }
    }

    try {
      for (var item: items.values())
        item.setSetArticleId(BItemId.NULL);
    } catch (OperationNotSupportedException ex) {
      // should never happen: mayBePartOfSetArticle() should return true iff. settable item is allowed
      throw new AssertionError(ex);
    } finally {
      // Cleared even when detaching fails partway, so the next price read recomputes.
      m_pricesValid = false;
    }
  }


  void _addSetArticlePart(BItemId partId) throws InconsistentStateException {
    // Bookkeeping only, with no notification; a duplicate ID means the parts and this list
    // disagree.
    if (!m_partIds.add(partId))
      throw new InconsistentStateException("item %s already listed as part of set-article %s", partId, getItemId());
    m_pricesValid = false;
  }


  void _removeSetArticlePart(BItemId partId) throws InconsistentStateException {
    // A missing ID means the parts and this list disagree, so it throws
    // InconsistentStateException.
    if (!m_partIds.remove(partId))
      throw new InconsistentStateException("item %s not listed as part of set-article %s", partId, getItemId());
    m_pricesValid = false;
  }


  @Override
  void notifyUpdateItem(Flags<UpdateFlag> flags) {
    // invalidate the pricing calculations on price or alternative-state changes
    if (flags.test(UpdateFlag.AltStateChange, UpdateFlag.UpdatePrice)) {
      for (var ref: m_calculations.values())
        ref.get().invalidate();
    }
    // The generated image is invalidated on every update, whatever the flags, because any change
    // may affect how the set article looks.
    m_genImgValid = false;
    super.notifyUpdateItem(flags);
  }


  void _notifyUpdateParts(Flags<UpdateFlag> flags) {
    // Starts from the direct parts; nested sub-articles are added by the overload.
    _notifyUpdateParts(m_partIds, flags);
  }

  void _notifyUpdateParts(Collection<BItemId> partIds, Flags<UpdateFlag> flags) {
    Basket basket = getBasket();

    // collect all direct and indirect part IDs, then let the basket notify them together

    var ids = new HashSet<BItemId>();
    var queue = new ArrayDeque<>(partIds);
    BItemId id;
    // A repeated ID is logged before its sub-articles are queued again, so a cycle cannot loop
    // forever. If a lookup throws, its ID stays in the set and is still notified.
    while ((id = queue.poll()) != null) {
      try {
        if (!ids.add(id))
          throw new InconsistentStateException("duplicate set-article part ID, or cycle in composite article data");
        var item = basket._getItem(BasketItem.class, id);
        if (item instanceof BasketArticleItem aitem) {
          queue.addAll(aitem.getSubArticleItemIds());
        }
      } catch (InconsistentStateException ex) {
        log().debug(ex);
      }
    }
    // The basket is notified once with the full set rather than once per part.
    basket.notifyUpdateAllParts(ids, flags);
  }


  @Override
  void updateTotals(ObjectHolder<Money> basicPriceTotal, ObjectHolder<Money> retailPriceTotal)
      throws DatabaseException, DataProcessingException, InconsistentStateException {
    // The base class's contribution is added first; this item then adds its own sums unless it is
    // inactive for the default position "".
    super.updateTotals(basicPriceTotal, retailPriceTotal);
    if (isInactivePosition(""))
      return;     // inactive positions don't contribute to the totals

    // These getters may run updatePriceInformation and throw its exceptions.
    basicPriceTotal.value = basicPriceTotal.value.add(getPurchasePrice());
    retailPriceTotal.value = retailPriceTotal.value.add(getSalesPrice());
  }


  @Override
  void checkStructuralConsistency() throws InconsistentStateException {
    Basket basket = getBasket();
    // Every listed part must exist in the basket and must point back to this set article; then the
    // base class checks run.
    for (var id: m_partIds) {
      BasketItem part = basket._getItem(id);
      if (part == null)
        throw new InconsistentStateException("set-article part not found in basket item map");
      if (!part._getSetArticleId().equals(getItemId()))
        throw new InconsistentStateException("set-article part references different set-article");
    }
    super.checkStructuralConsistency();
  }


  // ** implementation of BasketItemBase interface

  @Override
  void readElement(BasketXMLReader in, String tag) throws XMLStreamException, XMLSchemaException {
    // Each ".2" tag variant passes version 2, which makes the id attribute optional in
    // readManufacturer and readSeries.
    switch (tag) {
    case "setArticlePart" -> in.readSetArticlePart(this);
    case "manufacturer" -> readManufacturer(in, 1);
    case "manufacturer.2" -> readManufacturer(in, 2);
    case "series" -> readSeries(in, 1);
    case "series.2" -> readSeries(in, 2);
    case "artNr" -> readArtNr(in);
    case "description" -> readDescription(in);
    case "quantity" -> readQuantity(in);
    case "exclOffers" -> m_inactiveState.readExclOffers(in);
    case "exclCalculations" -> m_inactiveState.readExclCalculations(in);
    case "featureText", "featureText.iml" -> readFeatureText(in);
    default -> super.readElement(in, tag);
    }
  }


  @Override
  void doneReadingItem(BasketXMLReader in) throws XMLSchemaException {
    // The base class finishes first; then both text maps are normalized by TranslatedText.
    super.doneReadingItem(in);

    // fix legacy single-entry maps
    TranslatedText.fixLegacySingleEntryMap(_getLongText(), this::_setLongText);
    TranslatedText.fixLegacySingleEntryMap(m_featureDescr, this::_setFeatureDescription);
  }


  @Override
  protected void initializeHook() {
    super.initializeHook();
    // One set-article calculation is created for each price calculation the basket currently has.
    for (var desc: getBasket().getPriceCalculations())
      addSetArticleCalculation(desc);
  }


  // ** implementation of BasketSerializable interface

  @Override
  protected String getElementTag() {
    // Element name under which this item is saved.
    return "setArticle";
  }


  @Override
  protected void saveFolderData(BasketSaveContext out) {
    // no folder data to save
  }


  @Override
  protected void saveAttributes(BasketSaveContext out) throws IOException {
    super.saveAttributes(out);
    out.attribute("itemType", getItemType().toOBXString());
    // Written as 1 or 0; the reading constructor parses it back with false as the default.
    out.attribute("collapsed", m_collapsed ? 1 : 0);
  }


  @Override
  protected void saveSetArticleData(BasketSaveContext out) throws IOException {
    var manuId = m_manuId;
    // readManufacturer raises an error when a series has already been read, so this order is
    // required for the file to load again.
    out.saveManufacturer(manuId, m_manuName);   // must be written before series!
    out.saveSeries(manuId, m_seriesId, m_seriesName);
    // The parts come right after the names, then article numbers, descriptions, quantity and
    // inactive state.
    savePartIds(out);
    saveArtNr(out);
    saveDescr(out);
    saveQuantity(out);
    m_inactiveState.save(out);
  }


  // ** internal operations

  private PMLTextMap getDescriptionMap(DescrType descrType) {
    // Default uses the long text unless its undetermined-language entry is missing or empty, then
    // the name. For example, long text with only a "de" entry gives the name.
    return switch (descrType) {
      case Default -> {
        var map = _getLongText();
        if (isNullOrEmpty(map.get(LanguageTag.UNDETERMINED)))
          map = _getName();
        yield map;
      }
      case Short -> _getName();
      case Long -> _getLongText();
      case Features -> m_featureDescr;
      default -> throw new IllegalArgumentException("type: invalid description type: " + descrType);
    };
  }


  private Consumer<PMLTextMap> getDescriptionMapSetter(DescrType descrType) {
    // Default has no setter because it only selects between Short and Long.
    return switch (descrType) {
      case Short -> this::_setName;
      case Long -> this::_setLongText;
      case Features -> this::_setFeatureDescription;
      default -> throw new IllegalArgumentException("invalid description type");
    };
  }


  private void _setFeatureDescription(PMLTextMap descr) {
    m_featureDescr = descr;
  }


  /**
   * Looks up every ID before anything changes, so a missing item fails early. Duplicate IDs in the
   * input collapse into one entry.
   */
  private Map<BItemId, BasketItem> getItems(Collection<BItemId> partIds) throws InconsistentStateException {
    Basket basket = getBasket();
    var items = new HashMap<BItemId, BasketItem>(partIds.size());
    for (var id: partIds)
      items.put(id, basket._getItem(BasketItem.class, id));
    return items;
  }


  private void updatePriceInformation() throws InconsistentStateException, DatabaseException, DataProcessingException {
    // Returns at once while the cache is valid.
    if (m_pricesValid)
      return;

    var basket = getBasket();
    var idSet = new HashSet<BItemId>(); // used to detect cycles
    // The sums start from Money.NULL and are built up by the recursive overload.
    m_pdPurchasePrice = m_purchasePrice = m_pdSalesPrice = m_salesPrice = Money.NULL;

    // If any part makes the sum undefined, all four prices become INVALID together.
    if (!updatePriceInformation(basket, m_partIds, idSet)) {
      m_pdPurchasePrice = m_purchasePrice = m_pdSalesPrice = m_salesPrice = Money.INVALID;
    }
    // Reached only if no exception was thrown; after an exception the flag stays false and the
    // next read starts over.
    m_pricesValid = true;
  }

  private boolean updatePriceInformation(Basket basket, Collection<BItemId> partIds, HashSet<BItemId> idSet)
      throws InconsistentStateException, DatabaseException, DataProcessingException {
    // Each ID is looked up first, then checked against idSet, so a cycle or a part reached twice
    // throws.
    for (var id: partIds) {
      var article = basket._getItem(BasketItem.class, id);
      if (!idSet.add(id))
        throw new InconsistentStateException("cycle in composite set article part");
      // Items that are not articles, such as folders, add nothing; pseudo-articles are skipped as
      // well.
      if (article instanceof IArticleItem aitem) {
        if (aitem.isPseudoArticle())
          continue;
        var state = aitem.getInactivePositionState();
        if (state.isAlwaysActive()) {
          // Each price is multiplied by the part's own quantity before it is added; for example, a
          // part with quantity 2 and sales price 10 adds 20.
          var qty = aitem.getQuantity();
          m_pdPurchasePrice = m_pdPurchasePrice.add(aitem.getPDPurchasePrice().multiply(qty));
          m_purchasePrice = m_purchasePrice.add(aitem.getPurchasePrice().multiply(qty));
          m_pdSalesPrice = m_pdSalesPrice.add(aitem.getPDSalesPrice().multiply(qty));
          m_salesPrice = m_salesPrice.add(aitem.getSalesPrice().multiply(qty));
          // Sub-articles are added by recursion with the same idSet. An undefined result deep down
          // stops the whole sum.
          if (article instanceof BasketArticleItem baitem) {
            if (!updatePriceInformation(basket, baitem.getSubArticleItemIds(), idSet))
              return false;
          }
        } else if (!state.isAlwaysInactive()) {
          // the part is active for some pricing procedures only, so a single set-article price can't be computed
          return false;
        }
      }
    }
    return true;
  }


  private void savePartIds(BasketSaveContext out) throws IOException {
    for (var id: m_partIds) {
      // Only parts written by this save context are referenced, so the file never points to an
      // item it does not contain.
      if (!out.isItemSaved(id))
        continue;
      out.startElement("setArticlePart", ElementFormat.SingleLine);
      out.attribute("id", id.toString());
      out.endElement();
    }
  }


  private void saveArtNr(BasketSaveContext out) throws IOException {
    // Default and OFMLVarCode are not in the table, so only stored numbers are written, and empty
    // ones are skipped.
    for (var t: s_artSpecTypes) {
      String artNr = getArticleSpec(t.getFirst());
      if (artNr.isEmpty())
        continue;
      out.startElement("artNr", ElementFormat.SingleLine);
      out.attribute("type", t.getSecond());
      out.characters(artNr);
      out.endElement();
    }
  }


  private void saveDescr(BasketSaveContext out) throws IOException {
    var longDescr = _getLongText();
    // The long element is marked default when the long text has any entry; otherwise the short
    // element is.
    var defaultMap = longDescr.isEmpty() ? 0 : 1;   // 0 == short (name), 1 == long text

    // Both the short and the long element are always written, even when empty, followed by the
    // feature text.
    for (var v = 0; v < 2; ++v) {
      out.startElement("description", ElementFormat.MultiLine);
      out.attribute("type", (v == 0) ? "short" : "long");
      out.attribute("default", (v == defaultMap) ? 1 : 0);
      TranslatedText.writeText(out, (v == 0) ? _getName() : longDescr, true);
      out.endElement();
    }
    TranslatedText.writeFeatureText(out, m_featureDescr);
  }


  private void saveQuantity(BasketSaveContext out) throws IOException {
    var qty = getQuantity();
    // A quantity of one is left out; readers keep Decimal64.ONE when the element is absent.
    if (!qty.equals(Decimal64.ONE)) {
      out.startElement("quantity", ElementFormat.SingleLine);
      out.attribute("count", qty.toPlainString());
      out.endElement();
    }
  }


  private void readManufacturer(BasketXMLReader in, int version) throws XMLStreamException, XMLSchemaException {
    final XMLStreamReader xml = in.getStreamReader();
    // The manufacturer must come before any series, because a series ID depends on the
    // manufacturer ID.
    if (!m_seriesId.isEmpty() || !m_seriesName.isEmpty())
      XML.error(xml, "<manufacturer> must not follow <series>");

    // Version 1 requires the id attribute; version 2 makes it optional with "" as the default.
    var manuId = (version == 1) ? XML.getAttribute(xml, "id") : XML.getAttribute(xml, "id", "");
    if (!manuId.isEmpty() && !IDCheck.isValidManufacturerId(manuId))
      XML.invalidAttributeValue(xml, "id", manuId);

    // Without an ID the names belong to this item and go into a new map. With an ID they are
    // registered in the basket's shared table for that ID, and empty names are rejected.
    TranslationMap tmap = manuId.isEmpty() ? new TranslationMap() : null;
    String tag;
    while ((tag = XML.readNextStartElementTag(xml)) != null) {
      switch (tag) {
      case "name", "name.2" -> {
        if (tmap != null) {
          tmap.readElement(xml);
        } else {
          var name = readName(in);
          var text = name.getSecond();
          if (text.isEmpty())
            XML.error(xml, "empty manufacturer name");
          getBasket().addManufacturerName(manuId, name.getFirst(), text);
        }
      }
      default -> XML.skipElement(xml);
      }
    }
    m_manuId = manuId;
    // With an ID the own names stay empty, so getManufacturerName uses the basket lookup.
    m_manuName = (tmap != null) ? tmap.asImmutableMap() : TranslationMap.EMPTY;     // may be empty
  }


  private void readSeries(BasketXMLReader in, int version) throws XMLStreamException, XMLSchemaException {
    final XMLStreamReader xml = in.getStreamReader();

    // Same version rule as readManufacturer. A series ID is only valid after a manufacturer ID has
    // been read.
    var seriesId = (version == 1) ? XML.getAttribute(xml, "id") : XML.getAttribute(xml, "id", "");
    if (!seriesId.isEmpty()) {
      if (!IDCheck.isValidSeriesId(seriesId))
        XML.invalidAttributeValue(xml, "id", seriesId);
      if (m_manuId.isEmpty())
        XML.error(xml, "series ID without manufacturer ID");
    }

    // Without an ID the names go into an own map; with one they are registered in the basket under
    // both IDs.
    TranslationMap tmap = seriesId.isEmpty() ? new TranslationMap() : null;
    String tag;
    while ((tag = XML.readNextStartElementTag(xml)) != null) {
      switch (tag) {
      case "name", "name.2" -> {
        if (tmap != null) {
          tmap.readElement(xml);
        } else {
          var name = readName(in);
          var text = name.getSecond();
          if (text.isEmpty())
            XML.error(xml, "empty series name");
          getBasket().addSeriesName(m_manuId, seriesId, name.getFirst(), text);
        }
      }
      default -> XML.skipElement(xml);
      }
    }
    m_seriesId = seriesId;
    m_seriesName = (tmap != null) ? tmap.asImmutableMap() : TranslationMap.EMPTY;   // may be empty
  }


  private void readArtNr(BasketXMLReader in) throws XMLStreamException, XMLSchemaException {
    final XMLStreamReader xml = in.getStreamReader();
    String attr = XML.getAttribute(xml, "type");
    ArtSpecType t;
    // Uses the same type strings as s_artSpecTypes. An unknown type is reported, and the method
    // returns without reading the text.
    switch (attr) {
      case "base" -> t = ArtSpecType.Base;
      case "final" -> t = ArtSpecType.Final;
      case "varcode" -> t = ArtSpecType.VarCode;
      default -> {
        XML.invalidAttributeValue(xml, "type", attr);
        return;
      }
    }

    var text = XML.readElementText(xml);
    switch (t) {
      case Base -> m_baseArtNr = text;
      case Final -> m_finalArtNr = text;
      case VarCode -> m_varCode = text;
    }
  }


  private void readDescription(BasketXMLReader in) throws XMLStreamException, XMLSchemaException {
    final XMLStreamReader xml = in.getStreamReader();
    String attr = XML.getAttribute(xml, "type");
    DescrType descrType;
    // Only short and long descriptions occur in the file; feature text has its own element.
    switch (attr) {
      case "short" -> descrType = DescrType.Short;
      case "long" -> descrType = DescrType.Long;
      default -> {
        XML.invalidAttributeValue(xml, "type", attr);
        return;
      }
    }

    String tag;
    // The name is reset before reading, so the text elements are read into an empty map rather
    // than into a name set earlier; the long text is not reset.
    if (descrType == DescrType.Short)
      _setName(PMLTextMap.EMPTY);
    while ((tag = XML.readNextStartElementTag(xml)) != null) {
      switch (tag) {
      case "text", "text.iml" -> TranslatedText.read(in, getDescriptionMap(descrType), getDescriptionMapSetter(descrType));
      default -> XML.skipElement(xml);
      }
    }
  }


  private void readQuantity(BasketXMLReader in) throws XMLStreamException, XMLSchemaException {
    final XMLStreamReader xml = in.getStreamReader();
    // The count attribute is required; this method does not check that it is finite.
    m_quantity = XML.getDecimal64Attribute(xml, "count");
    XML.skipElement(xml);           // skip any content that may be present
  }


  private void readFeatureText(BasketXMLReader in) throws XMLStreamException, XMLSchemaException {
    TranslatedText.read(in, m_featureDescr, this::_setFeatureDescription);
  }


  private Pair<LanguageTag, String> readName(BasketXMLReader in) throws XMLStreamException, XMLSchemaException {
    var xml = in.getStreamReader();
    // A name without a lang attribute is stored under the undetermined language.
    LanguageTag language = XML.getAttribute(xml, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
    var text = XML.readElementText(xml);
    return new Pair<>(language, text);
  }


  /**
   * Treats a missing entry from a map lookup the same as an empty text.
   */
  private static boolean isNullOrEmpty(PMLText text) {
    return text == null || text.isEmpty();
  }


  /**
   * Pairs each savable article number type with its XML type value; saveArtNr writes them in this
   * order.
   */
  private static final List<Pair<ArtSpecType, String>> s_artSpecTypes = Immutable.asList(
                                                                                         new Pair<>(ArtSpecType.Base, "base"),
                                                                                         new Pair<>(ArtSpecType.Final, "final"),
                                                                                         new Pair<>(ArtSpecType.VarCode, "varcode"));
}


// end of file
