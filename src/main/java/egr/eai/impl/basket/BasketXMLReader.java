/*
 * Reads basket items from an XML stream into a Basket, records each item's structural references
 * by item ID, and then checks and links them. A subclass sets the stream with setStreamReader and
 * parses the root element in readRootElement, calling readBasketItem for item elements;
 * readBasketItem dispatches nested item elements to the private readers, which create items and
 * recurse back into it. While an item is read, readMainItem, readMetaItem, readSubArticle and
 * readSetArticlePart store referenced IDs in that item's ItemData record. read() then runs
 * validate, which cross-checks all recorded IDs and resolves them to items, before
 * setStructuralItemData hands the resolved links to the items; that second step relies on links
 * the first has set. Per-feature-ID caches of names, values and texts are kept for lookups during
 * reading.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.VersionInfo;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.util.Funcs;
import egr.eai.util.TrStrSet;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.DOMBuilder;
import egr.eai.util.xml.XML;
import egr.generic.Immutable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract common base for readers of basket XML data, implementing the basket item reading code that is shared.
 */
abstract class BasketXMLReader implements AutoCloseable {

  private final Basket m_basket;

  /**
   * Null until setStreamReader is called, and null again after close; the same stream is shared by
   * every read method.
   */
  private XMLStreamReader m_reader;

  /**
   * One record per item passed to readBasketItem, keyed by the item's ID; the validation passes
   * resolve every recorded reference through this map.
   */
  private final HashMap<BItemId, ItemData> m_itemData = new HashMap<>();

  /**
   * Incremented once per BasketSubArticleItem registered in readBasketItem, so it is a subset of
   * getNumberOfItems().
   */
  private int m_numBskSubArtItems;

  /**
   * Keyed by user feature ID; the setters never store ID -1, so a lookup for -1 returns null.
   */
  private final HashMap<Integer, TrStrSet> m_featureValues = new HashMap<>(128);

  private final HashMap<Integer, TrStrSet> m_featureNames = new HashMap<>(128);

  private final HashMap<Integer, OFMLArticleData.FeatureTexts> m_featureTexts = new HashMap<>(128);

  /**
   * Taken from the 'changed' attribute in readState, false when that attribute is absent.
   */
  private boolean m_changed;

  /**
   * True only when readState finds a 'sessionId' attribute equal to the current session's ID; it
   * controls restoring update states and preserving the price date.
   */
  private boolean m_originatesFromSameSession;

  /**
   * Stays EMPTY until readVersionInfo runs; readBasketItem compares its basket XML version against
   * 1.7.
   */
  private VersionInfo m_versionInfo = VersionInfo.EMPTY;

  /**
   * Set together with m_versionInfo by readVersionInfo, but readOBKVersionInfo replaces only this
   * one.
   */
  private VersionInfo m_obkVersionInfo = VersionInfo.EMPTY;

  /**
   * Set to true by readVersionInfo for one vendor key with one of four application keys, and never
   * reset to false.
   */
  private boolean m_applyPriceProfile;

  private final boolean m_taxConfigEnabled;

  private final boolean m_preservePriceDateEnabled;

  /**
   * Lazily cached feature flag; null means the session has not been asked yet.
   */
  private Boolean m_readPriceDataEnabled;

  private Boolean m_readPriceCalculationEnabled;


  protected BasketXMLReader(Basket basket) {
    ISession session = basket.getSession();
    m_basket = basket;
    m_taxConfigEnabled = Funcs.isFeatureEnabled(session, "egr.eai.basket.TaxConfig");
    // Only a Boolean TRUE property enables this; a missing property or any other value leaves it
    // false.
    m_preservePriceDateEnabled = Boolean.TRUE.equals(session.getSessionProperty("egr.eai.basket.preserve_price_date"));
  }


  /**
   * Can be called more than once: the field is cleared in finally, so a later call does nothing
   * and a failed close is logged rather than thrown.
   */
  @Override
  public void close() {
    XMLStreamReader reader = m_reader;
    if (reader != null) {
      try {
        reader.close();
      }
      catch (XMLStreamException e) {
        log().warnp(e, "failed to close OBX reader");
      }
      finally {
        m_reader = null;
      }
    }
  }


  /**
   * The order is required: validate resolves the references that setStructuralItemData asserts on,
   * and the multiple-positions check walks the basket tree that reading has filled.
   */
  void read()
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    readRootElement();
    validate();
    setStructuralItemData();
    if (basketContainsMultiplePositions())
      Funcs.checkFeatureEnabled(getSession(), "egr.eai.basket.MultiplePositions");
  }


  /**
   * The assertion allows only one stream per open reader; close clears it again.
   */
  protected final void setStreamReader(XMLStreamReader reader) {
    assert m_reader == null;
    m_reader = reader;
  }


  protected abstract void readRootElement()
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException;


  /**
   * Default false; the value is passed on to SetArticleItem.addSetArticleParts.
   */
  boolean isBSKReader() {
    return false;
  }


  boolean isOBXReader() {
    return false;
  }


  /**
   * Maps the given item ID read from the XML data to the ID used in the basket.
   * By default the given ID is returned unchanged.
   */
  BItemId mapItemId(BItemId itemId) {
    return itemId;
  }


  /**
   * Called once for every item element met, including the planning elements that are skipped, and
   * before the feature check in readSetArticle.
   */
  abstract void itemProgress();


  abstract void calcUpdateProgress();


  abstract void viewUpdateProgress();


  /**
   * Returns the number of basket items read.
   */
  final int getNumberOfItems() {
    // Counts every registered item, sub-article items and nested items included.
    return m_itemData.size();
  }


  /**
   * Returns the number of basket sub-article items read.
   */
  final int getNumberOfBasketSubArticleItems() {
    return m_numBskSubArtItems;
  }


  final XMLStreamReader getStreamReader() {
    return m_reader;
  }


  protected final ISession getSession() {
    return m_basket.getSession();
  }


  protected final ILogger log() {
    return m_basket.log();
  }


  protected final Basket getBasket() {
    return m_basket;
  }


  /**
   * The reader must be on the state element's start tag; its attributes are read first and the
   * element is then skipped. If 'sessionId' is absent, the same-session flag keeps its previous
   * value.
   */
  protected final void readState()
      throws XMLStreamException, XMLSchemaException {

    XMLStreamReader reader = m_reader;
    boolean changed = XML.getBooleanAttribute(reader, "changed", false);
    m_changed = changed;
    UUID sessionId = XML.getAttribute(reader, "sessionId", XML.uuidParser(), null);
    if (sessionId != null)
      m_originatesFromSameSession = sessionId.equals(getSession().getSessionId());
    XML.skipElement(m_reader);
  }


  /**
   * Per-item record of the IDs read from XML (NULL until seen) and of the items they resolve to,
   * which stay null until the validation passes fill them.
   */
  private static final class ItemData {

    final BasketItem item;

    /**
     * ID from <mainItem>; a second <mainItem> for the same item is rejected.
     */
    BItemId mainArtId = BItemId.NULL;

    BItemId metaItemId = BItemId.NULL;

    /**
     * IDs from <subArticle> elements in document order, without duplicates.
     */
    final ArrayList<BItemId> subArtItemIds = new ArrayList<>(0);

    /**
     * ID from the item's 'setArticleId' attribute, after mapItemId.
     */
    BItemId setArtId = BItemId.NULL;

    final ArrayList<BItemId> setArtPartIds = new ArrayList<>(0);

    /**
     * Filled by validateBasketSubArticleItemData once the main article is confirmed.
     */
    BasketMainArticleItem mainArtItem;

    /**
     * Filled by validateBasketArticleItemData when the meta item lists this sub-article.
     */
    BasketArticleItem metaItem;

    /**
     * Filled by validateSetArticleItemData when the set-article lists this part.
     */
    SetArticleItem setArtItem;


    ItemData(BasketItem item) {
      assert item != null;
      this.item = item;
    }
  }


  final VersionInfo getVersionInfo() {
    return m_versionInfo;
  }


  final VersionInfo getOBKVersionInfo() {
    return m_obkVersionInfo;
  }


  /**
   * Both version infos are set to what was read; the price-profile flag only turns on and never
   * back off, e.g. a second version element from another application leaves it true.
   */
  protected final void readVersionInfo()
      throws XMLStreamException, XMLSchemaException {
    VersionInfo info = VersionInfo.read(m_reader);
    if (info.getVendorKey().equals("EasternGraphics")) {
      switch (info.getApplicationKey()) {
      case "PPL":
      case "pCon.planner":
      case "PCF":
      case "pCon.configurator":
        m_applyPriceProfile = true;
        break;
      default:
        break;
      }
    }
    m_obkVersionInfo = info;
    m_versionInfo = info;
  }


  /**
   * Reflects only what readVersionInfo has seen up to this call.
   */
  final boolean checkApplyPriceProfile() {
    return m_applyPriceProfile;
  }


  /**
   * Indicates whether the tax configuration feature is enabled.
   */
  final boolean isTaxConfigEnabled() {
    return m_taxConfigEnabled;
  }


  final boolean isPreservePriceDateEnabled() {
    // True if either the session property asks for it or the state came from this same session.
    return m_preservePriceDateEnabled || m_originatesFromSameSession;
  }

  boolean isReadingOfComposableGeometriesEnabled() {
    return true;
  }


  /**
   * The reader must be on the version element's start tag.
   */
  protected final void readOBKVersionInfo()
      throws XMLStreamException, XMLSchemaException {
    // A version element without attributes is treated as empty version info.
    if(m_reader.getAttributeCount() != 0) {
      m_obkVersionInfo = VersionInfo.read(m_reader);
    }
    else {
      m_obkVersionInfo = VersionInfo.EMPTY;
      // With no attributes nothing is parsed, so the element is skipped so the reader moves past
      // it.
      XML.skipElement(m_reader);
    }
  }


  /**
   * A later call with the same ID replaces the earlier set; ID -1 is ignored.
   */
  final void setFeatureNames(
      int userFeatID,
      TrStrSet trstrset) {

    assert trstrset != null;

    if (userFeatID != -1)
      m_featureNames.put(userFeatID, trstrset);
  }


  /**
   * Returns null for unknown IDs and for -1.
   */
  final TrStrSet getFeatureNames(
      int userFeatID) {
    return m_featureNames.get(userFeatID);
  }


  final void setFeatureValues(
      int userFeatID,
      TrStrSet trstrset) {

    assert trstrset != null;

    if (userFeatID != -1)
      m_featureValues.put(userFeatID, trstrset);
  }


  final TrStrSet getFeatureValues(
      int userFeatID) {
    return m_featureValues.get(userFeatID);
  }


  final void setFeatureTexts(
      int userFeatID,
      OFMLArticleData.FeatureTexts featTexts) {

    assert featTexts != null;

    if (userFeatID != -1)
      m_featureTexts.put(userFeatID, featTexts);
  }


  final OFMLArticleData.FeatureTexts getFeatureTexts(
      int userFeatID) {
    return m_featureTexts.get(userFeatID);
  }


  /**
   * Asks the session once and reuses the answer for the rest of this reader's life.
   */
  final boolean isReadingOfPriceDataEnabled() {
    Boolean value = m_readPriceDataEnabled;
    if (value == null) {
      value = Funcs.isFeatureEnabled(m_basket.getSession(), "egr.eai.basket.obx.ReadPriceData");
      m_readPriceDataEnabled = value;
    }
    return value;
  }


  final boolean isReadingOfPriceCalculationEnabled() {
    Boolean value = m_readPriceCalculationEnabled;
    if (value == null) {
      value = Funcs.isFeatureEnabled(m_basket.getSession(), "egr.eai.basket.PriceCalculation");
      m_readPriceCalculationEnabled = value;
    }
    return value;
  }


  final boolean isChanged() {
    return m_changed;
  }


  /**
   * Update states read from XML are used only when the basket came from this same session.
   */
  final boolean checkRestoreUpdateState() {
    return m_originatesFromSameSession;
  }


  /**
   * Registers the item before reading its children, so a parent's record exists before any nested
   * item's, and the read methods that getItemData serves can find it. The reader must be on the
   * item's start tag. Nested item elements go to the private readers, every other child element is
   * handed to item.readElement, and doneReadingItem is called after the item's last child.
   */
  protected void readBasketItem(BasketItem item)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    // A repeated item ID ends reading with AssertionError instead of overwriting the first item's
    // record.
    if (m_itemData.put(item.getItemId(), new ItemData(item)) != null)
      throw new AssertionError();

    if (item instanceof BasketSubArticleItem)
      m_numBskSubArtItems++;

    XMLStreamReader yyin = m_reader;
    assert yyin.isStartElement();
    // Absent attribute yields NULL, which mapItemId may map and which then skips the set-article
    // check.
    BItemId setArtId = XML.getAttribute(yyin, "setArticleId", BItemId.parser(), BItemId.NULL);
    setArtId = mapItemId(setArtId);
    if (!setArtId.isNull()) {
      if (!item.mayBePartOfSetArticle())
        throw XML.newSchemaException(yyin, "attribute 'setArticleId' not allowed here");
      m_itemData.get(item.getItemId()).setArtId = setArtId;
    }

    if (item instanceof OFMLArticleItem) {
      // Files older than basket XML version 1.7, e.g. 1.6, get an empty tax info list on OFML
      // articles.
      if (m_versionInfo.getBasketXmlVersion().compare(1, 7) < 0) {
        OFMLArticleItem ofmlArtItem = (OFMLArticleItem) item;
        ofmlArtItem.getData().setTaxInfo(Immutable.emptyList());
      }
    }

    // All item elements nested in this item share this one insert position.
    InsertPosition pos = new InsertPosition(item, null);
    String tkn;
    // Loops until readNextStartElementTag returns null.
    while ((tkn = XML.readNextStartElementTag(yyin)) != null)
    switch (tkn) {
    case "plArticle":
      readPlArticle(pos);
      break;

    case "bskArticle":
      readBskArticle(pos);
      break;

    case "usrArticle":
      readUsrArticle(pos);
      break;

    case "plFolder":
      readPlFolder(pos);
      break;

    case "bskFolder":
      readBskFolder(pos);
      break;

    case "setArticle":
      readSetArticle(pos);
      break;

    case "addText":
      readAddText(pos);
      break;

    default:
      item.readElement(this, tkn);
      break;
    }

    item.doneReadingItem(this);
  }


  /**
   * Unlike readBasketItem, only basket-level item elements are read; planning elements and any
   * unknown element are skipped rather than handed to an item.
   */
  protected final void readPastedItems(InsertPosition pos)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    String tkn;
    XMLStreamReader yyin = m_reader;
    while ((tkn = XML.readNextStartElementTag(yyin)) != null)
    switch (tkn) {
    case "bskArticle":
      readBskArticle(pos);
      break;

    case "usrArticle":
      readUsrArticle(pos);
      break;

    case "bskFolder":
      readBskFolder(pos);
      break;

    case "setArticle":
      readSetArticle(pos);
      break;

    case "addText":
      readAddText(pos);
      break;

    default:
      XML.skipElement(yyin);
      break;
    }
  }


  /**
   * The attribute values are not used; the element is skipped with all its content.
   */
  private void readPlArticle(InsertPosition pos)
      throws XMLStreamException, XMLSchemaException {

    XMLStreamReader yyin = m_reader;
    XML.getAttribute(yyin, "planId");
    ItemType itemType = XML.getAttribute(yyin, "itemType", ItemType.parser());

    // planning articles are not read, the element is skipped
    itemProgress();
    XML.skipElement(yyin);
  }


  /**
   * Only article, partial planning and aggregate types are accepted; 'subItem' chooses a
   * sub-article over a main article.
   */
  private void readBskArticle(InsertPosition pos)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    XMLStreamReader yyin = m_reader;
    ItemType itemType = XML.getAttribute(yyin, "itemType", ItemType.parser());
    boolean subItem = XML.getBooleanAttribute(yyin, "subItem", false);

    itemProgress();

    BasketArticleItem bskArtItem;
    switch (itemType) {
    case BasketArticle:
    case BasketPartialPlanning:
    case BasketAggregate:
      if (subItem)
        bskArtItem = BasketSubArticleItem.newInstance(this, pos, itemType);
      else {
        // Unknown stays unless the basket came from this session; then 'updateState2' is preferred
        // and 'updateState' is the fallback, both defaulting to Unknown.
        OFMLUpdateState updateState = OFMLUpdateState.Unknown;
        if (checkRestoreUpdateState()) {
          AttributeParser<OFMLUpdateState> parser = OFMLUpdateState.parser();
          updateState = XML.getAttribute(yyin, "updateState2", parser, null);
          if (updateState == null)
            updateState = XML.getAttribute(yyin, "updateState", parser, OFMLUpdateState.Unknown);
        }
        bskArtItem = BasketMainArticleItem.newInstance(this, pos, itemType,
            XML.getAttribute(yyin, "ofml_runtime", OFMLRuntime.parser(), OFMLRuntime.GF),
            updateState);
      }
      break;
    default:
      // Any other item type, e.g. one for user articles, is a schema error.
      throw XML.newSchemaException(yyin, "invalid basket article item type: %s", itemType);
    }

    readBasketItem(bskArtItem);
  }


  private void readUsrArticle(InsertPosition pos)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    itemProgress();
    UserArticleItem usrArtItem = UserArticleItem.newInstance(this, pos);
    readBasketItem(usrArtItem);
  }


  private void readPlFolder(InsertPosition pos)
      throws XMLStreamException, XMLSchemaException {

    XMLStreamReader yyin = m_reader;
    XML.getAttribute(yyin, "planId");

    // planning folders are not read, the element is skipped
    itemProgress();
    XML.skipElement(yyin);
  }


  /**
   * A missing 'itemType' means a plain folder; the SetArticle type creates a set-article item
   * instead, after the feature check.
   */
  private void readBskFolder(InsertPosition pos)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    XMLStreamReader yyin = m_reader;
    ItemType itemType = XML.getAttribute(yyin, "itemType", ItemType.parser(), ItemType.BasketFolder);

    itemProgress();

    BasketFolderItem bskFolderItem;
    switch (itemType) {
    case BasketFolder:
      bskFolderItem = BasketFolderItem.newInstance(this, pos);
      break;
    case SetArticle:
      Funcs.checkFeatureEnabled(getSession(), "egr.eai.basket.SetArticles");
      bskFolderItem = SetArticleItem.newInstance(this, pos);
      break;
    default:
      throw XML.newSchemaException(yyin, "invalid 'itemType' attribute value for <bskFolder> element");
    }

    readBasketItem(bskFolderItem);
  }


  /**
   * itemProgress runs before the feature check, so progress is counted even when the check throws.
   */
  private void readSetArticle(InsertPosition pos)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    itemProgress();
    Funcs.checkFeatureEnabled(getSession(), "egr.eai.basket.SetArticles");
    SetArticleItem setArtItem = SetArticleItem.newInstance(this, pos);
    readBasketItem(setArtItem);
  }


  private void readAddText(InsertPosition pos)
      throws FeatureNotEnabledException, XMLStreamException, XMLSchemaException, InconsistentStateException {

    itemProgress();

    AddTextItem addTxtItem = AddTextItem.newInstance(this, pos);
    readBasketItem(addTxtItem);
  }


  /**
   * Subclasses may override this to add checks and are expected to keep calling this version.
   */
  protected void validate()
      throws InconsistentStateException {

    validateStructuralItemData();
  }


  /**
   * Stores the mapped ID of the <mainItem> element for the sub-article and skips the element. A
   * nil ID or a second <mainItem> is a schema error; whether the ID names a main article is
   * checked only later, during validation.
   */
  final void readMainItem(BasketSubArticleItem subArtItem)
      throws XMLStreamException, XMLSchemaException {

    XMLStreamReader yyin = m_reader;
    BItemId itemId = XML.getAttribute(yyin, "id", BItemId.parser());
    itemId = mapItemId(itemId);
    if (itemId.isNull()) {
      throw XML.newSchemaException(yyin, "value of 'id' attribute of <mainItem> element must not be nil");
    }

    ItemData subArtItemData = getItemData(subArtItem);
    if(!subArtItemData.mainArtId.isNull()) {
      throw XML.newSchemaException(yyin, "<mainItem> element seen twice for same item");
    }
    subArtItemData.mainArtId = itemId;
    XML.skipElement(yyin);
  }


  /**
   * Same rules as readMainItem, for the <metaItem> reference.
   */
  final void readMetaItem(BasketSubArticleItem subArtItem)
      throws XMLStreamException, XMLSchemaException {

    XMLStreamReader yyin = m_reader;
    BItemId itemId = XML.getAttribute(yyin, "id", BItemId.parser());
    itemId = mapItemId(itemId);
    if (itemId.isNull()) {
      throw XML.newSchemaException(yyin, "value of 'id' attribute of <metaItem> element must not be nil");
    }

    ItemData subArtItemData = getItemData(subArtItem);
    if (!subArtItemData.metaItemId.isNull()) {
      throw XML.newSchemaException(yyin, "<metaItem> element seen twice for same item");
    }
    subArtItemData.metaItemId = itemId;
    XML.skipElement(yyin);
  }


  /**
   * Only aggregate and partial planning items may list sub-articles. The mapped ID is appended in
   * document order; a repeated ID within the same meta item is a schema error.
   */
  final void readSubArticle(BasketArticleItem metaItem)
      throws XMLStreamException, XMLSchemaException {

    ItemType metaItemType = metaItem.getItemType();
    if (metaItemType != ItemType.BasketAggregate && metaItemType != ItemType.BasketPartialPlanning) {
      throw XML.newSchemaException(m_reader, "<subArticle> element not allowed for this item type");
    }

    XMLStreamReader yyin = m_reader;
    BItemId itemId = XML.getAttribute(yyin, "id", BItemId.parser());
    itemId = mapItemId(itemId);
    if (itemId.isNull()) {
      throw XML.newSchemaException(yyin, "value of 'id' attribute of <subArticle> element must not be nil");
    }

    ItemData metaItemData = getItemData(metaItem);
    if (metaItemData.subArtItemIds.contains(itemId))
      throw XML.newSchemaException(yyin, "duplicate sub-article item ID");
    metaItemData.subArtItemIds.add(itemId);
    XML.skipElement(yyin);
  }


  /**
   * Both <mainItem> and <metaItem> must have been read for this sub-article; the exception reports
   * the reader's current position.
   */
  final void verifySubArticleItemData(BasketSubArticleItem subArtItem)
      throws XMLSchemaException {

    ItemData subArtItemData = getItemData(subArtItem);
    if (subArtItemData.mainArtId.isNull()) {
      throw XML.newSchemaException(m_reader, "<mainItem> element missing for this item");
    }
    if (subArtItemData.metaItemId.isNull()) {
      throw XML.newSchemaException(m_reader, "<metaItem> element missing for this item");
    }
  }


  /**
   * Appends the mapped part ID in document order, rejecting nil and repeated IDs; whether the part
   * refers back is checked during validation.
   */
  final void readSetArticlePart(SetArticleItem setArtItem)
      throws XMLStreamException, XMLSchemaException {

    XMLStreamReader yyin = m_reader;
    BItemId itemId = XML.getAttribute(yyin, "id", BItemId.parser());
    itemId = mapItemId(itemId);
    if (itemId.isNull()) {
      throw XML.newSchemaException(yyin,
          "value of 'id' attribute of <setArticlePart> element must not be nil");
    }

    ItemData setArtItemData = getItemData(setArtItem);
    if (setArtItemData.setArtPartIds.contains(itemId))
      throw XML.newSchemaException(yyin, "duplicate set-article part ID");
    setArtItemData.setArtPartIds.add(itemId);
    XML.skipElement(yyin);
  }


  /**
   * Builds a DOM element from the current stream position into the basket's app data document; the
   * tag name is checked only by an assertion.
   */
  Element readAppData()
      throws XMLStreamException {
    Document doc = getBasket().getAppDataDoc();
    DOMBuilder builder = new DOMBuilder(doc);
    Element elem = builder.readElement(getStreamReader());
    assert elem.getTagName().equals("appData");
    return elem;
  }

  /**
   * Breadth-first walk from the top folder's children, sub-article children included, counting
   * every item that is not a sub-article. Example: one main article with two sub-articles returns
   * false; a main article plus a folder returns true as soon as the second is polled.
   */
  private boolean basketContainsMultiplePositions()
      throws InconsistentStateException {
    boolean atLeastOnePosition = false;
    ArrayDeque<BasketItem> workQueue = new ArrayDeque<>();
    workQueue.addAll(m_basket.getTopFolder()._getChildren());
    BasketItem item;
    while ((item = workQueue.poll()) != null) {
      if (!(item instanceof BasketSubArticleItem)) {
        if (atLeastOnePosition) {
          return true;
        }
        atLeastOnePosition = true;
      }
      workQueue.addAll(item._getChildren());
    }
    return false;
  }


  /**
   * The item must have been registered by readBasketItem; the identity check catches a different
   * item object with the same ID.
   */
  private ItemData getItemData(BasketItem item) {
    ItemData itemData = m_itemData.get(item.getItemId());
    if (itemData.item != item)
      throw new AssertionError();
    return itemData;
  }


  /**
   * Resolves the sub-article's main article ID; a NULL ID, an unknown ID, or an ID naming anything
   * but a BasketMainArticleItem is an inconsistent state.
   */
  private ItemData getMainArticleData(ItemData subArticleData)
      throws InconsistentStateException {
    BItemId mainArtId = subArticleData.mainArtId;
    if (mainArtId.isNull()) {
      throw new InconsistentStateException(
          "sub-article %s does not reference a main article item", subArticleData.item.getItemId());
    }

    // get main item, make sure it exists and it is a main article item
    ItemData mainArtItemData = m_itemData.get(mainArtId);
    if (mainArtItemData == null) {
      throw new InconsistentStateException(
          "main article %s referenced by sub-article %s not found",
          mainArtId, subArticleData.item.getItemId());
    }
    if (!(mainArtItemData.item instanceof BasketMainArticleItem)) {
      throw new InconsistentStateException(
          "item %s referenced as main article of sub-article %s is not a main article",
          mainArtId, subArticleData.item.getItemId());
    }

    return mainArtItemData;
  }


  /**
   * Any BasketArticleItem may be a meta item, sub-articles included, which allows chains of
   * sub-articles down from a main article.
   */
  private ItemData getMetaItemData(ItemData subArticleData)
      throws InconsistentStateException {
    BItemId metaItemId = subArticleData.metaItemId;
    if (metaItemId.isNull()) {
      throw new InconsistentStateException(
          "sub-article %s does not reference a meta item", subArticleData.item.getItemId());
    }

    // get meta item, make sure it exists and it is a basket article item
    ItemData metaItemData = m_itemData.get(metaItemId);
    if (metaItemData == null) {
      throw new InconsistentStateException(
          "meta item %s referenced by sub-article %s not found",
          metaItemId, subArticleData.item.getItemId());
    }
    if (!(metaItemData.item instanceof BasketArticleItem)) {
      throw new InconsistentStateException(
          "item %s referenced as meta item of sub-article %s is not a basket article",
          metaItemId, subArticleData.item.getItemId());
    }

    return metaItemData;
  }


  /**
   * Callers must have checked that the part has a set-article ID; the ID must resolve to a
   * SetArticleItem.
   */
  private ItemData getSetArticleData(ItemData setArtPartData)
      throws InconsistentStateException {
    assert !setArtPartData.setArtId.isNull();
    BItemId setArtId = setArtPartData.setArtId;

    // get set-article, make sure it exists and it is a set-article item
    ItemData setArticleData = m_itemData.get(setArtId);
    if (setArticleData == null) {
      throw new InconsistentStateException(
          "set-article %s referenced by part %s not found",
          setArtId, setArtPartData.item.getItemId());
    }
    if (!(setArticleData.item instanceof SetArticleItem)) {
      throw new InconsistentStateException(
          "item %s referenced as set-article of part %s is not a set-article item",
          setArtId, setArtPartData.item.getItemId());
    }

    return setArticleData;
  }


  /**
   * The pass order matters: the first pass sets metaItem on sub-articles, which the second checks,
   * and the second sets setArtItem on parts, which the third checks. Together each reference must
   * be confirmed from both sides.
   */
  private void validateStructuralItemData()
      throws InconsistentStateException {

    // validate the sub-article references of all basket article items
    for (ItemData itemData : m_itemData.values()) {
      if (itemData.item instanceof BasketArticleItem)
        validateBasketArticleItemData(itemData);
    }

    // now validate the basket sub-article items and the set-article items
    for (ItemData itemData : m_itemData.values()) {
      if (itemData.item instanceof BasketSubArticleItem)
        validateBasketSubArticleItemData(itemData);
      if (itemData.item instanceof SetArticleItem)
        validateSetArticleItemData(itemData);
    }

    // finally validate the set-article parts
    for (ItemData itemData : m_itemData.values()) {
      if (!itemData.setArtId.isNull())
        validateSetArticlePartData(itemData);
    }
  }


  /**
   * Each listed sub-article must exist, be a sub-article item, name this item as its meta item,
   * and have a sub-article ID unique within this meta item; it is then linked to this meta item.
   */
  private void validateBasketArticleItemData(ItemData metaItemData)
      throws InconsistentStateException {

    assert metaItemData.item instanceof BasketArticleItem;
    final int numSubArticles = metaItemData.subArtItemIds.size();
    if (numSubArticles == 0)
      return;

    // get meta item
    BItemId metaItemId = metaItemData.item.getItemId();

    // make sure the sub-articles exist, are sub-article items, refer back to the meta item
    // and have distinct sub-article IDs
    HashSet<String> subArticleIds = new HashSet<>(numSubArticles);
    for (BItemId subArticleId : metaItemData.subArtItemIds) {
      ItemData subArticleData = m_itemData.get(subArticleId);
      if (subArticleData == null) {
        throw new InconsistentStateException(
            "sub-article %s referenced by meta item %s not found", subArticleId, metaItemId);
      }
      if (!(subArticleData.item instanceof BasketSubArticleItem)) {
        throw new InconsistentStateException(
            "item %s referenced as sub-article by meta item %s is not a sub-article",
            subArticleId, metaItemId);
      }
      if (!subArticleData.metaItemId.equals(metaItemId)) {
        throw new InconsistentStateException(
            "sub-article %s referenced by meta item %s references no or another meta item",
            subArticleId, metaItemId);
      }
      String subArtId = ((BasketSubArticleItem) subArticleData.item).getSubArticleId();
      if (!subArticleIds.add(subArtId)) {
        throw new InconsistentStateException(
            "meta item %s has two or more sub-articles with sub-article ID '%s'",
            metaItemId, subArtId);
      }

      // set the meta item
      subArticleData.metaItem = (BasketArticleItem) metaItemData.item;
    }
  }


  /**
   * Checks the sub-article's main and meta references, then walks meta items up to the main
   * article. Example: S2 has meta S1 and S1 has meta M, all with main M; the walk checks that S1's
   * main is M, then reaches M and stops. If S1 and S2 are each other's meta item, the walk meets
   * S2 twice and reports a cycle.
   */
  private void validateBasketSubArticleItemData(ItemData subArticleData)
      throws InconsistentStateException {
    assert subArticleData.item instanceof BasketSubArticleItem;

    ItemData mainArticleData = getMainArticleData(subArticleData);
    ItemData metaItemData = getMetaItemData(subArticleData);
    // metaItem is set only when the meta item lists this sub-article, so a one-sided reference
    // fails here.
    if (subArticleData.metaItem != metaItemData.item) {
      assert subArticleData.metaItem == null;
      throw new InconsistentStateException("sub-article %s not referenced by meta item %s",
          subArticleData.item.getItemId(), subArticleData.metaItemId);
    }

    // walk the meta items up to the main article, checking that all of them reference the same main article
    // and that there is no cycle
    if (metaItemData != mainArticleData) {
      HashSet<BItemId> itemIds = new HashSet<>(5);
      do {
        if (!metaItemData.mainArtId.equals(subArticleData.mainArtId)) {
          throw new InconsistentStateException(
              "sub-article %s references different main article than meta item %s",
              subArticleData.item.getItemId(), subArticleData.metaItemId);
        }
        if (!itemIds.add(metaItemData.item.getItemId())) {
          throw new InconsistentStateException(
              "cycle in composite article data detected for item %s",
              metaItemData.item.getItemId());
        }
        metaItemData = getMetaItemData(metaItemData);
      }
      while (metaItemData != mainArticleData);
    }

    // set main article reference
    subArticleData.mainArtItem = (BasketMainArticleItem) mainArticleData.item;
  }


  /**
   * Each listed part must exist, be allowed in a set-article, and name this set-article in its own
   * 'setArticleId'; it is then linked to the set-article.
   */
  private void validateSetArticleItemData(ItemData setArticleData)
      throws InconsistentStateException {

    assert setArticleData.item instanceof SetArticleItem;
    if (setArticleData.setArtPartIds.isEmpty())
      return;

    BItemId setArticleId = setArticleData.item.getItemId();
    for (BItemId setArtPartId : setArticleData.setArtPartIds) {
      ItemData setArtPartData = m_itemData.get(setArtPartId);
      if (setArtPartData == null) {
        throw new InconsistentStateException(
            "set-article part %s referenced by set-article %s not found",
            setArtPartId, setArticleId);
      }
      if (!setArtPartData.item.mayBePartOfSetArticle()) {
        throw new InconsistentStateException(
            "item %s referenced as part of set-article %s may not be a part",
            setArtPartId, setArticleId);
      }
      if (!setArtPartData.setArtId.equals(setArticleId)) {
        throw new InconsistentStateException(
            "set-article part %s referenced by set-article %s references no or another set-article",
            setArtPartId, setArticleId);
      }

      // set the set-article item
      setArtPartData.setArtItem = (SetArticleItem) setArticleData.item;
    }
  }


  /**
   * setArtItem is filled only when the set-article lists this part, so a part whose set-article
   * does not list it fails here.
   */
  private void validateSetArticlePartData(ItemData setArtPartItemData)
      throws InconsistentStateException {
    assert !setArtPartItemData.setArtId.isNull();
    assert setArtPartItemData.item.mayBePartOfSetArticle();

    ItemData setArticleData = getSetArticleData(setArtPartItemData);
    if (setArtPartItemData.setArtItem != setArticleData.item) {
      assert setArtPartItemData.setArtItem == null;
      throw new InconsistentStateException(
          "set-article part %s not referenced by set-article %s",
          setArtPartItemData.item.getItemId(), setArtPartItemData.setArtId);
    }
  }


  /**
   * Runs only after validation, so both links are set on every queued sub-article, and an
   * InconsistentStateException here is treated as an AssertionError. The queue starts with the
   * sub-articles listed by main articles and adds each sub-article's own listed sub-articles, so a
   * meta item is handled before the sub-articles under it.
   */
  private void setStructuralItemData() {
    try {
      // walk the sub-articles starting at the main articles and set the data calculated by
      // validateStructuralItemData on the items
      ArrayDeque<ItemData> workQueue = new ArrayDeque<>();
      for (ItemData itemData : m_itemData.values()) {
        if (itemData.item instanceof BasketMainArticleItem) {
          for (BItemId subArtItemId : itemData.subArtItemIds) {
            workQueue.add(m_itemData.get(subArtItemId));
          }
        }
      }
      ItemData itemData;
      while ((itemData = workQueue.poll()) != null) {
        if (itemData.mainArtItem == null || itemData.metaItem == null)
          throw new AssertionError();

        BasketSubArticleItem subArtItem = (BasketSubArticleItem) itemData.item;
        subArtItem.setMainAndMetaItem(itemData.mainArtItem, itemData.metaItem);

        for (BItemId subArtItemId : itemData.subArtItemIds) {
          workQueue.add(m_itemData.get(subArtItemId));
        }
      }

      // add the parts to the set-article items
      for (ItemData setArticleItemData : m_itemData.values()) {
        if (setArticleItemData.item instanceof SetArticleItem) {
          SetArticleItem setArticle = (SetArticleItem) setArticleItemData.item;
          // Parts are passed in the order their <setArticlePart> elements appeared.
          setArticle.addSetArticleParts(setArticleItemData.setArtPartIds, isBSKReader());
        }
      }
    }
    catch (InconsistentStateException e) {
      throw new AssertionError(e);
    }
  }

}
