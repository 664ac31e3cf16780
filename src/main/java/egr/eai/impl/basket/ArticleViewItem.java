/*
 * ArticleViewItem is a basket view node that refers to one article item in the basket by its id
 * and answers article queries for that node. Most methods fetch the referenced item through
 * getBasketItem on every call and forward to it, so their results and exceptions come straight
 * from that item. A few results also depend on the owning view's set-article mode and merge mode:
 * the quantity, the inactive position state, the image flags and the calculation. The factories
 * build a node and attach it to the view, and save writes the node as an "article" element with
 * its attributes and children.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.MergeMode;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Quantity;
import egr.eai.util.CatalogId;
import egr.eai.util.TranslationMap;
import egr.eai.xml.ElementFormat;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

class ArticleViewItem extends BasketRefViewItem implements IArticleViewItem {

  /**
   * Returned by getObjectTypes: this class's simple name first, then BasketViewItem's, so the list
   * reads "ArticleViewItem", "BasketViewItem" from the most specific type to the more general one.
   */
  private static final ImmutableList<String> OBJ_TYPES
          = Immutable.asList(ArticleViewItem.class.getSimpleName(),
                             BasketViewItem.class.getSimpleName());

  /**
   * The constructors only pass their arguments to the superclass; the newInstance factories also
   * call initialize, which is what places the node in the view.
   */
  ArticleViewItem(BasketView view, BItemId refId) {
    super(view, refId);
  }

  ArticleViewItem(VItemId nodeId, BasketView view, BItemId refId) {
    super(nodeId, view, refId);
  }

  /**
   * Builds a node for refId and initializes it at pos; if initialize throws
   * InconsistentStateException, the exception propagates and the half-built node is never
   * returned.
   */
  static ArticleViewItem newInstance(BasketView view, ViewInsertPosition pos, BItemId refId)
          throws InconsistentStateException {
    ArticleViewItem result = new ArticleViewItem(view, refId);
    result.initialize(pos);
    return result;
  }

  /**
   * Variant for a caller that already has a node id; the node is placed under parent, with null as
   * the second argument of the insert position.
   */
  static ArticleViewItem newInstance(VItemId nodeId, BasketView view,
                                     BasketViewItem parent, BItemId refId)
          throws InconsistentStateException {
    ArticleViewItem result = new ArticleViewItem(nodeId, view, refId);
    result.initialize(new ViewInsertPosition(parent, null));
    return result;
  }

  /**
   * Narrows the superclass result to IArticleItem. A referenced item of any other type raises a
   * ClassCastException, which is turned into InconsistentStateException so callers see one checked
   * exception for a bad reference rather than a runtime failure.
   */
  @Override
  public final IArticleItem getBasketItem() throws InconsistentStateException {
    try {
      return (IArticleItem)super.getBasketItem();
    } catch (ClassCastException e) {
      throw new InconsistentStateException(
              e, "referenced basket item does not implement IArticleItem");
    }
  }

  @Override
  public final List<String> getObjectTypes() {
    return OBJ_TYPES;
  }
  
  /**
   * Each of these getters calls getBasketItem again, so a reference that cannot be resolved as an
   * article surfaces as InconsistentStateException from any of them.
   */
  @Override
  public final CatalogId getCatalogId() throws InconsistentStateException {
    return getBasketItem().getCatalogId();
  }

  @Override
  public final String getManufacturerId() throws InconsistentStateException {
    return getBasketItem().getManufacturerId();
  }

  @Override
  public final String getManufacturerName(LanguageList langs) throws InconsistentStateException {
    return getBasketItem().getManufacturerName(langs);
  }

  @Override
  public final TranslationMap getManufacturerName() throws InconsistentStateException {
    return getBasketItem().getManufacturerName();
  }

  @Override
  public final String getSeriesId() throws InconsistentStateException {
    return getBasketItem().getSeriesId();
  }

  @Override
  public final String getSeriesName(LanguageList langs) throws InconsistentStateException {
    return getBasketItem().getSeriesName(langs);
  }

  @Override
  public final TranslationMap getSeriesName() throws InconsistentStateException {
    return getBasketItem().getSeriesName();
  }

  @Override
  public final String getArticleSpec(ArtSpecType specType) throws DatabaseException,
                                                                  DataProcessingException,
                                                                  InconsistentStateException {
    return getBasketItem().getArticleSpec(specType);
  }

  @Override
  public final PMLText getDescription(DescrType type, LanguageList langs)
          throws InconsistentStateException {
    return getBasketItem().getDescription(type, langs);
  }

  @Override
  public final PMLTextMap getDescription(DescrType type) throws InconsistentStateException {
    return getBasketItem().getDescription(type);
  }

  @Override
  public final ArticleDescriptionMode getDescriptionMode() throws InconsistentStateException {
    return getBasketItem().getDescriptionMode();
  }

  @Override
  public final PMLText getDescription(Flags<DescrType> types, LanguageList langs)
          throws InconsistentStateException {
    return getBasketItem().getDescription(types, langs);
  }

  @Override
  public final List<ArticleFeature> getArticleFeatures(LanguageList langs,
                                                       Flags<GetArticleFeaturesFlag> flags)
          throws InconsistentStateException {
    return getBasketItem().getArticleFeatures(langs, flags);
  }

  @Override
  public final Money getPDPurchasePrice() throws DatabaseException,
                                                 DataProcessingException,
                                                 InconsistentStateException {
    return getBasketItem().getPDPurchasePrice();
  }

  @Override
  public final List<PriceComponent> getPDPurchasePriceComponents(LanguageList langs)
          throws DatabaseException, DataProcessingException, InconsistentStateException {
    return getBasketItem().getPDPurchasePriceComponents(langs);
  }

  @Override
  public final Money getPurchasePrice() throws DatabaseException,
                                               DataProcessingException,
                                               InconsistentStateException {
    return getBasketItem().getPurchasePrice();
  }

  @Override
  public final List<PriceComponent> getPurchasePriceComponents(LanguageList langs)
          throws DatabaseException, DataProcessingException, InconsistentStateException {
    return getBasketItem().getPurchasePriceComponents(langs);
  }

  @Override
  public final Money getPDSalesPrice() throws DatabaseException,
                                              DataProcessingException,
                                              InconsistentStateException {
    return getBasketItem().getPDSalesPrice();
  }

  @Override
  public final List<PriceComponent> getPDSalesPriceComponents(LanguageList langs)
          throws DatabaseException, DataProcessingException, InconsistentStateException {
    return getBasketItem().getPDSalesPriceComponents(langs);
  }

  @Override
  public final Money getSalesPrice() throws DatabaseException,
                                            DataProcessingException,
                                            InconsistentStateException {
    return getBasketItem().getSalesPrice();
  }

  @Override
  public final List<PriceComponent> getSalesPriceComponents(LanguageList langs)
          throws DatabaseException, DataProcessingException, InconsistentStateException {
    return getBasketItem().getSalesPriceComponents(langs);
  }

  @Override
  public final boolean isPriceDateSupported() throws InconsistentStateException {
    return getBasketItem().isPriceDateSupported();
  }

  @Override
  public boolean isPriceDateEditable() throws InconsistentStateException {
    return getBasketItem().isPriceDateEditable();
  }

  @Override
  public LocalDate getPriceDate() throws InconsistentStateException {
    return getBasketItem().getPriceDate();
  }

  @Override
  public void setPriceDate(LocalDate priceDate) throws OperationNotSupportedException,
                                                       DataRegistrationException,
                                                       DatabaseException,
                                                       OFMLException,
                                                       ArticleDataNotFoundException,
                                                       ArticleMigrationRequiredException,
                                                       ArticleInstantiationException,
                                                       InconsistentStateException {
    // Changes the referenced basket item itself; this view node keeps no price date of its own,
    // and every exception of the item's setter passes through.
    getBasketItem().setPriceDate(priceDate);
  }

  @Override
  public Decimal64 getQuantity() throws InconsistentStateException {
    // The view's current set-article mode decides whether a set-article part's quantity is scaled
    // by its set's quantity; see the protected getQuantity below.
    return getQuantity(getBasketItem(), getBasketView().getSetArticleMode());
  }

  @Override
  public Quantity getSalesUnitSize() throws InconsistentStateException {
    return getBasketItem().getSalesUnitSize();
  }

  @Override
  public final CatalogInfo getCatalogInfo() throws InconsistentStateException {
    return getBasketItem().getCatalogInfo();
  }

  @Override
  public final IProductInfo getProductInfo() throws InconsistentStateException {
    return getBasketItem().getProductInfo();
  }

  @Override
  public final Pair<Path, Path> getCatalogImageAndIcon() throws InconsistentStateException {
    return getBasketItem().getCatalogImageAndIcon();
  }

  @Override
  public final URI getGeneratedImage() throws InconsistentStateException {
    IArticleItem item = getBasketItem();
    // The image flags depend on the view's merge mode, so the same item can yield a different
    // image in a compact view than in a non-compact one.
    return item.getGeneratedImage(getGetImageFlags(item));
  }

  @Override
  public final URI getArticleImage() throws InconsistentStateException {
    IArticleItem item = getBasketItem();
    return item.getArticleImage(getGetImageFlags(item));
  }

  @Override
  public final boolean isPseudoArticle() throws InconsistentStateException {
    return getBasketItem().isPseudoArticle();
  }

  @Override
  public final boolean isNonOfferArticle() throws InconsistentStateException {
    return getBasketItem().isNonOfferArticle();
  }

  @Override
  public final boolean isNonOrderArticle() throws InconsistentStateException {
    return getBasketItem().isNonOrderArticle();
  }

  @Override
  public final boolean isInactivePosition(String posId) throws InconsistentStateException {
    return getBasketItem().isInactivePosition(posId);
  }

  @Override
  public final IInactivePositionState getInactivePositionState() throws InconsistentStateException {
    // Picks the state source from the view's set-article mode, then normalizes it against the
    // basket's price calculation names whenever the view merges items.
    IInactivePositionState result;
    BasketView view = getBasketView();
    IArticleItem item = getBasketItem();
    // In BreakUp mode the item's effective inactive state is used; in every other mode the item's
    // own state is used.
    if (view.getSetArticleMode() == SetArticleMode.BreakUp) {
      result = item.getEffectiveInactivePositionState();
    } else {
      result = item.getInactivePositionState();
    }
    // With MergeMode.None the chosen state is returned as is, without normalization.
    if (getBasketView().getMergeMode() != MergeMode.None) {
      result = result.normalize(getBasket().getPriceCalculationNames());
    }
    return result;
  }

  @Override
  public final Digest getMD5Digest(IItemDigestCache cache, Flags<DigestFlag> flags)
            throws OperationNotSupportedException,
                   DigestMismatchException,
                   InconsistentStateException {
    return getBasketItem().getMD5Digest(cache, flags);
  }

  @Override
  public final boolean hasInconsistency() throws InconsistentStateException {
    return getBasketItem().hasInconsistency();
  }

  @Override
  public final boolean hasInconsistency(boolean deep) throws InconsistentStateException {
    return getBasketItem().hasInconsistency(deep);
  }

  @Override
  public final List<String> getInconsistencyReason() throws InconsistentStateException {
    return getBasketItem().getInconsistencyReason();
  }

  @Override
  public final List<String> getInconsistencyReason(boolean deep) throws InconsistentStateException {
    return getBasketItem().getInconsistencyReason(deep);
  }

  @Override
  public final List<TaxInfo> getArticleTaxInfo() throws NoValidTaxInformationException,
                                                        OperationNotSupportedException,
                                                        InconsistentStateException {
    return getBasketItem().getArticleTaxInfo();
  }

  @Override
  public final IArticlePackagingInfo getArticlePackagingInfo() throws OperationNotSupportedException,
                                                                      InconsistentStateException {
    return getBasketItem().getArticlePackagingInfo();
  }

  @Override
  public final List<ArticleClassification> getArticleClassifications()
          throws OperationNotSupportedException, InconsistentStateException {
    return getBasketItem().getArticleClassifications();
  }

  @Override
  public DispRef<? extends ICalculation> getCalculation(String calcName)
          throws InvalidUnicodeIdentifierException,
                 NameNotFoundException,
                 FeatureNotEnabledException,
                 InconsistentStateException {
    BasketView view = getBasketView();
    boolean unpack = view.getMergeMode().isCompact();
    boolean preferPart = (view.getSetArticleMode() == SetArticleMode.BreakUp);
    if (! unpack) {
      IArticleItem item = getUniqueBasketItem();
      // A null unique item also falls through to the group calculation.
      if ((item != null) && (! preferPart || ! item.isSetArticlePart())) {
        return DispRef.wrap(item.getCalculation(calcName));
      }
    }
    try {
      // Each set call yields a new value that is assigned back to flags, so every step below adds
      // to what came before.
      Flags<GroupCalculationFlag> flags = Flags.empty();
      if (unpack) {
        // A hidden node does not sum up composite items; the four per-unit and grouping flags
        // below are still set in every compact view.
        if (! shouldBeHidden())
          flags = flags.set(GroupCalculationFlag.SumUpComposite);
        flags = flags.set(GroupCalculationFlag.ItemCondAmountPerUnit,
                          GroupCalculationFlag.HeaderCondAmountPerUnit,
                          GroupCalculationFlag.GroupSubArticles,
                          GroupCalculationFlag.PreferMainArticleCondDescription);
      }
      // Applies in both merge modes: in BreakUp mode the group is calculated with set-article
      // quantities.
      if (preferPart)
        flags = flags.set(GroupCalculationFlag.UseSetArticleQuantity);
      return getBasket().newGroupCalculation(getBasketItemIds(), calcName, flags);
    } catch (UnknownItemIdException e) {
      throw new InconsistentStateException(e, "reference to unknown basket item");
    }
  }

  @Override
  public PMLText getUserDescription(DescrType type, LanguageList langs)
          throws InconsistentStateException {
    return getBasketItem().getUserDescription(type, langs);
  }

  @Override
  public PMLTextMap getUserDescription(DescrType type) throws InconsistentStateException {
    return getBasketItem().getUserDescription(type);
  }

  @Override
  final boolean isFolderItem() throws InconsistentStateException {
    if (getItemType() != ItemType.SetArticle)
      return false;
    try {
      return ! ((ISetArticleItem)getBasketItem()).isSetArticleCollapsed(getBasketView());
    } catch (ClassCastException e) {
      // ItemType.SetArticle implies that the referenced basket item is a set article
      throw new InconsistentStateException(
              e, "referenced basket item does not implement ISetArticleItem");
    }
  }

  @Override
  final boolean isArticleItem() {
    return true;
  }

  @Override
  void save(BasketViewSaveContext context) throws IOException {
    context.startElement("article", ElementFormat.MultiLine);
    saveAttributes(context);
    saveChildren(context);
    context.endElement();
  }

  /**
   * Hook for getCalculation; here it always returns the referenced item, and an override may
   * return null to force the group calculation.
   */
  protected IArticleItem getUniqueBasketItem() throws InconsistentStateException {
    return getBasketItem();
  }

  // in BreakUp mode, the quantity of a set article part is multiplied by the set article's quantity
  protected final Decimal64 getQuantity(IArticleItem item, SetArticleMode mode)
          throws InconsistentStateException {
    // Example: a part with quantity 2 in a set article with quantity 3 yields 6 in BreakUp mode;
    // in any other mode, or for an item that is not a set-article part, the result stays 2.
    Decimal64 result = item.getQuantity();
    if ((mode == SetArticleMode.BreakUp) && item.isSetArticlePart()) {
      BItemId setArticleId = item.getSetArticleId();
      // The owner is looked up in the basket by the part's set-article id and expected to be a
      // SetArticleItem.
      SetArticleItem owner = getBasket()._getItem(SetArticleItem.class, setArticleId);
      result = result.multiply(owner.getQuantity());
    }
    return result;
  }

  /**
   * A compact merge mode asks for the image with sub-articles; otherwise the item's own default
   * flags are used. Either way USE_CACHE_OR_GENERATE is added, so a cached image is used or a new
   * one generated.
   */
  private Flags<GetImageFlag> getGetImageFlags(IArticleItem item) throws InconsistentStateException {
    Flags<GetImageFlag> result;
    if (getBasketView().getMergeMode().isCompact()) {
      result = GetImageFlag.WithSubArticles.flags();
    } else {
      result = GetImageFlag.defaultFlagsForItem(item);
    }
    return result.or(GetImageFlag.USE_CACHE_OR_GENERATE);
  }
}
