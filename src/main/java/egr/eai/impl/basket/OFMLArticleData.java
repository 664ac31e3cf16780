/*
 * Caches the order data of one OFML article for a basket item: article numbers, labels and
 * descriptions per language, features with per-language texts, prices with components, tax,
 * packaging, classifications and a consistency state. The cache is filled in one of three ways. A
 * planning object path goes through XPlanning order data and the Article interface. A composite
 * article snapshot is copied field by field. A second instance is copied with its own cache
 * brought up to date first. Articles bound to an order id instead load lazily through updateCache,
 * which looks the order item up in the current planning. The BasketXMLReader setters rebuild the
 * state from a saved basket, and the save methods write it back. mdUpdate feeds a fingerprint. The
 * item id links the inconsistency flag to the basket's register.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.dsr.ProductDbType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureFlag;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticlePackagingInfo;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.oi.ArticleTaxInfo;
import egr.eai.ofml.oi.ArticleTextType;
import egr.eai.ofml.oi.MetaType;
import egr.eai.ofml.oi.PDManager;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.xoi.ArticleConfiguration;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.ofml.xoi.ArticleDisplayData;
import egr.eai.ofml.xoi.ArticlePriceInfo;
import egr.eai.ofml.xoi.CompositeData;
import egr.eai.ofml.xoi.ExtraArticleCodes;
import egr.eai.ofml.xoi.ExtraArticleData;
import egr.eai.ofml.xoi.ExtraArticleInfo;
import egr.eai.ofml.xoi.OrderData;
import egr.eai.ofml.xoi.OrderItem;
import egr.eai.ofml.xoi.OrderItemType;
import egr.eai.ofml.xoi.XPlanning;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Version;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.Checksum;
import egr.epr.LanguageTag;
import egr.epr.MDChecksum;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.IntHolder;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * An instance is in one of two modes. With an empty order id it is filled once by a fillCache
 * overload and is never reloaded. With a non-empty order id it reads its data from the planning on
 * demand and can be cleared and reloaded.
 */
final class OFMLArticleData {
   //ctor
   OFMLArticleData(Basket basket) {
      // Builds a standalone article: the order id stays empty, so updateCache throws unless a
      // fillCache call or markAsCached has set the cached flag first.
      assert basket != null;
      m_basket = basket;
      m_orderId = "";
      m_packInfo = new PackagingInfo(basket.getSession(), this, true);
   }

   /**
    * Builds a planning article bound to a non-empty order id; every fillCache overload throws
    * IllegalStateException for it, and data arrives only through updateCache.
    */
   OFMLArticleData(Basket basket, String orderId) {
      assert basket != null;
      assert !Strings.gIsNullOrEmpty(orderId);
      m_basket = basket;
      m_orderId = orderId;
      m_packInfo = new PackagingInfo(basket.getSession(), this, false);
   }

   /**
    * The copy is always standalone, whatever this instance's mode, so it is a frozen snapshot.
    * fillCache(OFMLArticleData) first updates this instance's cache, so a planning article is
    * loaded before it is copied.
    */
   OFMLArticleData duplicate()
      throws OperationNotSupportedException, OFMLException
   {
      m_basket.checkDisposed();
      OFMLArticleData copy = new OFMLArticleData(m_basket);
      copy.fillCache(this);
      return copy;
   }


   //---
   //order
   //---

   String getLabel(LanguageList languages) {
      // A null list throws NullArgumentException; an empty list is replaced by the project's
      // effective languages before the lookup.
      languages = checkLanguageArgument(languages);
      return TranslatedText.lookup(m_label, languages);
   }

   TranslationMap getLabel() {
      return TranslatedText.getImmutable(m_label, this::_setLabel);
   }

   LocalDate getPriceDate() {
      return m_priceDate;
   }

   PackageId getPkgName() {
      return m_pkgName;
   }

   PackageId getProgId() {
      return m_progId;
   }

   String getRegion() {
      return m_region;
   }

   String getManufacturerId() {
      return m_manuId;
   }

   String getSeriesId() {
      return m_seriesId;
   }


   //---
   //article
   //---

   String getArticleSpec(ArtSpecType type) {
      // Default returns the final number only when the use-final flag is set. Example: base
      // "A100", final "A100-X" and flag false give "A100". A constant with no case here ends in
      // IllegalArgumentException.
      switch (type) {
         case Default:
            return m_useFinalArtNr ? m_finalArtNr : m_baseArtNr;
         case Base:
            return m_baseArtNr;
         case Final:
            return m_finalArtNr;
         case VarCode:
            return m_varCode;
         case OFMLVarCode:
            return m_ofmlVarCode;
      }
      throw new IllegalArgumentException("type: unknown type: " + type);
   }

   boolean getUsesFinalArtNr() {
      return m_useFinalArtNr;
   }

   String getBaseArtNr() {
      return m_baseArtNr;
   }

   String getFinalArtNr() {
      return m_finalArtNr;
   }

   String getVarCode() {
      return m_varCode;
   }

   String getOFMLVarCode() {
      return m_ofmlVarCode;
   }

   String getAddStateCode(String type) {
      // Linear search by domain that returns the first match, or "" when no code has the domain.
      // addAddStateCode keeps one code per domain for data read from XML.
      for (AddStateCode code : m_addStateCodes) {
         if (code.getDomain().equals(type))
            return code.getCode();
      }
      return "";
   }

   List<AddStateCode> getAddStateCodes() {
      // This is a read-only view of the live list, not a copy. Later clears and refills by
      // fetchAddStateCodes or clearCache show through it.
      return Collections.unmodifiableList(m_addStateCodes);
   }

   boolean hasPropVarCode() {
      // A null value means the article has no property variant code, which differs from a stored
      // empty string; getPropVarCode cannot show that difference, so callers test here first.
      return m_propVarCode != null;
   }

   String getPropVarCode() {
      return Strings.gEnsureNonNull(m_propVarCode);
   }

   String getMetaTypeId() {
      return m_mtid;
   }

   String getDescription(DescrType what, LanguageList languages) {
      // With mode Both, the short and long texts are joined by a newline, and the empty one is
      // dropped. Example: "Desk" and "Oak top" give "Desk\nOak top"; "Desk" and "" give "Desk".
      languages = checkLanguageArgument(languages);

      switch (what) {
         case Default:
            switch (m_descrDisplMode) {
               case Short: {
                  return TranslatedText.lookup(m_shortDescr, languages);
               }
               case Long: {
                  return TranslatedText.lookup(m_longDescr, languages);
               }
               case Both: {
                  String s1 = TranslatedText.lookup(m_shortDescr, languages);
                  String s2 = TranslatedText.lookup(m_longDescr, languages);
                  if (s1.isEmpty())
                     return s2;
                  if (s2.isEmpty())
                     return s1;
                  return s1 + "\n" + s2;
               }
            }
            // Reached only if the display mode is none of the three handled values.
            throw new AssertionError(m_descrDisplMode);
         case Short:
            return TranslatedText.lookup(m_shortDescr, languages);
         case Long:
            return TranslatedText.lookup(m_longDescr, languages);
         case Features:
            return TranslatedText.lookup(m_featureDescr, languages);
      }
      throw new IllegalArgumentException("type: invalid description type: " + what);
   }

   /**
    * Map form of getDescription. For Both, when both maps hold text, the result is a new map: a
    * copy of the short map with the long map merged in by a newline-joining function. That map is
    * tied to no field setter, unlike the single-map results.
    */
   TranslationMap getDescription(DescrType what) {
      switch (what) {
         case Default:
            switch (m_descrDisplMode) {
               case Short:
                  return TranslatedText.getImmutable(m_shortDescr, this::_setShortDescr);
               case Long:
                  return TranslatedText.getImmutable(m_longDescr, this::_setLongDescr);
               case Both: {
                  TranslationMap s1 = m_shortDescr;
                  TranslationMap s2 = m_longDescr;
                  if (s1.isEmpty())
                     return TranslatedText.getImmutable(s2, this::_setLongDescr);
                  if (s2.isEmpty())
                     return TranslatedText.getImmutable(s1, this::_setShortDescr);
                  // The copy keeps m_shortDescr untouched by the merge.
                  TranslationMap m = new TranslationMap(s1);
                  m.merge(s2, (str1, str2) -> str1 + "\n" + str2);
                  return m;
               }
               default:
                  // fall through
            }
            throw new AssertionError(m_descrDisplMode);
         case Short:
            return TranslatedText.getImmutable(m_shortDescr, this::_setShortDescr);
         case Long:
            return TranslatedText.getImmutable(m_longDescr, this::_setLongDescr);
         case Features:
            return TranslatedText.getImmutable(m_featureDescr, this::_setFeatureDescr);
         default:
            // fall through
      }
      throw new IllegalArgumentException("type: invalid description type: " + what);
   }

   ArticleDescriptionMode getDescrDisplMode() {
      return m_descrDisplMode;
   }

   String getShortDescription(LanguageList languages) {
      languages = checkLanguageArgument(languages);
      return TranslatedText.lookup(m_shortDescr, languages);
   }

   String getLongDescription(LanguageList languages) {
      languages = checkLanguageArgument(languages);
      return TranslatedText.lookup(m_longDescr, languages);
   }

   String getFeatures(LanguageList languages) {
      languages = checkLanguageArgument(languages);
      return TranslatedText.lookup(m_featureDescr, languages);
   }

   /**
    * A null flag set throws NullArgumentException. Without Description, each kept feature yields
    * one entry with its keys and its texts for the chosen languages. With Description, each kept
    * feature yields one entry per line of its first FeatureText that matches the language list, in
    * list order. Features without such a text then add nothing.
    */
   List<ArticleFeature> getArticleFeatures(LanguageList languages, Flags<GetArticleFeaturesFlag> options) {
      if (options == null)
         throw new NullArgumentException("flags");

      languages = checkLanguageArgument(languages);
      if (m_features.isEmpty())
         return Collections.emptyList();

      boolean getFeatureDescriptions = options.isSet(GetArticleFeaturesFlag.Description);
      boolean noInternal = options.isSet(GetArticleFeaturesFlag.NoInternal);

      List<ArticleFeature> res = new ArrayList<>(m_features.size());
      for (Feature feature : m_features) {
         Flags<ArticleFeatureFlag> flags = feature.getFlags();
         // Setting either NoInternal or Description drops every feature that lacks the Visible
         // flag; only a call with neither flag returns invisible features too.
         if (noInternal || getFeatureDescriptions) {
            if (!flags.isSet(ArticleFeatureFlag.Visible))
               continue;
         }

         if (!getFeatureDescriptions) {
            ArticleFeature af = new ArticleFeature(
               feature.getNameKey(),
               feature.getNameText(languages),
               feature.getValueKey(),
               feature.getValueText(languages),
               flags);
            res.add(af);
         } else {
            // m_texts stays null until storeFeatureTexts or the reader supplies description texts
            // for the feature.
            FeatureText featureText = null;
            if (feature.m_texts != null)
               featureText = feature.m_texts.find(languages);
            if (featureText != null) {
               List<ArticleFeatureLine> lines = featureText.getLines();
               if (!lines.isEmpty()) {
                  String name = feature.getNameKey();
                  String value = feature.getValueKey();
                  for (ArticleFeatureLine li : lines) {
                     // Every line entry keeps the feature's name and value keys and its flags, so
                     // callers can group the lines back by feature.
                     ArticleFeature af = new ArticleFeature(
                        name,
                        li.getName(),
                        value,
                        li.getValue(),
                        flags);
                     res.add(af);
                  }
               }
            }
         }
      }
      return res;
   }

   Money getPurchasePrice() {
      return m_purchasePrice;
   }

   Money getSalesPrice() {
      return m_salesPrice;
   }

   ImmutableList<TaxInfo> getTaxInfo() {
      return m_taxInfo;
   }

   void setTaxInfo(List<TaxInfo> taxInfo) {
      // The list is copied into an immutable list, so later changes by the caller do not reach the
      // cache.
      m_taxInfo = Immutable.copy(taxInfo);
   }

   /**
    * Clears stored tax information.
    */
   void invalidateTaxInfo() {
      // A null value marks the tax data as unknown, so the next updateTaxInfo reports a change
      // even if the fetched list is empty.
      m_taxInfo = null;
   }

   /**
    * Brings the cache up to date, then queries tax data again through getOFMLContext: the planning
    * context for order articles, or the catalog context of the basket item otherwise. The query
    * uses the program id, base number and variant code, not a planning object. It returns true
    * only when the new list differs from the stored one; a stored null always counts as a change.
    */
   boolean updateTaxInfo() throws OperationNotSupportedException, OFMLException, InconsistentStateException, ArticleDataNotFoundException, DataRegistrationException {
      updateCache();
      ImmutableList<TaxInfo> taxInfo = getArticleTaxInfo(getOFMLContext());
      if (taxInfo.equals(m_taxInfo))
         return false;
      m_taxInfo = taxInfo;
      return true;
   }

   PackagingInfo getPackagingInfo() {
      return m_packInfo;
   }

   ProductDbType getProductDbType() {
      return m_pdbType;
   }

   String getArticleSource() {
      return m_artSrc;
   }

   String getAccountGroup() {
      return m_accountGrp;
   }

   String getControlCode() {
      return m_ctrlCode;
   }

   String getProductHierarchy() {
      return m_prodHier;
   }

   UnitOfMeasure getOrderUnit() {
      // With no stored unit, the code C62 is returned, so callers always get a unit.
      return m_orderUnit != null ? m_orderUnit : UnitOfMeasure.C62;
   }

   Boolean isSalesOnlyArticle() {
      return m_salesOnly;
   }

   boolean isDiscountable() {
      return m_discountable;
   }

   boolean isPseudoArticle() {
      // The stored pseudo flag counts only while neither purchase nor sales price is set. Example:
      // m_pseudoArticle true with a sales price of 100 EUR gives false.
      return m_pseudoArticle && hasNoPriceInformation();
   }

   boolean isNonOfferArticle() {
      // Non-offer and non-order both require the pseudo test above, so a priced article is never
      // reported as either.
      return m_nonOfferArticle && isPseudoArticle();
   }

   boolean isNonOrderArticle() {
      return m_nonOrderArticle && isPseudoArticle();
   }

   List<ArticleClassification> getArticleClassifications() {
      return m_articleClassifications;
   }

   GLDFInfo getGLDFInfo() {
      return m_gldfInfo;
   }

   boolean hasInconsistency() {
      return m_hasInconsistency;
   }

   String getInconsistencyReason() {
      // The stored reason is hidden while the article is consistent, so a leftover string cannot
      // leak out.
      return m_hasInconsistency ? m_inconsistencyReason: "";
   }

   List<PriceComponent> getPurchasePriceComponents(LanguageList languages) {
      // See convertPriceComponents for the added undetermined-language fallback name.
      return convertPriceComponents(m_purchasePriceComponents, languages);
   }

   List<PriceComponent> getSalesPriceComponents(LanguageList languages) {
      return convertPriceComponents(m_salesPriceComponents, languages);
   }


   //---
   //cache
   //---

   void fillCache(ObjectPath obj)
      throws
         ObjectNotFoundException,
         NoSuchInterfaceException,
         OFMLException
   {
      // Standalone articles only, and only once: a planning article or a second call throws
      // IllegalStateException. The basket gives the language list of the object, and its first
      // entry picks the language of the single order data. loadCache then runs with no order item,
      // so the object's Article interface supplies the rest.
      if (obj == null)
         throw new NullArgumentException("obj");
      if (!m_orderId.isEmpty())
         throw new IllegalStateException("fillCache() called for planning article");
      if (m_cached)
         throw new IllegalStateException("already cached");

      // The list must be non-empty: the first element is read here and again by loadCache.
      List<String> languages = m_basket.getPlElementLanguages(obj);
      OrderData data =
         getOFMLInterface(XPlanning.class, obj.getRoot())
            .getSingleOrderData(obj, languages.get(0));
      loadCache(languages, data, null, obj);
   }

   /**
    * Fills a standalone article from a composite article snapshot; as above, planning articles and
    * a second call throw IllegalStateException.
    */
   void fillCache(CompositeArticleData.SingleArticleData data) {
      if (!m_orderId.isEmpty())
         throw new IllegalStateException("fillCache() called for planning article");
      if (m_cached)
         throw new IllegalStateException("already cached");

      // The maps are reset because storeText keeps the first text per language, so stale texts
      // would otherwise win over the snapshot.
      m_label = TranslationMap.EMPTY;
      m_shortDescr = TranslationMap.EMPTY;
      m_longDescr = TranslationMap.EMPTY;
      m_featureDescr = TranslationMap.EMPTY;
      m_features.clear();

      ExtraArticleData ead = data.getExtraData();
      m_type = ead.getType();

      ArticleConfiguration cfg = data.getConfiguration();
      ExtraArticleCodes c = ead.getExtraCodes();

      // The program id and region come from the configuration and not from the extra info.
      storeProgIdAndRegion(cfg.getProgId());

      m_baseArtNr = cfg.getBaseArticleSpec();
      m_finalArtNr = c.getFinalSpec();
      m_useFinalArtNr = c.getUseFinal();
      m_varCode = c.getVarCode();
      m_ofmlVarCode = cfg.getOFMLVariantCode();
      Algorithm.gCopy(m_addStateCodes, cfg.getAddStateCodes());
      m_propVarCode = c.getPropVarCode();

      CompositeData cd = cfg.getCompositeData();
      // A configuration without composite data gives an empty meta type id.
      m_mtid = cd != null ? cd.getMetaTypeId() : "";

      m_descrDisplMode = data.getArticleDescriptionMode();

      //process each texts/features set
      for (Map.Entry<LanguageTag, ArticleDisplayData> entry : data.getDisplayData().entrySet()) {
         LanguageTag lang = entry.getKey();
         ArticleDisplayData d = entry.getValue();
         if (d == null)
            continue;

         storeText(m_label, lang, d.getLabel(), this::_setLabel); //don't store empty label
         storeText(m_shortDescr, lang, concatenateLines(d.getShortText()), this::_setShortDescr);
         storeText(m_longDescr, lang, concatenateLines(d.getLongText()), this::_setLongDescr);
         storeText(m_featureDescr, lang, concatenateFeatureDescr(d.getFeatureText()), this::_setFeatureDescr);

         String slang = lang.getLanguageSubtag();
         // Features are keyed by the bare language subtag and are taken only when it is a valid
         // ISO language code. The first such entry builds the feature list, and later ones only
         // add texts to matching features.
         if (IDCheck.isValidISOLanguageCode(slang)) {
            storeFeatures(slang, d.getAllFeatures());
            storeFeatureTexts(slang, d.getFeaturesDescr());
         }
      }
      // Drops name and value text sets whose strings are all empty, so getNameText and
      // getValueText then return "".
      discardEmptyTrFeatureStrSets();

      // The price must be stored before storeAdditionalInfo, which reads m_purchasePrice to decide
      // the discountable flag.
      storePrice(data.getArticlePriceInfo());

      // Tax info from the snapshot is mapped into TaxInfo objects, so no OFML query is needed.
      m_taxInfo = Immutable.map(data.getTaxInfo(), TaxInfo::new);
      m_priceDate = cfg.getPriceDate();

      storeAdditionalInfo(data);
      storeArticlePackagingInfo(ead.getPackagingInfo());

      {
         List<ArticleClassification> classifications = ead.getArticleClassifications();
         m_articleClassifications = Immutable.copy(classifications);
      }
      m_gldfInfo = ead.getGLDFInfo();

      //restore consistency state
      if (!data.hasInconsistency()) {
         resetInconsistency();
      } else {
         setHasInconsistency(true);
         setInconsistencyReason(data.getInconsistencyReason());
      }

      // Set last, so the cache counts as valid only after every field is filled.
      m_cached = true;
   }

   /**
    * Copying from itself does nothing. The source's cache is brought up to date first, which
    * throws for an uncached standalone source. Immutable lists, prices and the classification list
    * are shared. The feature list is rebuilt, but its Feature objects are shared and not cloned.
    * The order id, item id and packaging info are not copied.
    */
   void fillCache(OFMLArticleData copyFrom)
      throws OperationNotSupportedException, OFMLException
   {
      if (this == copyFrom)
         return;

      copyFrom.updateCache();

      m_type = copyFrom.m_type;
      m_label = copyFrom.m_label.asImmutableMap();
      m_baseArtNr = copyFrom.m_baseArtNr;
      m_finalArtNr = copyFrom.m_finalArtNr;
      m_useFinalArtNr = copyFrom.m_useFinalArtNr;
      m_varCode = copyFrom.m_varCode;
      m_ofmlVarCode = copyFrom.m_ofmlVarCode;
      Algorithm.gCopy(m_addStateCodes, copyFrom.m_addStateCodes);
      m_propVarCode = copyFrom.m_propVarCode;
      m_mtid = copyFrom.m_mtid;
      m_shortDescr = copyFrom.m_shortDescr.asImmutableMap();
      m_longDescr = copyFrom.m_longDescr.asImmutableMap();
      m_featureDescr = copyFrom.m_featureDescr.asImmutableMap();
      m_descrDisplMode = copyFrom.m_descrDisplMode;
      m_features.clear();
      // Only the references are copied: both instances now hold the same Feature objects with
      // their text sets.
      m_features.addAll(copyFrom.m_features);
      m_purchasePrice = copyFrom.m_purchasePrice;
      m_salesPrice = copyFrom.m_salesPrice;
      m_purchasePriceComponents = copyFrom.m_purchasePriceComponents;
      m_salesPriceComponents = copyFrom.m_salesPriceComponents;
      m_taxInfo = copyFrom.m_taxInfo;
      m_priceDate = copyFrom.m_priceDate;
      m_pkgName = copyFrom.m_pkgName;
      m_progId = copyFrom.m_progId;
      m_region = copyFrom.m_region;
      m_pdbType = copyFrom.m_pdbType;
      m_manuId = copyFrom.m_manuId;
      m_seriesId = copyFrom.m_seriesId;
      m_artSrc = copyFrom.m_artSrc;
      m_accountGrp = copyFrom.m_accountGrp;
      m_ctrlCode = copyFrom.m_ctrlCode;
      m_prodHier = copyFrom.m_prodHier;
      m_orderUnit = copyFrom.m_orderUnit;
      m_salesOnly = copyFrom.m_salesOnly;
      m_discountable = copyFrom.m_discountable;
      m_pseudoArticle = copyFrom.m_pseudoArticle;
      m_nonOfferArticle = copyFrom.m_nonOfferArticle;
      m_nonOrderArticle = copyFrom.m_nonOrderArticle;
      m_articleClassifications = copyFrom.m_articleClassifications; //immutable
      m_gldfInfo = copyFrom.m_gldfInfo;

      // Set directly and not through setHasInconsistency, so nothing is registered in the basket
      // here; setItemId registers the flag later once the copy gets an id.
      m_hasInconsistency = copyFrom.m_hasInconsistency;
      m_inconsistencyReason = copyFrom.m_inconsistencyReason;

      m_cached = true;
   }

   /**
    * clearCache acts only on cached planning articles. For a standalone article this call leaves
    * the data as it is, and updateCache then returns at once because the flag is still set.
    */
   void reloadCache()
      throws OperationNotSupportedException, OFMLException
   {
      clearCache();
      updateCache();
   }

   boolean isCacheValid() {
      return m_cached;
   }

   /**
    * Does nothing while the cache is valid. Otherwise it needs an order id and throws
    * UnsupportedOperationException without one. The order id is resolved to an order item, and if
    * the planning no longer has it, the cache is marked valid with no fresh data, so the lookup is
    * not repeated on every access.
    */
   void updateCache()
      throws OperationNotSupportedException, OFMLException
   {
      m_basket.checkDisposed();

      if (m_cached)
         return;

      if (m_orderId.isEmpty())
         throw new UnsupportedOperationException("updateCache() called for item without order id");

      IOFMLContext pc = getPlanningContext();
      OrderItem oi = getOrderItem(pc);
      if (oi == null) {
         clearCache();
         m_cached = true;
         return;
      }

      ObjectPath obj = oi.getPlElement();
      List<String> languages = m_basket.getPlElementLanguages(obj);
      OrderData data;
      // While the basket is preparing, the complete data comes from the order item itself;
      // otherwise the planning's XPlanning interface is asked by order id.
      if (m_basket.isInPrepare()) {
         data = oi.getCompleteData(languages.get(0));
      } else {
         data =
            pc.getPlanning(XPlanning.class)
               .getSingleOrderData(m_orderId, languages.get(0));
      }
      loadCache(languages, data, oi, obj);
   }

   /**
    * Only the meta type id is taken from the other article; every other field stays as it is.
    */
   void copyAggregateData(OFMLArticleData from) {
      m_mtid = from.getMetaTypeId();
   }


   //---
   //storage
   //---

   void saveDescr(BasketSaveContext context)
      throws IOException
   {
      // Writes the four text maps as description elements, and skips empty maps. The default
      // attribute marks the texts that make up the Default description: short unless the mode is
      // Long, long unless the mode is Short, so Both marks both. Features and label are never
      // marked.
      for (int i = 0; i < 4; ++i) {
         boolean isdef;
         TranslationMap m;
         String typ;
         switch (i) {
            case 0:
               typ = "short";
               isdef = m_descrDisplMode != ArticleDescriptionMode.Long;
               m = m_shortDescr;
               break;
            case 1:
               typ = "long";
               isdef = m_descrDisplMode != ArticleDescriptionMode.Short;
               m = m_longDescr;
               break;
            case 2:
               typ = "features";
               isdef = false;
               m = m_featureDescr;
               break;
            case 3:
               typ = "label";
               isdef = false;
               m = m_label;
               break;
            default:
               throw new AssertionError();
         }
         if (!m.isEmpty()) {
            context.startElement("description", ElementFormat.MultiLine);
            context.attribute("type", typ);
            context.attribute("default", isdef ? 1 : 0);
            // Texts under plain two-letter language tags are written as "text", and all others as
            // "text.2", so the two kinds can be told apart on reading.
            m.write(context, tag -> tag.isISO639Alpha2LanguageOnlyTag() ? "text" : "text.2");
            context.endElement();
         }
      }
   }

   /**
    * Writes one feature element per feature with its keys (omitted when empty) and its flags
    * value. Name sets, value sets and description texts already saved for an earlier feature are
    * only referenced by id. A saved-check result of -1 means the set is new: it is then stored in
    * the context and written inline.
    */
   void saveFeatures(BasketSaveContext context)
      throws IOException
   {
      if (m_features.isEmpty())
         return;

      context.startElement("features", ElementFormat.MultiLine);
      for (Feature feature : m_features) {
         String nk = feature.m_nameKey;
         String vk = feature.m_valueKey;
         TrStrSet ns = feature.m_names;
         TrStrSet vs = feature.m_values;
         FeatureTexts ft = feature.m_texts;

         context.startElement("feature", ElementFormat.MultiLine);
         if (!nk.isEmpty())
            context.attribute("name", nk);
         if (!vk.isEmpty())
            context.attribute("value", vk);
         context.attribute("flags", feature.m_flags.value());

         int nsid = context.featureNameSaved(nk, ns);
         int vsid = context.featureValueSaved(vk, vs);
         int ftid = context.featureTextSaved(ft);

         // sid starts at -1 and is passed through each store call for this feature's new sets; any
         // resulting id is written once as the id attribute. Example: a new name set, a value set
         // already saved as 3 and a new text give id="feature.N", valueText="feature.3", then
         // inline nameText elements and the descrText elements.
         int sid = -1;
         if (nsid == -1)
            sid = context.storeFeatureName(sid, nk, ns);
         if (vsid == -1)
            sid = context.storeFeatureValue(sid, vk, vs);
         if (ftid == -1)
            sid = context.storeFeatureText(sid, ft);
         if (sid != -1)
            context.attribute("id", makeFeatureId(sid));

         if (nsid != -1)
            context.attribute("nameText", makeFeatureId(nsid));
         if (vsid != -1)
            context.attribute("valueText", makeFeatureId(vsid));
         if (ftid != -1)
            context.attribute("descrText", makeFeatureId(ftid));

         if (nsid == -1)
            saveTrStrSet(context, "nameText", ns);
         if (vsid == -1)
            saveTrStrSet(context, "valueText", vs);
         // A null description text writes nothing, while a null name or value set still writes one
         // empty element (see saveTrStrSet).
         if (ftid == -1 && ft != null)
            ft.save(context);

         context.endElement();
      }
      context.endElement();
   }

   void saveExtraState(BasketSaveContext context)
      throws IOException
   {
      // A consistent article writes no inconsistency element.
      if (!m_hasInconsistency)
         return;

      context.startElement("inconsistency", ElementFormat.MultiLine);
      context.startElement("text", ElementFormat.SingleLine);
      context.characters(getInconsistencyReason());
      context.endElement();
      context.endElement();
   }

   /**
    * The item price components of both kinds are always written, even when empty. For the
    * percentage section, one list is chosen whose sum equals its total, in this order: a non-zero
    * sales match, a non-zero purchase match, then zero sales and zero purchase matches. Example:
    * sales 200 EUR with components 150 and 50 picks the sales list.
    */
   void savePriceComponents(BasketSaveContext context)
      throws IOException
   {
      saveItemPriceComponents(context, "purchase", m_purchasePriceComponents);
      saveItemPriceComponents(context, "sale", m_salesPriceComponents);
      Money sumPurchase = sumUpPriceComponents(m_purchasePriceComponents);
      Money sumSales = sumUpPriceComponents(m_salesPriceComponents);

      List<PriceCompData> comps;
      Money sum;
      // Sums start at Money.NULL, so two empty lists match null totals here and fall through to
      // the empty check below.
      if (sumSales.isNonZero() && sumSales.equals(m_salesPrice)) {
         comps = m_salesPriceComponents;
         sum = sumSales;
      } else if (sumPurchase.isNonZero() && sumPurchase.equals(m_purchasePrice)) {
         comps = m_purchasePriceComponents;
         sum = sumPurchase;
      } else if (sumSales.equals(m_salesPrice)) {
         comps = m_salesPriceComponents;
         sum = sumSales;
      } else if (sumPurchase.equals(m_purchasePrice)) {
         comps = m_purchasePriceComponents;
         sum = sumPurchase;
      } else {
         //no simple match
         return;
      }

      if (comps.isEmpty())
         return;

      savePriceComponents(context, comps, sum);
   }

   /**
    * Setters that take a BasketXMLReader restore state while a saved basket is read. The reader is
    * used only to report schema errors with the stream position (add state codes, manufacturer,
    * series and product DB type).
    */
   void setLabel(BasketXMLReader reader, LanguageTag lang, String s) {
      TranslatedText.put(m_label, lang, s, this::_setLabel);
   }

   /**
    * Default is not accepted here, since which number is the default is restored separately
    * through setUseFinalArtNr.
    */
   void setArticleSpec(BasketXMLReader reader, ArtSpecType type, String spec) {
      assert spec != null;
      switch (type) {
         case Base:
            m_baseArtNr = spec;
            break;
         case Final:
            m_finalArtNr = spec;
            break;
         case VarCode:
            m_varCode = spec;
            break;
         case OFMLVarCode:
            m_ofmlVarCode = spec;
            break;
         default:
            throw new AssertionError();
      }
   }

   void setUseFinalArtNr(BasketXMLReader reader, boolean b) {
      m_useFinalArtNr = b;
   }

   void addAddStateCode(BasketXMLReader reader, AddStateCode code)
      throws XMLSchemaException
   {
      // One code per domain is kept. If XML.error returns, the duplicate is dropped and the first
      // code stays.
      String dom = code.getDomain();
      for (AddStateCode codei : m_addStateCodes) {
         if (codei.getDomain().equals(dom)) {
            //only one code per domain allowed
            XML.error(reader.getStreamReader(), "duplicate add state code with type %s", dom);
            return;
         }
      }
      m_addStateCodes.add(code);
   }

   void setPropVarCode(BasketXMLReader reader, String s) {
      assert s != null;
      m_propVarCode = s;
   }

   void setMetaTypeId(BasketXMLReader reader, String s) {
      assert s != null;
      m_mtid = s;
   }

   void setDescription(BasketXMLReader reader, DescrType type, LanguageTag lang, String s) {
      // Unlike the cache loaders, these calls use put and not putIfAbsent, so a later text for the
      // same language replaces an earlier one.
      switch (type) {
         case Short: {
            TranslatedText.put(m_shortDescr, lang, s, this::_setShortDescr);
            break;
         }
         case Long: {
            TranslatedText.put(m_longDescr, lang, s, this::_setLongDescr);
            break;
         }
         case Features: {
            TranslatedText.put(m_featureDescr, lang, s, this::_setFeatureDescr);
            break;
         }
         default:
            throw new AssertionError(type);
      }
   }

   /**
    * Features are appended in document order with their prebuilt text sets. That order sets the
    * cyclic search order and the save order.
    */
   void addFeature(BasketXMLReader reader, String name, String value, TrStrSet ns, TrStrSet vs,
      FeatureTexts ft, Flags<ArticleFeatureFlag> flags)
   {
      m_features.add(new Feature(name, value, ns, vs, ft, flags));
   }

   void setHasInconsistency(BasketXMLReader reader, boolean b) {
      setHasInconsistency(b);
   }

   void setInconsistencyReason(BasketXMLReader reader, String s) {
      setInconsistencyReason(s);
   }

   void setDescrDisplMode(BasketXMLReader reader, ArticleDescriptionMode mode) {
      assert mode != null;
      m_descrDisplMode = mode;
   }

   void setQuantity(BasketXMLReader reader, Decimal64 qty) {
      throw new UnsupportedOperationException();
   }

   void setPurchasePrice(BasketXMLReader reader, Money price) {
      assert price != null;
      m_purchasePrice = price;
   }

   void setSalesPrice(BasketXMLReader reader, Money price) {
      assert price != null;
      m_salesPrice = price;
   }

   void setPurchasePriceComponents(BasketXMLReader reader, List<PriceCompData> comps) {
      // The reader's list is copied into an immutable list.
      m_purchasePriceComponents = Immutable.copy(comps);
   }

   void setSalesPriceComponents(BasketXMLReader reader, List<PriceCompData> comps) {
      m_salesPriceComponents = Immutable.copy(comps);
   }

   boolean hasPriceComponents() {
      // True if either kind has components, even when the other is empty.
      return !m_salesPriceComponents.isEmpty() || !m_purchasePriceComponents.isEmpty();
   }

   void setManufacturerId(BasketXMLReader reader, String id)
      throws XMLSchemaException
   {
      // Repeats of the same id are allowed, but a second, different id throws. Example: "ABC" then
      // "ABC" passes, and "ABC" then "XYZ" raises a schema exception.
      assert IDCheck.isValidManufacturerId(id);

      String mid = m_manuId;
      if (!mid.isEmpty() && !mid.equals(id))
         throw XML.newSchemaException(reader.getStreamReader(), "OFML article has conflicting manufacturer IDs '%s' and '%s'", mid, id);
      m_manuId = id;
   }

   void setSeriesId(BasketXMLReader reader, String id)
      throws XMLSchemaException
   {
      // The same rule as for the manufacturer id applies to the series id.
      assert IDCheck.isValidSeriesId(id);

      String sid = m_seriesId;
      if (!sid.isEmpty() && !sid.equals(id))
         throw XML.newSchemaException(reader.getStreamReader(), "OFML article has conflicting series IDs '%s' and '%s'", sid, id);
      m_seriesId = id;
   }

   void setPriceDate(BasketXMLReader reader, LocalDate date) {
      m_priceDate = date;
   }

   void setPkgName(BasketXMLReader reader, PackageId pkg) {
      // Package and program ids are stored without a version, as loadCache stores them too.
      assert pkg != null && !pkg.hasVersion();
      m_pkgName = pkg;
   }

   void setProgId(BasketXMLReader reader, PackageId prog) {
      assert prog != null && !prog.hasVersion();
      m_progId = prog;
   }

   void setRegion(BasketXMLReader reader, String region) {
      assert region != null;
      m_region = region;
   }

   void setPDBType(BasketXMLReader reader, ProductDbType type)
      throws XMLSchemaException
   {
      assert type != null;
      ProductDbType cur = m_pdbType;
      // Undefined can be replaced by any type, but a second, different concrete type throws a
      // schema exception.
      if (cur != ProductDbType.Undefined && cur != type)
         throw XML.newSchemaException(reader.getStreamReader(), "OFML article has conflicting product DB types %s and %s", cur, type);
      m_pdbType = type;
   }

   void setArticleSource(BasketXMLReader reader, String src) {
      assert src != null;
      m_artSrc = src;
   }

   void setAccountGroup(BasketXMLReader reader, String source) {
      assert source != null;
      m_accountGrp = source;
   }

   void setControlCode(BasketXMLReader reader, String code) {
      assert code != null;
      m_ctrlCode = code;
   }

   void setProductHierarchy(BasketXMLReader reader, String ph) {
      assert ph != null;
      m_prodHier = ph;
   }

   void setOrderUnit(BasketXMLReader reader, UnitOfMeasure unit) {
      assert unit != null;
      m_orderUnit = unit;
   }

   void setSalesOnlyArticle(BasketXMLReader reader, Boolean b) {
      m_salesOnly = b;
   }

   void setDiscountable(BasketXMLReader reader, boolean b) {
      m_discountable = b;
   }

   void setPseudoArticle(BasketXMLReader reader, boolean b) {
      m_pseudoArticle = b;
   }

   void setNonOfferArticle(BasketXMLReader reader, boolean b) {
      m_nonOfferArticle = b;
   }

   void setNonOrderArticle(BasketXMLReader reader, boolean b) {
      m_nonOrderArticle = b;
   }

   void setArticleClassifications(BasketXMLReader reader, List<ArticleClassification> cs) {
      assert cs != null && !cs.contains(null);
      // The list must not hold nulls; it is copied into an immutable list.
      m_articleClassifications = Immutable.copy(cs);
   }

   void markAsCached(BasketXMLReader reader) {
      // Marking the read data as cached stops updateCache from replacing it with planning data.
      m_cached = true;
   }

   //---
   //digest (fingerprint)
   //---

   void mdUpdate(Flags<DigestFlag> flags, MessageDigest md) {
      // Feeds the article's identity and commercial data into the digest, in a fixed order that
      // must stay the same for digests to compare: program id, manufacturer, series, base number,
      // variant codes, add state codes, prices, tax types and categories, and a flag mask. Labels,
      // descriptions and features are not included.
      mdUpdate(md, PackageId.toString(m_progId));
      mdUpdate(md, m_manuId);
      mdUpdate(md, m_seriesId);
      mdUpdate(md, m_baseArtNr);
      mdUpdate(md, m_varCode);
      mdUpdate(md, m_ofmlVarCode);
      // The codes are sorted so their stored order does not change the digest, and the count comes
      // first. If the flag is set but no code exists, the ChildProps branch below can still run.
      if (flags.isSet(DigestFlag.InclAddStateCodes) && !m_addStateCodes.isEmpty()) {
         ArrayList<AddStateCode> codes = new ArrayList<>(m_addStateCodes);
         Collections.sort(codes);
         mdUpdate(md, codes.size());
         for (AddStateCode code : codes) {
            mdUpdate(md, code.getDomain());
            mdUpdate(md, code.getCode());
         }
      } else if (flags.isSet(DigestFlag.InclChildProps)) {
         // Only the ChildProps domain and its code are hashed; a missing code adds an empty
         // string, which still adds its zero terminator.
         final String domain = "ChildProps";
         mdUpdate(md, domain);
         mdUpdate(md, getAddStateCode(domain));
      }

      Checksum chksum = new MDChecksum(md);
      m_purchasePrice.update(chksum);
      m_salesPrice.update(chksum);
      chksum.update(m_taxInfo, (chk, ti) -> {
         chk.updateUTF8(ti.getTaxType());
         chk.updateUTF8(ti.getTaxCategory());
      });
      // salesOnly is three-valued and uses bits 1 and 2: null gives 0, false gives 1, true gives
      // 2. The other flags use 4, 8, 16 and 32. Example: salesOnly true and discountable true,
      // others false, give 2|4 = 6.
      int mask =
         (m_salesOnly == null ? 0 : (m_salesOnly ? 2 : 1)) |
         (m_discountable ? 4 : 0) |
         (m_pseudoArticle ? 8 : 0) |
         (m_nonOfferArticle ? 16 : 0) |
         (m_nonOrderArticle ? 32 : 0);
      chksum.update(mask);
   }


   //---
   //misc
   //---

   void resetItemId() {
      // Does nothing for a null id. An inconsistent article is unregistered from a live basket
      // before the id is dropped.
      BItemId id = m_itemId;
      if (id.isNull())
         return;
      if (m_hasInconsistency && !m_basket.isDisposed())
         m_basket._removeInconsistency(id);
      m_itemId = BItemId.NULL;
   }

   void setItemId(BItemId itemId) {
      // A null reference throws NullArgumentException, and the NULL id is logged and treated as
      // resetItemId. A different non-null id is stored, and an existing inconsistency is
      // registered under it when the basket is live.
      if (itemId == null)
         throw new NullArgumentException("itemId");
      if (itemId.isNull()) {
         log().debug("ID passed to ArticleData.setItemId() should not be NULL");
         resetItemId();
      } else if (!m_itemId.equals(itemId)) {
         m_itemId = itemId;
         if (m_hasInconsistency && !m_basket.isDisposed())
            m_basket._addInconsistency(itemId);
      }
   }

   void notifyUpdateItem(Flags<UpdateFlag> flags) {
      // Passes the update flags to the basket item that owns this data; a missing id or an unknown
      // item is only logged.
      BItemId id = m_itemId;
      if (id.isNull()) {
         log().debug("NIL item ID");
      } else {
         BasketItem item = m_basket._getItem(id);
         if (item == null)
            log().debug("unknown item ID");
         else
            item.notifyUpdateItem(flags);
      }
   }

   Object getPropertyCache() {
      // An opaque object that callers attach to this article; clearCache drops it along with the
      // rest of the cached data.
      return m_propCache;
   }

   void setPropertyCache(Object o) {
      m_propCache = o;
   }


   //---
   //implementation
   //---

   private ILogger log() {
      return m_basket.log();
   }

   private ILogger ofmlLog() {
      return m_basket.ofmlLog();
   }

   private OrderItem getOrderItem(IOFMLContext pc)
      throws OperationNotSupportedException, OFMLException
   {
      // An order id is required. A null context is replaced by the planning context. The result is
      // null when the planning no longer maps the order id to an object.
      if (m_orderId.isEmpty())
         throw new UnsupportedOperationException("getOrderItem() called for item without order id");

      if (pc == null)
         pc = getPlanningContext();

      Planning pl = pc.getPlanning();
      ObjectPath obj = pl.orderID2Item(m_orderId);
      if (obj == null)
         return null;

      return pc.getInterface(OrderItem.class, obj);
   }

   private void clearCache() {
      // Only cached planning articles are cleared. Every field returns to its initial default, the
      // packaging info is reset, an existing inconsistency is unregistered, and the property cache
      // is dropped.
      if (m_orderId.isEmpty())
         return;

      if (!m_cached)
         return;

      // The flag drops first, so the article counts as uncached as soon as clearing starts.
      m_cached = false;
      m_type = null;
      m_label = TranslationMap.EMPTY;
      m_baseArtNr = "";
      m_finalArtNr = "";
      m_varCode = "";
      m_ofmlVarCode = "";
      m_useFinalArtNr = false;
      m_addStateCodes.clear();
      m_propVarCode = null;
      m_mtid = "";
      m_shortDescr = TranslationMap.EMPTY;
      m_longDescr = TranslationMap.EMPTY;
      m_featureDescr = TranslationMap.EMPTY;
      m_descrDisplMode = ArticleDescriptionMode.Short;
      m_features.clear();
      m_purchasePrice = Money.NULL;
      m_salesPrice = Money.NULL;
      m_purchasePriceComponents = Immutable.emptyList();
      m_salesPriceComponents = Immutable.emptyList();
      m_taxInfo = null;
      m_priceDate = null;
      m_pkgName = null;
      m_progId = null;
      m_region = "";
      m_pdbType = ProductDbType.Undefined;
      m_manuId = "";
      m_seriesId = "";
      m_artSrc = "";
      m_accountGrp = "";
      m_ctrlCode = "";
      m_prodHier = "";
      m_orderUnit = null;
      m_salesOnly = null;
      m_discountable = true;
      m_pseudoArticle = false;
      m_nonOfferArticle = false;
      m_nonOrderArticle = false;
      m_articleClassifications = Immutable.emptyList();
      m_packInfo.reset();

      resetInconsistency();
      m_propCache = null;
   }

   /**
    * The first language loads the complete order data. With no planning object (order item only),
    * the fields that would come from the Article interface are reset. Otherwise they are read from
    * the Article interface. Tax and packaging follow, then the cache is marked valid and
    * consistency is checked. Each remaining language then adds texts, features and feature
    * descriptions; each failing OFML call is logged and skipped so the rest still loads.
    */
   private void loadCache(List<String> languages, OrderData data, OrderItem oi, ObjectPath obj)
      throws
      ObjectNotFoundException,
      NoSuchInterfaceException,
      OFMLException
   {
      Iterator<String> pli = languages.iterator();

      // The language list must be non-empty. The iterator is kept so that the later loop sees only
      // the languages after this first one.
      String firstLanguage = pli.next();
      LanguageTag firstLang = LanguageTag.getInstance(firstLanguage);
      storeCompleteData(firstLang, data);

      Article article;
      if (obj == null) {
         // This branch occurs only from updateCache, where the order item exists but has no
         // planning element.
         assert oi != null;
         article = null;

         //reset attributes initialized in the other branch
         m_ofmlVarCode = "";
         m_addStateCodes.clear();
         m_propVarCode = null;
         m_mtid = "";
         m_priceDate = null;
         m_salesOnly = null;
         m_discountable = true;
         m_pseudoArticle = false;
         m_nonOfferArticle = false;
         m_nonOrderArticle = false;
         m_articleClassifications = Immutable.emptyList();
      } else {
         article = getOFMLInterface(Article.class, obj);

         // A missing OFML variant code is stored as "" so the field never holds null.
         m_ofmlVarCode = Strings.gEnsureNonNull(article.getXArticleSpec(ArticleCodeType.OFMLVarCode));

         fetchAddStateCodes(article);
         m_propVarCode = article.getPropVarCode(0);

         MetaType mt = tryGetOFMLInterface(MetaType.class, obj);
         m_mtid = mt != null ? Strings.gEnsureNonNull(mt.getMTID()) : "";

         m_priceDate = article.getPriceDate();

         m_salesOnly = article.isSalesOnlyArticle();
         // This relies on storeCompleteData having set m_purchasePrice just before. The attribute
         // must be an Integer, and any non-zero value means discountable. A missing attribute
         // means undefined and counts as discountable, and any other type throws
         // InvalidOFMLResultException.
         if (m_purchasePrice.isNull()) {
            //without purchase price the discountable flag is ignored
            m_discountable = true;
         } else {
            Object discountableBoxed = article.getArticleAttribute("Discountable");
            if (discountableBoxed == null) {
               m_discountable = true;  //undefined
            } else if (!(discountableBoxed instanceof Integer)) {
               throw new InvalidOFMLResultException(obj, "getArticleAttribute", discountableBoxed);
            } else {
               int discountable = (Integer)discountableBoxed;
               m_discountable = discountable != 0;
            }
         }
         m_pseudoArticle = article.isPseudoArticle();

         m_nonOfferArticle = article.isNonOfferArticle();
         m_nonOrderArticle = article.isNonOrderArticle();

         Version v = m_basket.getXOIVersion();
         if (v.compareTo(VERSION_1_59) < 0) //older XOI versions provide no article classifications
            m_articleClassifications = Immutable.emptyList();
         else {
            m_articleClassifications = Immutable.copy(article.getArticleClassifications(LanguageList.EMPTY));
         }
      }

      // With a null object the tax list becomes empty and the packaging info stays reset.
      fetchArticleTaxInfo(obj);
      fetchArticlePackagingInfo(obj);

      //document cache is considered to be valid from here
      m_cached = true;

      //restore consistency state
      checkConsistency(obj);

      // During prepare the order item is used as the Article even when a planning object exists,
      // so the language-dependent texts come from the order item.
      if (oi != null) {
         if (m_basket.isInPrepare())
            article = (Article)oi;
      }

      // Without an Article, the texts of further languages cannot be fetched, and the cache keeps
      // only the first language.
      if (article == null) {
         log().debug("load cache: no article");
         return; //cannot fetch language dependent article data
      }

      // The first language's texts and features came from the order data; only its feature
      // descriptions still have to be fetched here.
      try {
         List<ArticleFeatureDescr> fd = article.getArticleFeaturesDescr(firstLanguage);
         storeFeatureTexts(firstLanguage, fd);
      } catch (OFMLException e) {
         ofmlLog().warnp(e, "getArticleFeaturesDescr() failed");
      }

      //get language dependent texts/features set
      while (pli.hasNext()) {
         // Every query below keeps values already stored: texts go through putIfAbsent, and
         // features only add texts to entries the first language created.
         String lang = pli.next();
         LanguageTag ltag = LanguageTag.getInstance(lang);

         try {
            List<String> text = article.getArticleText(lang, ArticleTextType.Short);
            storeDescr(DescrType.Short, ltag, text);
         } catch (OFMLException e) {
            ofmlLog().warnp(e, "getArticleText() failed");
         }
         try {
            List<String> text = article.getArticleText(lang, ArticleTextType.Long);
            storeDescr(DescrType.Long, ltag, text);
         } catch (OFMLException e) {
            ofmlLog().warnp(e, "getArticleText() failed");
         }
         try {
            List<ArticleFeatureLine> text = article.getArticleFeatures(lang);
            storeFeatureDescr(ltag, text);
         } catch (OFMLException e) {
            ofmlLog().warnp(e, "getArticleFeatures() failed");
         }
         try {
            List<ArticleFeature> features = article.getAllArticleFeatures(lang);
            storeFeatures(lang, features);
         } catch (OFMLException e) {
            ofmlLog().warnp(e, "getAllArticleFeatures() failed");
         }
         try {
            List<ArticleFeatureDescr> fd = article.getArticleFeaturesDescr(lang);
            storeFeatureTexts(lang, fd);
         } catch (OFMLException e) {
            ofmlLog().warnp(e, "getArticleFeaturesDescr() failed");
         }
      }
      // Run after all languages, because a set is empty only if no language gave a non-empty
      // string.
      discardEmptyTrFeatureStrSets();
   }

   private static final Version VERSION_1_59 = new Version(1, 59);

   /**
    * The order item type is required, and null throws IllegalArgumentException. The label is
    * stored for this one language only. Folders store only program id and region. Articles and
    * groups also store the base number, final number, use-final flag and variant code. Other types
    * change neither.
    */
   private void storeCompleteData(LanguageTag lang, OrderData data) {
      m_type = data.getType();
      if (m_type == null)
         throw new IllegalArgumentException("data.type: order item type is NULL");

      String label = data.getLabel();
      if (label.isEmpty())
         m_label = TranslationMap.EMPTY;
      else
         m_label = TranslationMap.singletonMap(lang, label);

      switch (m_type) {
         case Folder: {
            //store progId and region
            PackageId pk = data.getProgID();
            storeProgIdAndRegion(pk);
            break;
         }
         case Article:
            //continue
         case Group: {
            //store base/final/variant code
            m_baseArtNr = data.getBaseArticleSpecification();
            m_finalArtNr = data.getFinalArticleSpecification();
            m_useFinalArtNr = data.getUseFinalArticleSpecification();
            m_varCode = data.getVariantCode();

            //store progId and region
            PackageId pk = data.getProgID();
            storeProgIdAndRegion(pk);
            break;
         }
         default:
            break;
      }

      storeDescr(DescrType.Short, lang, data.getShortDescription());
      storeDescr(DescrType.Long, lang, data.getLongDescription());
      m_descrDisplMode = data.getDescriptionMode();

      // The feature text and the feature list are reset so this language rebuilds them; the texts
      // of other languages are added later by putIfAbsent and storeFeatures.
      m_featureDescr = TranslationMap.EMPTY;
      storeFeatureDescr(lang, data.getFeatureDescription());
      m_features.clear();

      // The tag is reduced to its language subtag. Features and price are stored only when that
      // subtag is a plain two-letter ISO 639 code. Example: "de-CH" reduces to "de" and qualifies.
      LanguageTag slang = lang.getLanguage();
      if (slang.isISO639Alpha2LanguageOnlyTag()) {
         String ss = slang.toString();
         storeFeatures(ss, data.getArticleFeatures());
         storePrice(lang, data.getArticlePrice());
      }

      storeAdditionalInfo(data);

      applyPriceProfile(true);
   }

   /**
    * A null id clears both fields. Otherwise the region is read from the full id, while the stored
    * program id is the partial form built with false.
    */
   private void storeProgIdAndRegion(PackageId pk) {
      if (pk == null) {
         m_progId = null;
         m_region = "";
      } else {
         m_progId = pk.getPartialId(false);
         m_region = pk.getRegion();
      }
   }

   /**
    * Lines are joined with newlines, an empty result is not stored, and an existing text for the
    * language is kept.
    */
   private void storeDescr(DescrType what, LanguageTag lang, List<String> text) {
      String text2 = concatenateLines(text);
      if (!text2.isEmpty()) {
         //don't store empty strings
         switch (what) {
            case Short: {
               TranslatedText.putIfAbsent(m_shortDescr, lang, text2, this::_setShortDescr);
               break;
            }
            case Long: {
               TranslatedText.putIfAbsent(m_longDescr, lang, text2, this::_setLongDescr);
               break;
            }
            case Features: {
               TranslatedText.putIfAbsent(m_featureDescr, lang, text2, this::_setFeatureDescr);
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * The first call builds the feature list from this language's result. Later calls look up each
    * returned feature by name and value key, add its texts for this language, and skip features
    * that are not found. A count mismatch and differing flags are only logged, and the stored
    * flags are kept.
    */
   private void storeFeatures(String lang, List<ArticleFeature> features) {
      final int count = features.size();
      if (m_features.isEmpty()) {
         m_features.ensureCapacity(count);
         for (ArticleFeature feature : features) {
            Feature f = new Feature(feature.getNameKey(), feature.getValueKey(), feature.getFlags());
            f.insertNameText(lang, feature.getNameText());
            f.insertValueText(lang, feature.getValueText());
            m_features.add(f);
         }
      } else {
         if (m_features.size() != count) {
            ofmlLog().infop("article %s,%s,%s: feature count mismatch: stored %d, got %d (%s)",
               m_manuId, m_seriesId, m_baseArtNr,
               m_features.size(), count, lang);
         }

         // One position is shared by all lookups in this call, so a language that returns features
         // in the stored order finds each match on the first probe.
         IntHolder pos = new IntHolder();
         for (ArticleFeature feature : features) {
            String name = feature.getNameKey();
            String value = feature.getValueKey();
            Feature f = findFeature("getAllArticleFeatures", lang, pos, name, value);
            if (f == null)
               // Feature not in stored list: ignore it.
               continue;

            Flags<ArticleFeatureFlag> fs1 = f.getFlags();
            Flags<ArticleFeatureFlag> fs2 = feature.getFlags();
            if (!fs1.equals(fs2)) {
               ofmlLog()
                  .infop("article %s,%s,%s: flags returned for feature '%s' by getAllArticleFeatures('%s') differ from flags already stored (%d != %d)",
                  m_manuId, m_seriesId, m_baseArtNr,
                  name, lang, fs2.value(), fs1.value());
            }

            f.insertNameText(lang, feature.getNameText());
            f.insertValueText(lang, feature.getValueText());
         }
      }
   }

   /**
    * Unlike storeDescr, the joined text is stored even when empty, unless the language already has
    * a text.
    */
   private void storeFeatureDescr(LanguageTag lang, List<ArticleFeatureLine> descr) {
      String text = concatenateFeatureDescr(descr);
      TranslatedText.putIfAbsent(m_featureDescr, lang, text, this::_setFeatureDescr);
   }

   /**
    * Prices and components are cleared first, so a null price leaves no values from an earlier
    * load.
    */
   private void storePrice(LanguageTag lang, ArticlePrice price) {
      m_purchasePriceComponents = Immutable.emptyList();
      m_salesPriceComponents = Immutable.emptyList();
      m_purchasePrice = Money.NULL;
      m_salesPrice = Money.NULL;

      if (price == null)
         return;

      Pair<Money, ImmutableList<PriceCompData>> pur = extractPriceData(lang, price, false);
      m_purchasePrice = pur.getFirst();
      m_purchasePriceComponents = pur.getSecond();

      Pair<Money, ImmutableList<PriceCompData>> sal = extractPriceData(lang, price, true);
      m_salesPrice = sal.getFirst();
      m_salesPriceComponents = sal.getSecond();
   }

   private void storePrice(ArticlePriceInfo price) {
      m_purchasePriceComponents = Immutable.emptyList();
      m_salesPriceComponents = Immutable.emptyList();
      m_purchasePrice = Money.NULL;
      m_salesPrice = Money.NULL;

      if (price == null)
         return;

      Pair<Money, ImmutableList<PriceCompData>> pur = extractPriceData(price, false);
      m_purchasePrice = pur.getFirst();
      m_purchasePriceComponents = pur.getSecond();

      Pair<Money, ImmutableList<PriceCompData>> sal = extractPriceData(price, true);
      m_salesPrice = sal.getFirst();
      m_salesPriceComponents = sal.getSecond();
   }

   /**
    * A missing value counts as zero, and a missing currency becomes the unknown currency. A total
    * that is not a finite non-null amount gets no components. Component names under the
    * undetermined tag are filed under lang. Each component takes the total's currency. Components
    * are kept only if they sum exactly to the total. Example: total 300 EUR with components 200
    * and 90 sums to 290, so the list is emptied but the total stays.
    */
   private Pair<Money, ImmutableList<PriceCompData>> extractPriceData(LanguageTag lang, ArticlePrice price, boolean sales) {
      //price
      Decimal64 pv = sales ? price.getSalesPrice() : price.getPurchasePrice();
      Currency c = sales ? price.getSalesCurrency() : price.getPurchaseCurrency();
      pv = Util.gEnsureNonNull(pv, Decimal64.ZERO);
      c = Util.gEnsureNonNull(c, Money.UNKNOWN_CURRENCY);
      Money money = new Money(pv, c);
      if (!money.isFiniteNonNull())
         return new Pair<>(money, Immutable.emptyList());

      //price components
      List<egr.eai.ofml.oi.PriceComponent> compPrices = price.getPriceComponents();
      int count = compPrices.size();
      if (count == 0)
         return new Pair<>(money, Immutable.emptyList());

      Money sum = Money.NULL;
      PriceCompData[] comps = new PriceCompData[count];
      int i = 0;
      for (egr.eai.ofml.oi.PriceComponent apc : compPrices) {
         TranslationMap trnames = new TranslationMap();

         //undetermined language tags are replaced by `lang`
         List<Pair<LanguageTag, String>> names = apc.getDescriptionList();
         for (Pair<LanguageTag, String> nx : names) {
            LanguageTag tag = nx.getFirst();
            if (tag.isUndetermined())
               tag = lang;
            trnames.put(tag, nx.getSecond());
         }

         //get price values
         Decimal64 prc = sales ? apc.getSalesPrice() : apc.getPurchasePrice();
         Money m = new Money(prc, c);

         comps[i++] = new PriceCompData(trnames, m);
         sum = sum.add(m);
      }
      if (!sum.equals(money)) {
         ofmlLog().infop("article %s,%s,%s: %s price component sum mismatch",
            m_manuId, m_seriesId, m_baseArtNr, sales ? "sales" : "purchase");
         i = 0; //do not store incorrect price components
      }
      // i is either the full count or 0 here, so trimming gives either the whole array or an empty
      // one.
      if (i != comps.length)
         comps = Arrays.copyOf(comps, i);
      return new Pair<>(money, Immutable.wrap(comps));
   }

   /**
    * Same rules as the ArticlePrice variant, except that component names keep undetermined tags as
    * they are.
    */
   private Pair<Money, ImmutableList<PriceCompData>> extractPriceData(ArticlePriceInfo price, boolean sales) {
      //price
      Decimal64 pv = sales ? price.getSalesPrice() : price.getPurchasePrice();
      Currency c = sales ? price.getSalesCurrency() : price.getPurchaseCurrency();
      pv = Util.gEnsureNonNull(pv, Decimal64.ZERO);
      c = Util.gEnsureNonNull(c, Money.UNKNOWN_CURRENCY);
      Money money = new Money(pv, c);
      if (!money.isFiniteNonNull())
         return new Pair<>(money, Immutable.emptyList());

      //price components
      List<egr.eai.ofml.oi.PriceComponent> compPrices = price.getPriceComponents();
      int count = compPrices.size();
      if (count == 0)
         return new Pair<>(money, Immutable.emptyList());

      Money sum = Money.NULL;
      PriceCompData[] comps = new PriceCompData[count];
      int i = 0;
      for (egr.eai.ofml.oi.PriceComponent apc : compPrices) {
         TranslationMap trnames = new TranslationMap();

         List<Pair<LanguageTag, String>> names = apc.getDescriptionList();
         for (Pair<LanguageTag, String> nx : names) {
            LanguageTag tag = nx.getFirst();
            trnames.put(tag, nx.getSecond());
         }

         //get price values
         Decimal64 prc = sales ? apc.getSalesPrice() : apc.getPurchasePrice();
         Money m = new Money(prc, c);

         comps[i++] = new PriceCompData(trnames, m);
         sum = sum.add(m);
      }
      if (!sum.equals(money)) {
         ofmlLog().infop("article %s,%s,%s: %s price component sum mismatch",
            m_manuId, m_seriesId, m_baseArtNr, sales ? "sales" : "purchase");
         i = 0; //omit incorrect price components
      }
      if (i != comps.length)
         comps = Arrays.copyOf(comps, i);
      return new Pair<>(money, Immutable.wrap(comps));
   }

   /**
    * The package name is stored without a version. The product DB type is found from the program
    * id, or from the package id when the program id is missing.
    */
   private void storeAdditionalInfo(OrderData data) {
      //package name
      PackageId pn = PackageId.getPartialId(data.getPackageId(), false);
      m_pkgName = pn;

      //product database type
      PackageId prog = data.getProgID();
      if (prog == null) {
         //fall back to package ID
         prog = data.getPackageId();
      }
      m_pdbType = m_basket.getProductDbType(prog);

      //further data
      m_manuId = data.getManufacturerId();
      m_seriesId = data.getSeriesId();
      m_artSrc = data.getSourceOfData();
      m_accountGrp = data.getAccountGroup();
      m_ctrlCode = data.getControlCode();
      m_prodHier = data.getProductHierarchy();
      m_orderUnit = data.getOrderUnit();
   }

   /**
    * The snapshot form of the method above, which also sets the sales-only, pseudo, non-offer and
    * non-order flags. The discountable flag is read from m_purchasePrice, so storePrice must run
    * before this method.
    */
   private void storeAdditionalInfo(CompositeArticleData.SingleArticleData data) {
      ExtraArticleData extraData = data.getExtraData();

      ExtraArticleInfo info = extraData.getExtraInfo();

      //package name
      PackageId pid = PackageId.getPartialId(info.getPackageId(), false);
      m_pkgName = pid;

      //product database type
      ArticleConfiguration cfg = data.getConfiguration();
      PackageId progId = cfg.getProgId();
      if (progId == null) {
         //fall back to package ID
         progId = info.getPackageId();
      }
      m_pdbType = m_basket.getProductDbType(progId);

      //further data
      m_manuId = info.getManufacturerId();
      m_seriesId = info.getSeriesId();
      m_artSrc = info.getSourceOfData();
      m_accountGrp = info.getAccountGroup();
      m_ctrlCode = info.getControlCode();
      m_prodHier = info.getProductHierarchy();
      m_orderUnit = info.getOrderUnit();

      m_salesOnly = info.isSalesOnlyArticle();

      //without purchase price the discountable flag is ignored
      m_discountable = m_purchasePrice.isNull() ? true : info.isDiscountable();

      m_pseudoArticle = info.isPseudoArticle();
      m_nonOfferArticle = info.isNonOfferArticle();
      m_nonOrderArticle = info.isNonOrderArticle();
   }

   private void fetchAddStateCodes(Article article)
      throws OFMLException
   {
      m_addStateCodes.clear();
      // Each code is copied into a new AddStateCode, so the cache keeps its own objects.
      for (AddStateCode code : article.getAddStateCodes()) {
         String domain = code.getDomain();
         String cd = code.getCode();
         m_addStateCodes.add(new AddStateCode(domain, cd));
      }
   }

   private void fetchArticleTaxInfo(ObjectPath obj)
      throws OFMLException
   {
      // An item without a planning object gets an empty tax list and not null, so updateTaxInfo
      // comparisons work.
      if (obj == null) {
         //item without article specification
         m_taxInfo = Immutable.emptyList();
      } else {
         // Cleared first, so if the query throws, the field stays null (unknown) and not stale.
         m_taxInfo = null;
         m_taxInfo = getArticleTaxInfo(m_basket.getOFMLManager().getContext(obj), obj);
      }
   }

   private void fetchArticlePackagingInfo(ObjectPath obj)
      throws OFMLException
   {
      // The info is reset first, so an item without an object ends with empty packaging info.
      m_packInfo.reset();
      if (obj == null)
         return;

      // Packaging data comes from the product data manager of the planning that holds the object.
      IOFMLContext context = m_basket.getOFMLManager().getContext(obj);
      Planning planning = context.getPlanning();
      ObjectPath manager = planning.getPDManager();
      PDManager pm = context.getInterface(PDManager.class, manager);
      ArticlePackagingInfo info = pm.getArticlePackagingInfo(obj);
      storeArticlePackagingInfo(info);
   }

   /**
    * Width, height and depth share the length unit, and tare and net weight share the weight unit.
    * A group with a null unit and any single null value are skipped. If a setter rejects a value
    * with ArgumentException, the whole info is reset, so no partial set survives.
    */
   private void storeArticlePackagingInfo(ArticlePackagingInfo info) {
      m_packInfo.reset();

      if (info == null)
         return;

      try {
         UnitOfMeasure uom = info.getLengthUnit();
         if (uom != null) {
            Decimal64 q = info.getWidth();
            if (q != null)
               m_packInfo._setWidth(new Quantity(q, uom));
            q = info.getHeight();
            if (q != null)
               m_packInfo._setHeight(new Quantity(q, uom));
            q = info.getDepth();
            if (q != null)
               m_packInfo._setDepth(new Quantity(q, uom));
         }
         uom = info.getVolumeUnit();
         if (uom != null) {
            Decimal64 q = info.getVolume();
            if (q != null)
               m_packInfo._setVolume(new Quantity(q, uom));
         }
         uom = info.getWeightUnit();
         if (uom != null) {
            Decimal64 q = info.getTareWeight();
            if (q != null)
               m_packInfo._setTareWeight(new Quantity(q, uom));
            q = info.getNetWeight();
            if (q != null)
               m_packInfo._setNetWeight(new Quantity(q, uom));
         }
         Integer i = info.getItemsPerPackUnit();
         if (i != null)
            m_packInfo._setItemsPerPackUnit(i.intValue());
         i = info.getPackUnitsPerArticle();
         if (i != null)
            m_packInfo._setPackUnitsPerArticle(i.intValue());
      } catch (ArgumentException e) {
         log().debug(e); //report data inconsistency
         m_packInfo.reset();
      }
   }

   private ImmutableList<TaxInfo> getArticleTaxInfo(IOFMLContext context)
      throws
         OFMLException,
         PackageNotFoundException
   {
      // The null article makes the query use the program id, base number and variant code and not
      // a planning object.
      return getArticleTaxInfoImpl(context, null);
   }

   private ImmutableList<TaxInfo> getArticleTaxInfo(IOFMLContext context, ObjectPath article)
      throws OFMLException
   {
      // A null object throws NullArgumentException. PackageNotFoundException is treated as
      // impossible on the object path and becomes an AssertionError.
      if (article == null)
         throw new NullArgumentException("articleObj");
      try {
         return getArticleTaxInfoImpl(context, article);
      } catch (PackageNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private ImmutableList<TaxInfo> getArticleTaxInfoImpl(IOFMLContext context, ObjectPath article)
      throws OFMLException, PackageNotFoundException
   {
      //fetch tax scheme
      m_basket.checkDisposed();
      // Country and region come from the basket's current tax scheme, so the result changes when
      // that scheme changes.
      ITaxScheme scheme = m_basket.getTaxConfiguration().getCurrentTaxScheme();
      String country = scheme.getCountry();
      String region = scheme.getRegion();

      //fetch article tax info
      Planning planning = context.getPlanning();
      ObjectPath manObj = planning.getPDManager();
      PDManager man = context.getInterface(PDManager.class, manObj);

      List<ArticleTaxInfo> articleTax;
      if (article != null) {
         articleTax = man.getArticleTaxInfo(article, country, region);
      } else {
         articleTax = man.getArticleTaxInfo(m_progId, m_baseArtNr, m_varCode, country, region);
      }

      return Immutable.map(articleTax, TaxInfo::new);
   }

   /**
    * Each description is matched to a stored feature by name and value key; unmatched entries are
    * skipped. A feature holds at most one text per language, and a second one is logged and
    * ignored. Empty lines are not stored.
    */
   private void storeFeatureTexts(String lang, List<ArticleFeatureDescr> texts) {
      IntHolder pos = new IntHolder();
      for (ArticleFeatureDescr feature : texts) {
         final String name = feature.getNameKey();
         String value = feature.getValueKey();
         Feature f = findFeature("getArticleFeaturesDescr", lang, pos, name, value);
         if (f == null)
            continue;

         FeatureTexts fd = f.m_texts;
         if (fd == null) {
            fd = new FeatureTexts();
            f.m_texts = fd;
         }

         FeatureText ft = fd.append(lang);
         if (ft == null) {
            ofmlLog().infop("article %s,%s,%s: text for feature '%s', language '%s' already stored",
               m_manuId, m_seriesId, m_baseArtNr, name, lang);
            continue;
         }
         for (ArticleFeatureLine li : feature.getDescription())
            if (!li.isEmpty())
               ft.append(li);
      }
   }

   /**
    * The first feature whose name key matches decides the result: if its value key differs, the
    * mismatch is logged and null is returned without searching further. Example: three features
    * and pos 2 probe 2, then 0 and 1. An empty list logs "not found" at once.
    */
   private Feature findFeature(String source, String lang, IntHolder pos, String name, String value) {
      //cyclic search starting at `pos`, which is advanced past each visited feature
      int count = m_features.size();
      for (int n = count; n > 0; --n) {
         if (pos.value == count)
            pos.value = 0;
         Feature f = m_features.get(pos.value++);
         if (f.getNameKey().equals(name)) {
            if (f.getValueKey().equals(value))
               return f;
            ofmlLog().infop("article %s,%s,%s: value of feature '%s' returned by %s('%s') differes from value already stored ('%s' != '%s').",
               m_manuId, m_seriesId, m_baseArtNr, name, source, lang, value, f.getValueKey());
            return null;
         }
      }
      ofmlLog().infop("article %s,%s,%s: feature '%s' returned by %s('%s') not found in stored feature list",
         m_manuId, m_seriesId, m_baseArtNr, name, source, lang);
      return null;
   }

   private void discardEmptyTrFeatureStrSets() {
      for (Feature feature : m_features) {
         feature.discardEmptyTrStrSets();
      }
   }

   private boolean hasNoPriceInformation() {
      // True only when both prices are Money.NULL; the pseudo-article flags depend on this.
      return m_purchasePrice.isNull() && m_salesPrice.isNull();
   }

   /**
    * Names that lack an undetermined-language entry get one in a mutable copy, holding the best
    * match for the languages, so consumers that read only that entry still find a name. Example:
    * names {de: "Gestell"} with languages [de] add UNDETERMINED: "Gestell". No match leaves the
    * names as they are.
    */
   private List<PriceComponent> convertPriceComponents(List<PriceCompData> comps, LanguageList languages) {
      languages = checkLanguageArgument(languages);
      int count = comps.size();
      if (count == 0)
         return Collections.emptyList();
      List<PriceComponent> res = new ArrayList<>(count);
      for (PriceCompData c : comps) {
         TranslationMap names = c.getNames();
         if (!names.containsKey(LanguageTag.UNDETERMINED)) {
            String nameText = names.lookup(languages, null);
            if (nameText != null) {
               TranslationMap cnames = names.asMutableMap();
               cnames.put(LanguageTag.UNDETERMINED, nameText);
               names = cnames;
            }
         }
         res.add(
            new PriceComponent(names, c.getValue()));
      }
      return res;
   }

   /**
    * The check needs a base number and a planning object; without either the article counts as
    * consistent. A failing OFML check is logged and also counts as consistent. A non-null reason
    * marks the article inconsistent and stores the reason.
    */
   private void checkConsistency(ObjectPath obj) {
      String reason;
      if (m_baseArtNr.isEmpty())
         reason = null;
      else if (obj == null)
         reason = null;
      else {
         try {
            Planning pla = getOFMLInterface(Planning.class, obj.getRoot());
            reason = pla.checkObjConsistency(obj);
         } catch (OFMLException e) {
            ofmlLog().warnp(e, "consistency check failed");
            reason = null; //log message and go on
         }
      }

      if (reason == null)
         resetInconsistency();
      else {
         setHasInconsistency(true);
         setInconsistencyReason(reason);
      }
   }

   private void applyPriceProfile(boolean addItem) {
      //no price profile handling
   }

   /**
    * A null set writes one empty element. Otherwise each language entry becomes one element with a
    * lang attribute, and text is written only when non-empty.
    */
   private void saveTrStrSet(BasketSaveContext context, String elementName, TrStrSet values)
      throws IOException
   {
      if (values == null) {
         context.startElement(elementName, ElementFormat.SingleLine);
         context.endElement();
      } else {
         for (int i = 0, count = values.getSize(); i != count; ++i) {
            String lang = values.getLang(i);
            String str = values.getStr(i);
            context.startElement(elementName, ElementFormat.SingleLine);
            context.attribute("lang", lang);
            if (!str.isEmpty())
               context.characters(str);
            context.endElement();
         }
      }
   }

   private void saveItemPriceComponents(BasketSaveContext context,
      String kind, List<PriceCompData> itemPriceComps)
      throws IOException
   {
      // The container is written even for an empty list, so both kinds always appear in the saved
      // item.
      context.startElement("itemPriceComponents", ElementFormat.MultiLine);
      context.attribute("type", kind);

      for (PriceCompData itemPriceComp : itemPriceComps) {
         context.startElement("priceComponent", ElementFormat.MultiLine);
         itemPriceComp.getValue().writeAttributes(context);
         itemPriceComp.getNames().write(context, "name");
         context.endElement();
      }
      context.endElement();
   }

   private Money sumUpPriceComponents(List<PriceCompData> comps) {
      // The sum starts at Money.NULL, so an empty list sums to NULL and not to a zero amount.
      Money sum = Money.NULL;
      for (PriceCompData comp : comps)
         sum = sum.add(comp.getValue());
      return sum;
   }

   private void savePriceComponents(BasketSaveContext context, List<PriceCompData> comps, Money price)
      throws IOException
   {
      // Scaling by 10^-2 makes each division give a percentage. Example: total 200 and component
      // 50 give 50 / 2.00 = 25.
      Decimal128 overallPrice = new Decimal128(price.getValue().scaleB(-2));
      // With a zero total, the list is written only if every component is zero, so the division
      // below never sees a zero divisor; one non-zero component means nothing is written.
      if (overallPrice.isZero()) {
         //confirm that all price components are also zero
         for (PriceCompData comp : comps) {
            if (comp.getValue().isNonZero())
               return;
         }
      }

      context.startElement("priceComponents", ElementFormat.MultiLine);
      for (PriceCompData comp : comps) {
         Money value = comp.getValue();
         Decimal128 percent;
         // Zero components are written as 0 percent without dividing.
         if (value.isZero()) {
            percent = Decimal128.ZERO;
         } else {
            assert value.getCurrency() == price.getCurrency();
            percent = value.getValue().divide(overallPrice);
         }

         context.startElement("priceComponent", ElementFormat.MultiLine);
         context.attribute("currency", "%");
         context.attribute("value", (Decimal)percent);
         comp.getNames().write(context, "name");
         context.endElement();
      }
      context.endElement();
   }

   private IOFMLContext getOFMLContext()
      throws
         OperationNotSupportedException,
         InconsistentStateException,
         ArticleDataNotFoundException,
         DataRegistrationException,
         OFMLException
   {
      // Planning articles use the planning context. Standalone ones need an item id that refers to
      // an OFMLArticleItem in the basket, and they use that item's catalog and OFML runtime. An
      // unknown id becomes InconsistentStateException.
      if (!m_orderId.isEmpty())
         return getPlanningContext();

      try {
         //Execution through the Item object assumes that the item is valid and the article data refers to the item.
         OFMLArticleItem item = (OFMLArticleItem)m_basket.getItem(m_itemId);
         return m_basket.getOFMLManager().getContext(
            item.getCatalog().getCatalogId(),
            item.getOFMLRuntime());
      } catch (UnknownItemIdException e) {
         throw new InconsistentStateException(e, "OFML article item not found for article data");
      }
   }

   private IOFMLContext getPlanningContext()
      throws OperationNotSupportedException
   {
      return m_basket.getOFMLManager().getPlanningContext();
   }

   private <T> T getOFMLInterface(Class<T> ifaceClass, ObjectPath obj)
      throws
         ObjectNotFoundException,
         NoSuchInterfaceException,
         OFMLException
   {
      return m_basket.getOFMLManager().getInterface(ifaceClass, obj);
   }

   private <T> T tryGetOFMLInterface(Class<T> ifaceClass, ObjectPath obj)
      throws
         ObjectNotFoundException,
         OFMLException
   {
      return m_basket.getOFMLManager().tryGetInterface(ifaceClass, obj);
   }

   private void resetInconsistency() {
      // Idempotent. The basket is told only when a non-null id exists and the basket is not
      // disposed.
      if (!m_hasInconsistency)
         return;
      m_hasInconsistency = false;
      m_inconsistencyReason = "";
      BItemId id = m_itemId;
      if (!id.isNull() && !m_basket.isDisposed())
         m_basket._removeInconsistency(id);
   }

   private void setHasInconsistency(boolean hasInconsistency) {
      // false delegates to resetInconsistency. Setting true again does nothing, so the basket
      // registers an item at most once per transition.
      if (!hasInconsistency) {
         resetInconsistency();
         return;
      }
      if (m_hasInconsistency)
         return;
      m_hasInconsistency = true;
      BItemId id = m_itemId;
      if (!id.isNull() && !m_basket.isDisposed())
         m_basket._addInconsistency(id);
   }

   private void setInconsistencyReason(String reason) {
      assert reason != null;
      m_inconsistencyReason = reason;
   }

   private LanguageList checkLanguageArgument(LanguageList languages) {
      // Every language-taking getter goes through this check, so none of them sees an empty list.
      if (languages == null)
         throw new NullArgumentException("languages");
      if (languages.isEmpty())
         languages = m_basket.getProject().getEffectiveLanguages();
      return languages;
   }

   /**
    * These setters are passed as callbacks to TranslatedText, which receives them with each map it
    * handles.
    */
   private void _setLabel(TranslationMap v) {
      m_label = v;
   }

   private void _setShortDescr(TranslationMap v) {
      m_shortDescr = v;
   }

   private void _setLongDescr(TranslationMap v) {
      m_longDescr = v;
   }

   private void _setFeatureDescr(TranslationMap v) {
      m_featureDescr = v;
   }

   /**
    * Final and changed in place, so the view from getAddStateCodes reflects every later change.
    */
   private final ArrayList<AddStateCode> m_addStateCodes = new ArrayList<>(2);
   /**
    * Order matters: findFeature searches cyclically in this order, and saveFeatures writes in it.
    */
   private final ArrayList<Feature> m_features = new ArrayList<>();
   private TranslationMap m_shortDescr = TranslationMap.EMPTY;
   private TranslationMap m_longDescr = TranslationMap.EMPTY;
   private TranslationMap m_featureDescr = TranslationMap.EMPTY;
   private PackagingInfo m_packInfo;
   /**
    * null means unknown: invalidated, or a fetch failed after the field was cleared.
    */
   private ImmutableList<TaxInfo> m_taxInfo;
   private ImmutableList<PriceCompData> m_purchasePriceComponents = Immutable.emptyList();
   private ImmutableList<PriceCompData> m_salesPriceComponents = Immutable.emptyList();
   private Money m_purchasePrice = Money.NULL;
   private Money m_salesPrice = Money.NULL;
   private TranslationMap m_label = TranslationMap.EMPTY;
   private LocalDate m_priceDate;
   /**
    * Opaque per-article object set by callers and dropped by clearCache.
    */
   private Object m_propCache;
   private String m_baseArtNr = "", m_finalArtNr = "", m_varCode = "", m_ofmlVarCode = "";
   private String m_mtid = "";
   private String m_manuId = "", m_seriesId = "";
   private String m_artSrc = "", m_accountGrp = "", m_ctrlCode = "", m_prodHier = "";
   /**
    * null means no property variant code, which is not the same as an empty one.
    */
   private String m_propVarCode = null;
   private String m_inconsistencyReason = "";
   /**
    * Stays NULL until setItemId, and inconsistency registration waits for a non-null id.
    */
   private BItemId m_itemId = BItemId.NULL;
   private Boolean m_salesOnly; //null if undefined
   private boolean m_pseudoArticle; //only used if no price information is present
   private boolean m_nonOfferArticle; //dito
   private boolean m_nonOrderArticle; //dito
   private boolean m_useFinalArtNr;
   private boolean m_hasInconsistency;
   private boolean m_discountable = true; //only valid if there is price information
   private UnitOfMeasure m_orderUnit;
   private PackageId m_pkgName, m_progId;
   private String m_region = "";
   /**
    * Empty for standalone articles; fixed at construction, it selects the mode for the object's
    * whole life.
    */
   private final String m_orderId;
   private OrderItemType m_type;
   /**
    * True once data is loaded, copied or read; it stops updateCache from loading again.
    */
   private boolean m_cached;
   private ProductDbType m_pdbType = ProductDbType.Undefined;
   private final Basket m_basket;
   private ArticleDescriptionMode m_descrDisplMode = ArticleDescriptionMode.Short;
   private ImmutableList<ArticleClassification> m_articleClassifications = Immutable.emptyList();
   private GLDFInfo m_gldfInfo;


   /**
    * One article feature, identified by its name and value keys with fixed flags. Per-language
    * name, value and description texts are added over time as further languages load.
    */
   private static final class Feature {
      private final String m_nameKey;
      private final String m_valueKey;
      private final Flags<ArticleFeatureFlag> m_flags;
      /**
       * Created lazily by insertNameText, and set back to null when every string in it is empty.
       */
      private TrStrSet m_names; // language to feature name text
      private TrStrSet m_values; // language to feature value text
      private FeatureTexts m_texts; // feature descriptions per language

      Feature(String nameKey, String valueKey, Flags<ArticleFeatureFlag> flags) {
         assert nameKey != null;
         assert valueKey != null;
         assert flags != null;

         m_nameKey = nameKey;
         m_valueKey = valueKey;
         m_flags = flags;
      }

      Feature(String nameKey, String valueKey, TrStrSet names, TrStrSet values,
         FeatureTexts texts, Flags<ArticleFeatureFlag> flags)
      {
         assert nameKey != null;
         assert valueKey != null;
         assert flags != null;

         m_nameKey = nameKey;
         m_valueKey = valueKey;
         m_names = names;
         m_values = values;
         m_texts = texts;
         m_flags = flags;
      }

      String getNameKey() {
         return m_nameKey;
      }

      String getValueKey() {
         return m_valueKey;
      }

      TrStrSet getNames() {
         return m_names;
      }

      TrStrSet getValues() {
         return m_values;
      }

      String getNameText(LanguageList languages) {
         // A feature with no name texts yields "", never null.
         if (m_names == null)
            return "";
         return m_names.get(languages);
      }

      String getValueText(LanguageList languages) {
         if (m_values == null)
            return "";
         return m_values.get(languages);
      }

      Flags<ArticleFeatureFlag> getFlags() {
         return m_flags;
      }

      void insertNameText(String lang, String name) {
         // The set is created on the first insert, so features with no texts keep null.
         if (m_names == null)
            m_names = new TrStrSet();
         m_names.insert(lang, name);
      }

      void insertValueText(String lang, String value) {
         if (m_values == null)
            m_values = new TrStrSet();
         m_values.insert(lang, value);
      }

      // Discard the text array if the array exists but all elements of the array are empty strings.
      void discardEmptyTrStrSets() {
         if (m_names != null && isEmptyTrStrSet(m_names))
            m_names = null;
         if (m_values != null && isEmptyTrStrSet(m_values))
            m_values = null;
      }

      /**
       * A set with no entries also counts as empty and is discarded.
       */
      private boolean isEmptyTrStrSet(TrStrSet trstrs) {
         for (int ns = trstrs.getSize(), ix = 0; ix != ns; ++ix) {
            if (!trstrs.getStr(ix).isEmpty())
               return false;
         }
         return true;
      }
   }

   /**
    * The description texts of one feature, one entry per language; append rejects a second entry
    * for the same language.
    */
   static final class FeatureTexts extends ArrayList<FeatureText> {
      private static final long serialVersionUID = 8209948935956135596L;

      @Override
      public FeatureTexts clone() {
         return (FeatureTexts)super.clone();
      }

      @Override
      public boolean equals(Object obj) {
         // Equality also requires the other object to be a FeatureTexts, not just any list with
         // the same elements.
         return obj instanceof FeatureTexts && super.equals(obj);
      }

      @Override
      public int hashCode() {
         return super.hashCode();
      }

      //returns new feature text or null if there is
      // already a feature text for `lang`
      FeatureText append(String lang) {
         for (FeatureText t : this) {
            if (t.m_lang.equals(lang))
               return null;
         }
         FeatureText ft = new FeatureText(lang);
         add(ft);
         return ft;
      }

      FeatureText find(LanguageList languages) {
         // Languages are tried in list order, so the earliest language with a text wins.
         for (String lang : languages) {
            for (FeatureText text : this)
               if (text.m_lang.equals(lang))
                  return text;
         }
         return null;
      }

      void save(BasketSaveContext context)
         throws IOException
      {
         for (FeatureText text : this)
            text.save(context);
      }
   }

   /**
    * The description lines of one feature in one language, each a name and value field pair.
    */
   static final class FeatureText {
      private final String m_lang;
      private ArticleFeatureLine[] m_lines;

      FeatureText(String lang) {
         assert lang != null;
         m_lang = lang;
         m_lines = NO_LINES;
      }

      private FeatureText(String lang, ArticleFeatureLine[] lines) {
         m_lang = lang;
         // A non-empty array is cloned, so the caller's array stays separate from this object.
         m_lines = lines.length != 0 ? lines.clone() : lines;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof FeatureText))
            return false;
         FeatureText ft = (FeatureText)obj;
         return m_lang.equals(ft.m_lang) && Arrays.equals(m_lines, ft.m_lines);
      }

      @Override
      public int hashCode() {
         // Built from the same two fields as equals, so equal texts hash alike.
         int h = 371 + m_lang.hashCode();
         h = 53 * h + Arrays.hashCode(m_lines);
         return h;
      }

      List<ArticleFeatureLine> getLines() {
         return Immutable.wrap(m_lines);
      }

      void append(ArticleFeatureLine line) {
         assert line != null;
         // Each append builds a new array and never writes into the old one, so arrays handed out
         // earlier by getLines stay unchanged.
         ArticleFeatureLine[] lines = m_lines;
         int len = lines.length;
         lines = Arrays.copyOf(lines, len + 1);
         lines[len] = line;
         m_lines = lines;
      }

      void save(BasketSaveContext context)
         throws IOException
      {
         // Each line is written as descrField0 for the name and descrField1 for the value.
         context.startElement("descrText", ElementFormat.MultiLine);
         context.attribute("lang", m_lang);
         for (ArticleFeatureLine line : m_lines) {
            context.startElement("descrLine", ElementFormat.MultiLine);

            context.startElement("descrField0", ElementFormat.SingleLine);
            context.characters(line.getName());
            context.endElement();

            context.startElement("descrField1", ElementFormat.SingleLine);
            context.characters(line.getValue());
            context.endElement();

            context.endElement();
         }
         context.endElement();
      }

      private static final ArticleFeatureLine[] NO_LINES = new ArticleFeatureLine[0];
   }

   /**
    * One named price part. The names are stored in immutable form, and null names become an empty
    * map; only the value can change, through setValue.
    */
   static final class PriceCompData {
      PriceCompData(TranslationMap names, Money value) {
         assert value != null;

         m_names = names != null ? names.asImmutableMap() : TranslationMap.EMPTY;
         m_value = value;
      }

      TranslationMap getNames() {
         return m_names;
      }

      String getName(LanguageList languages) {
         return m_names.lookup(languages, "");
      }

      void setValue(Money value) {
         assert value != null;
         m_value = value;
      }

      Money getValue() {
         return m_value;
      }

      private final TranslationMap m_names;
      private Money m_value;
   }

   private static String makeFeatureId(int id) {
      // Example: 7 gives "feature.7", the form used in id, nameText, valueText and descrText
      // attributes.
      return "feature." + id;
   }

   private static void storeText(TranslationMap map, LanguageTag lang, String text, Consumer<TranslationMap> setter) {
      // A null or empty text is not stored, and an existing text for the language is kept.
      if (!Strings.gIsNullOrEmpty(text)) //don't store empty texts
         TranslatedText.putIfAbsent(map, lang, text, setter);
   }

   private static String concatenateLines(List<String> lines) {
      // Lines are joined with single newlines and no trailing one. Example: ["a","b"] gives
      // "a\nb", and an empty list gives "".
      StringBuilder b = new StringBuilder(32);
      boolean first = true;
      for (String line : lines) {
         if (first)
            first = false;
         else
            b.append('\n');
         b.append(line);
      }
      return b.toString();
   }

   private static String concatenateFeatureDescr(List<ArticleFeatureLine> lines) {
      // Each line adds its own text through appendTo, with newlines between lines.
      StringBuilder b = new StringBuilder(128);
      boolean first = true;
      for (ArticleFeatureLine line : lines) {
         if (first)
            first = false;
         else
            b.append('\n');
         line.appendTo(b);
      }
      return b.toString();
   }

   private static void mdUpdate(MessageDigest md, int i) {
      // The four bytes go in big-endian order. Example: 258 gives 00 00 01 02.
      byte[] b = new byte[] { (byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte)i };
      md.update(b);
   }

   private static void mdUpdate(MessageDigest md , String s) {
      // The string is written as UTF-8 bytes plus a zero byte. Example: "ab" then "c" hashes
      // differently from "a" then "bc".
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      md.update(b);
      md.update((byte)0); //prevent spoofing of string boundaries
   }



   //---
   //global types, helpers
   //---

   @SuppressWarnings("deprecation")
   private static TranslationMap textSetToMap(TrStrSet mtextSet) {
      switch (mtextSet.getSize()) {
         case 0: {
            return TranslationMap.EMPTY;
         }
         case 1: {
            try {
               LanguageTag lang = LanguageTag.getInstance(mtextSet.getLang(0));
               return TranslationMap.singletonMap(lang, mtextSet.getStr(0));
            } catch (IllegalArgumentException e) {
               //fallback without language tag
               return TranslationMap.singletonMap(mtextSet.getStr(0));
            }
         }
         default:
            TranslationMap map = new TranslationMap(mtextSet.getSize());
            for (int i = 0, max = mtextSet.getSize(); i < max; i++) {
               LanguageTag lang;
               try {
                  lang = LanguageTag.getInstance(mtextSet.getLang(i));
               } catch (IllegalArgumentException ex) {
                  continue;
               }
               map.put(lang, mtextSet.getStr(i));
            }
            return map;
      }
   }
}
