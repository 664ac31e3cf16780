package egr.eai.impl.ws.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.DescrType;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.IAddTextViewItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IComposableGeometryItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.ITextManager;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.MergeMode;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IManufacturerInfo;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.ofml.OFMLException;
import egr.eai.project.IProject;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.util.CatalogId;
import egr.eai.ws.BasicWebService;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Predicates;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.jws.WebService;

@WebService(
	name = "Basket",
	targetNamespace = "http://basket.ws.eai.egr/",
	serviceName = "BasketService")
public class BasketWebService extends BasicWebService<BasketServiceFault> {

	/** Builds the {@code ItemProperties} of the given view item. */
	private ItemProperties getItemProperties(BasicWebService.CallContext context,
			IBasketView view, IBasketViewItem item, GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		ItemType itemType = item.getItemType();
		ItemProperties properties = new ItemProperties();
		properties.itemId = item.getItemId().toString();
		properties.itemType = BasketItemType.convert(itemType);
		properties.label = item.getLabel(options.pdLangs).toPlainString(); //ws_entityLabel
		if (options.getPositionNumbersEnabled()) {
			properties.positionNumber = item.getPositionNumber().toString(); // ws_entityPositionNumber
		}
		IBasket basket = view.getBasket();
		properties.tmRows = getTextManagerRows(context, basket, item, options); // ws_entityTxtMngTableRows
		properties.tmDescription = getTextManagerDescription(basket, item, options); // ws_entityTxtMngDescription
		// composableGeometries is created lazily and stays null when no referenced item is
		// composable.
		for (IBasketItem referencedItem : getReferencedBasketItems(view, item)) {
			if (referencedItem instanceof IComposableGeometryItem cGItem) {
				ComposableGeometryProperties cGProperties = new ComposableGeometryProperties();
				cGProperties.itemId = referencedItem.getItemId().toString();
				cGProperties.enabled = cGItem.isComposeEnabled(); // ws_composableGeometryEnabled
				cGProperties.position = WSVector3.convert(cGItem.getPosition());
				cGProperties.rotation = WSRotation.convert(cGItem.getRotation());
				if (cGItem.isScalable()) {
					// the scale is only reported for scalable items
					cGProperties.scale = WSVector3.convert(cGItem.getScale());
				}
				URI g = cGItem.getGeometry();
				// A missing geometry is sent as an empty string.
				cGProperties.geometry = g != null ? g.toString() : ""; // ws_composableGeometryFile
				if (properties.composableGeometries == null) {
					properties.composableGeometries = new ArrayList<>();
				}
				properties.composableGeometries.add(cGProperties); // ws_entityComposableGeometry
			}
		}
		if (item instanceof IFolderViewItem folderItem) {
			FolderProperties folderProperties = new FolderProperties();
			folderProperties.setName(folderItem, options); // ws_entityFolderName
			folderProperties.showSubTotal = Boolean.valueOf(folderItem.getShowSubTotal()); // ws_entityFolderShowSubTotal
			properties.folder = folderProperties; // ws_entityFolder
		}
		if (item instanceof IArticleViewItem articleItem) {
			properties.article = getArticleProperties(context, view, articleItem, Optional.empty(), options);  // ws_entityArticle
		}
		// The set article ID is reported for every item type.
		properties.setArticleId = item.getSetArticleId().toString(); // ws_entitySetArticleId
		if (itemType == ItemType.SetArticle) {
			// An item of type SetArticle is expected to wrap an ISetArticleItem; the cast fails
			// otherwise.
			ISetArticleItem setArticleItem = (ISetArticleItem)item.getBasketItem();
			SetArticleProperties setArticleProperties = new SetArticleProperties();
			boolean collapsed = setArticleItem.isSetArticleCollapsed(view);
			setArticleProperties.collapsed = collapsed; // ws_entitySetArticleCollapsed
			// Collapsed set articles report no part IDs; both lists stay null.
			if (!collapsed) {
				setArticleProperties.partIds = toStringList(
						getViewItemIds(view, setArticleItem.getSetArticlePartIds())); // ws_entitySetArticlePartIds
				setArticleProperties.allPartIds = toStringList(
						getViewItemIds(view, setArticleItem.getAllSetArticlePartIds())); // ws_entitySetArticleAllPartIds
			}
			properties.setArticle = setArticleProperties; // ws_entitySetArticle
		}
		if (item instanceof IAddTextViewItem textItem) {
			TextItemProperties textItemProperties = new TextItemProperties();
			textItemProperties.setText(textItem, options); // ws_entityTextItemText
			properties.textItem = textItemProperties; // ws_entityTextItem
		}
		return properties;
	}

	/**
	 * Builds the article part of the item properties. decimalQuantity is empty for top-level items
	 * and set for sub-articles of a compact aggregate.
	 */
	private ArticleProperties getArticleProperties(BasicWebService.CallContext context,
			IBasketView basketView, IArticleViewItem item, Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		ArticleProperties properties = new ArticleProperties();
		CatalogId catalogId = item.getCatalogId();
		// An item without a catalog reports an empty string.
		properties.catalogId = catalogId != null ? catalogId.toString() : ""; // ws_articleCatalog
		LanguageList pdLangs = options.pdLangs;
		properties.manufacturerId = item.getManufacturerId(); // ws_articleManufacturerId
		properties.manufacturerName = WSDisplayText.convert(item.getManufacturerName(pdLangs)); // ws_articleManufacturer
		properties.seriesId = item.getSeriesId(); // ws_articleSeriesId
		properties.seriesName = WSDisplayText.convert(item.getSeriesName(pdLangs)); // ws_articleSeries
		setProductInfo(properties, item.getProductInfo());
		properties.baseArticleNumber = getArtNr(context, item, ArtSpecType.Base); // ws_articleBaseNumber
		properties.finalArticleNumber = getArtNr(context, item, ArtSpecType.Final); // ws_articleFinalNumber
		properties.variantCode = getArtNr(context, item, ArtSpecType.VarCode); // ws_articleVariantCode
		IBasketItem basketItem = item.getBasketItem();
		// Stays null for non-OFML articles; this null later skips the OFML-only update and
		// geometry block.
		IOFMLArticleItem ofmlArticleItem = null;
		if (basketItem instanceof IOFMLArticleItem t) {
			ofmlArticleItem = t;
			properties.ofmlVariantCode = getArtNr(context, ofmlArticleItem, ArtSpecType.OFMLVarCode);  // ws_articleOfmlVariantCode
			if (options.getAddStateCodesEnabled()) {
				properties.addStateCodes = Immutable.copy(ofmlArticleItem.getAddStateCodes()); // ws_articleOfmlAddStateCodes
			}
			properties.useFinalArticleNumber = Boolean.valueOf(ofmlArticleItem.getUseFinalArtNr()); //ws_entityOfmlUseFinalArticleNumber
		}
		properties.setDescription(item, options); // ws_articleDescription
		// Read once so the price fields and priceInfo are both gated by the same answer.
		boolean isReturnOfPriceInfoEnabled = isReturnOfPriceInfoEnabled(context);
		if (isReturnOfPriceInfoEnabled) {
			properties.setPrice(context, item, options); // ws_articleUnitPrice, ws_articlePrice and ws_articleCurrency
			properties.priceDateSupported = Boolean.valueOf(item.isPriceDateSupported()); // ws_price_date_supported
			properties.priceDateEditable = Boolean.valueOf(item.isPriceDateEditable()); // ws_price_date_editable
			properties.priceDate = item.getPriceDate(); // ws_price_date
		}
		properties.quantity = xsDecimal(item.getQuantity()); // ws_articleQuantity
		properties.setInactivePositionStateState(item, options); // ws_articleIactivePositionState (not to be confused with ws_is_inactive!)
		properties.setInconsistency(context, item, options);
		if (isReturnOfPriceInfoEnabled) {
			properties.priceInfo = getPriceInfo(item, decimalQuantity, options); // ws_articlePriceInfo
		}
		properties.packagingInfo = getPackagingInfo(item); // ws_articlePackagingInfo
		properties.pseudoArticle = item.isPseudoArticle(); // ws_entityIsPseudoArticle
		properties.nonOfferArticle = item.isNonOfferArticle(); // ws_entityIsNonOfferArticle
		properties.nonOrderArticle = item.isNonOrderArticle(); // ws_entityIsNonOrderArticle
		if (options.getArticleClassifications()) {
			properties.articleClassifications = getArticleClassifications(item); // ws_articleClassifications
		}
		// Update state, geometry ID and the GLDF hint are only reported in MergeMode.None.
		if (ofmlArticleItem != null && basketView.getMergeMode() == MergeMode.None) {
			// ws_entityOfmlUpdateState; only if mode = MergeMode.None
			properties.ofmlUpdateState = ofmlArticleItem.getKnownUpdateState();
			// ws_entityGeometryId; only if mode = MergeMode.None
			try {
				// With OnlyIfKnown the checksum may be null; geometryId then stays unset.
				Digest checksum = ofmlArticleItem.getGeometryChecksum(new Flags(
						GeometryChecksumFlag.IncludeSubArticles,
						GeometryChecksumFlag.OnlyIfKnown,
						GeometryChecksumFlag.WithTransformation));
				if (checksum != null) {
					properties.geometryId = checksum.toBase64URL();
				}
			} catch (DataRegistrationException | DatabaseException | OFMLException
					| ArticleDataNotFoundException | ArticleMigrationRequiredException
					| ArticleInstantiationException e) {
				// A failed checksum is only logged at debug level; the remaining properties are
				// still returned.
				log(context).debug(e);
			}
			properties.hasGLDFInfoHint = ofmlArticleItem.getHasGLDFInfoHint(); // ws_articleHasGLDFInfoHint
		}
		// ws_articleSubArticles
		properties.subArticles = basketView.getMergeMode().isCompact()
			? this.getSubArticleProperties(context, basketView, item, decimalQuantity, options)
			: Immutable.emptyList();
		return properties;
	}

	/** Returns the price info of {@code item}, or {@code null} if price info is not enabled. */
	private WSPriceInfo getPriceInfo(IArticleViewItem item,
			Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		// priceInfo stays null unless the caller asked for it.
		if (!options.isPriceInfoEnabled()) {
			return null;
		}
		try {
			String pricingProcedureName = options.getPricingProcedureName();
			DispRef<? extends ICalculation> calculationRef = getItemCalculation(item, pricingProcedureName);
			try {
				// The effective quantity is guessed when an outer quantity is passed in
				// (sub-articles of a compact aggregate), for set article parts, and for inactive
				// positions under the chosen pricing procedure.
				return getPriceInfo(calculationRef.get(),
						decimalQuantity.isPresent()
						|| item.isSetArticlePart()
						|| item.isInactivePosition(pricingProcedureName),
						decimalQuantity,
						options);
			} finally {
				// Disposed in finally so the calculation reference is released even when building
				// the price info throws.
				calculationRef.dispose();
			}
		} catch (FeatureNotEnabledException e) {
			// The missing feature is reported to the client as a service fault carrying the same
			// message.
			throw new BasketServiceFault(e.getMessage());
		}
	}

	private WSPriceInfo getPriceInfo(ICalculation calculation, boolean guessEffectiveQuantity,
			Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws InconsistentStateException {
		return WSPriceInfo.convert(
				calculation.getPriceInfo(
						guessEffectiveQuantity,
						decimalQuantity,
						options._extraPriceInfoSelectors));
	}

	private List<WSTxtMngRow> getTextManagerRows(BasicWebService.CallContext context, IBasket basket,
			Object owner, GetItemPropertiesOptions options) throws InconsistentStateException {
		// When rows are omitted the text manager is not consulted at all.
		return options.getOmitTextManagerRows()
				? Immutable.emptyList() // IEmptyListOf<WSTxtMngRow>
				: this.getTextManagerRows(context, owner, basket.getArticleTextManager(), options);
	}

	/**
	 * Returns one row per text manager table row of owner, minus skipped rows.
	 */
	private List<WSTxtMngRow> getTextManagerRows(BasicWebService.CallContext context,
			Object owner, ITextManager articleTextManager, TextManagerOptions options)
			throws InconsistentStateException {
		List<TMRow> presentationTableRows = articleTextManager.getTableRows(owner);
		// Capacity is an upper bound, since rows may be skipped.
		ArrayList<WSTxtMngRow> arrayList = new ArrayList<>(presentationTableRows.size());
		// OmitRow drops product data rows entirely. Omit (checked in getTextManagerRowTexts) keeps
		// the row but gives it no texts.
		final boolean omitProductDataTexts = options.getProductTextMode() == TMProductTextMode.OmitRow;
		for (TMRow textManagerRow : presentationTableRows) {
			try {
				if (omitProductDataTexts && textManagerRow.getTextType().isProductDataText()) {
					continue;
				}
				String textId = textManagerRow.getTextId();
				arrayList.add(new WSTxtMngRow(
						textId,
						textManagerRow.isReadOnly(),
						articleTextManager.isTextVisible(owner, textId),
						this.getTextManagerRowTexts(owner, articleTextManager, textManagerRow, options)));
			} catch (ArgumentException e) {
				log(context).debug(e);
			}
		}
		return arrayList;
	}

	/**
	 * Returns the texts of one row: a single undetermined-language text in Single mode, otherwise
	 * one entry per language.
	 */
	private List<WSTxtMngText> getTextManagerRowTexts(Object owner, ITextManager textManager,
			TMRow textManagerRow, TextManagerOptions options)
			throws ArgumentException, InconsistentStateException {
		TMProductTextMode mode = options.getProductTextMode();
		if (textManagerRow.getTextType().isProductDataText()
				&& mode == TMProductTextMode.Omit) {
			return Immutable.emptyList(); // IEmptyListOf<WSTxtMngText>
		}
		String textId = textManagerRow.getTextId();
		TMLanguageMode languageMode = options.getLanguageMode();
		LanguageList languages = options.getLanguages();
		ImmutableList<WSTxtMngText> result = Immutable.emptyList(); // IEmptyListOf<WSTxtMngText>
		if (languageMode == TMLanguageMode.Single) {
			PMLText maybeText = textManager.getText(owner, textId, languages, mode);
			if (!maybeText.isEmpty()) {
				// The single resolved text is reported under the undetermined tag rather than a
				// concrete language.
				final LanguageTag langTagUnd = LanguageTag.UNDETERMINED;
				result = Immutable.singletonList(new WSTxtMngText(langTagUnd, maybeText, options));
			}
		} else {
			PMLTextMap map = textManager.getText(owner, textId, mode);
			// In Alpha2 mode, tags that are not ISO 639 alpha-2 compatible are removed. A mutable
			// map is taken only when at least one tag must go; otherwise the map is used as is.
			if (languageMode == TMLanguageMode.Alpha2
					&& !map.keySet().stream().allMatch(LanguageTag::isISO639Alpha2Compatible)) {
				map = map.asMutableMap();
				for (Iterator<LanguageTag> itr = map.keySet().iterator(); itr.hasNext(); ) {
					if (!itr.next().isISO639Alpha2Compatible()) {
						itr.remove();
					}
				}
			}
			result = Immutable.map(map.entrySet(), e -> new WSTxtMngText(e, options));
		}
		return result;
	}

	/**
	 * Returns an empty description unless the options request at least one description type.
	 */
	@SuppressWarnings("deprecation")
	private WSDisplayText getTextManagerDescription(IBasket basket, Object owner,
			GetItemPropertiesOptions options) throws InconsistentStateException {
		PMLText text;
		Flags descriptionMode = options.getTextManagerDescriptionMode();
		// A mode holding nothing but PreferUserDescr asks for no description at all, so the text
		// manager is not queried and the description is empty.
		if (descriptionMode.reset(DescrType.PreferUserDescr).isEmpty()) { // ignore PreferUserDescr
			text = PMLText.EMPTY;
		} else {
			// PreferUserDescr is added only after the emptiness test, so this option can never
			// start a lookup on its own.
			if (options.getPreferUserDescriptions()) {
				descriptionMode = descriptionMode.set(DescrType.PreferUserDescr);
			}
			text = basket.getArticleTextManager().getDescription(
					owner,
					descriptionMode,
					options.pdLangs.withDefault());
		}
		return WSDisplayText.convert(text, options); // ws_articleDescription
	}

	/**
	 * Validates ids and returns a matcher for them. Invalid IDs throw ArgumentException naming
	 * paramName.
	 */
	@SuppressWarnings("deprecation")
	private static Predicate<String> getIdTestPredicate(List<String> ids, String paramName,
			Predicate<String> validateId) throws ArgumentException {
		// Every ID is validated first, so one bad ID fails the whole call before any filter is
		// built.
		if (!ids.stream().allMatch(validateId)) {
			throw new ArgumentException(paramName, "invalid ID"); //$NON-NLS-1$
		}
		// An empty list means no filter: every ID passes. One ID is matched with equals, several
		// through a set.
		switch (ids.size()) {
		case 0:
			return Predicates.alwaysTrue();
		case 1:
			return ids.get(0)::equals;
		default:
			return Immutable.asSet(ids)::contains;
		}
	}

	/** Return a list of {@code WSManufacturerInfo}s. Each element represents a manufacturer ID
	 *  that passes {@code isIncludedManufacturerId}. If series info is requested, the element
	 *  also includes a list of associated {@code WSSeriesInfo}s for the series IDs that pass
	 *  {@code isIncludedSeriesId}.
	 * @param usedArticleAdapters the used articles in the operating basket; if {@code null},
	 * 	the manufacturers and series known to the package manager are used instead
	 * @throws ArgumentException
	 */
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	private static List<WSManufacturerInfo> getManufacturerInfo(BasicWebService.CallContext context,
			Stream<ArticleItemAdapter> usedArticleAdapters,
			Predicate<String> isIncludedManufacturerId, Predicate<String> isIncludedSeriesId,
			GetManufacturerInfoOptions options)
			throws BasketServiceFault, ArgumentException, InconsistentStateException {
		IProject project = context.getProject();
		// With allLanguages an empty language list is used; otherwise the project languages plus
		// the default.
		LanguageList dsrLangs = options.allLanguages ? LanguageList.EMPTY : //
			project.getEffectiveLanguages().withDefault();
		HashMap<String, WSManufacturerInfo> mMap = new HashMap<>();
		if (usedArticleAdapters != null) {
			HashMap<String, HashMap<String, WSSeriesInfo>> msMap = new HashMap<>();
			for (Iterator<ArticleItemAdapter> itr = usedArticleAdapters.iterator(); itr.hasNext(); ) {
				final ArticleItemAdapter articleManager = itr.next();
				String manufacturerId = articleManager.getManufacturerId();
				// Articles without a manufacturer ID are ignored.
				if (manufacturerId.isEmpty() || !isIncludedManufacturerId.test(manufacturerId)) {
					continue;
				}
				WSManufacturerInfo mElem = mMap.get(manufacturerId);
				if (mElem == null) {
					mElem = new WSManufacturerInfo(manufacturerId); // ws_manufacturerInfo
					if (options.manufacturerName) {
						// Note: this computes the manufacturer name for mElem
						mElem.setManufacturerName(articleManager.getManufacturerName(), dsrLangs); // ws_manufacturerInfoName
					}
					mMap.put(manufacturerId, mElem);
				}
				// The manufacturer is already recorded at this point, so an empty or excluded
				// series only drops the series, not the manufacturer.
				if (options.seriesInfo) {
					String seriesId = articleManager.getSeriesId();
					if (seriesId.isEmpty() || !isIncludedSeriesId.test(seriesId)) {
						continue;
					}
					HashMap<String, WSSeriesInfo> sMap = msMap.computeIfAbsent(
							manufacturerId,
							(s) -> new HashMap<>());
					WSSeriesInfo sElem = sMap.get(seriesId);
					if (sElem == null) {
						sElem = new WSSeriesInfo(seriesId);
						if (options.seriesName) {
							// Note: this computes the series name for sElem
							sElem.setSeriesName(articleManager.getSeriesName(), dsrLangs);
						}
						sMap.put(seriesId, sElem);
					}
				}
			}
			// Manufacturers with no included series get an empty list rather than null.
			for (WSManufacturerInfo e : mMap.values()) {
				HashMap<String, WSSeriesInfo> sMap = msMap.get(e.manufacturerId);
				e.seriesInfos = sMap != null ? WSSeriesInfo.getSortedList(sMap.values())
						: Immutable.emptyList();
			}
		} else {
			IPackageManager packageManager = project.getPackageManager();
			// The raw cast only retypes the set of known IDs for iteration.
			for (String manufacturerId : (Set<String>) (Set) packageManager.getKnownManufacturerIds()) {
				if (!isIncludedManufacturerId.test(manufacturerId)) {
					continue;
				}
				WSManufacturerInfo mElem = mMap.computeIfAbsent(manufacturerId, (id) -> {
					WSManufacturerInfo elem = new WSManufacturerInfo(id); // ws_manufacturerInfo
					if (options.manufacturerName) {
						elem.setManufacturerName(packageManager.getManufacturerName(id), dsrLangs); // ws_manufacturerInfoName
					}
					return elem;
				});
				if (!options.seriesInfo) {
					continue;
				}
				HashMap<String, WSSeriesInfo> sMap = new HashMap<>();
				for (String seriesId : (Set<String>) (Set) packageManager.getKnownSeriesIds(manufacturerId)) {
					if (!isIncludedSeriesId.test(seriesId)) {
						continue;
					}
					sMap.computeIfAbsent(seriesId, (id) -> {
						WSSeriesInfo elem = new WSSeriesInfo(id);
						if (options.seriesName) {
							elem.setSeriesName(packageManager.getSeriesName(manufacturerId, id), dsrLangs);
						}
						return elem;
					});
				}
				mElem.seriesInfos = WSSeriesInfo.getSortedList(sMap.values());
			}
		}
		// Config fields are filled for every collected manufacturer. One without package manager
		// info keeps them unset.
		if (options.manufacturerConfig) {
			IPackageManager packageManager = project.getPackageManager();
			for (WSManufacturerInfo mi : mMap.values()) {
				IManufacturerInfo dsrMi = packageManager.getManufacturerInfo(mi.manufacturerId);
				if (dsrMi != null) {
					mi.concernId = dsrMi.getConcernId(); // ws_manufacturerInfoConcernId
					mi.supplierId = dsrMi.getSupplierId(); // ws_manufacturerInfoSupplierId
					mi.priceProfileRegionId = dsrMi.getPriceProfileRegionId(); // ws_manufacturerInfoPricingRegionId
					if (options.distributorName) {
						// ws_manufacturerInfoDistributorName
						setDSRText(dsrMi, "distributor_name", dsrLangs, (t) -> mi.distributorName = t); //$NON-NLS-1$
					}
					if (options.copyright) {
						// ws_manufacturerInfoCopyright
						setDSRText(dsrMi, "copyright", dsrLangs, (t) -> mi.copyright = t); //$NON-NLS-1$
					}
					if (options.address) {
						// ws_manufacturerInfoAddressName
						setDSRText(dsrMi, "address.name", dsrLangs, (t) -> mi.addressName = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressStreet
						setDSRText(dsrMi, "address.street", dsrLangs, (t) -> mi.addressStreet = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressCity
						setDSRText(dsrMi, "address.city", dsrLangs, (t) -> mi.addressCity = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressState
						setDSRText(dsrMi, "address.state", dsrLangs, (t) -> mi.addressState = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressPOBox
						setDSRText(dsrMi, "address.postbox", dsrLangs, (t) -> mi.addressPOBox = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressZIP
						setDSRText(dsrMi, "address.zip", dsrLangs, (t) -> mi.addressZIP = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressCountry
						setDSRText(dsrMi, "address.country", dsrLangs, (t) -> mi.addressCountry = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressEMail
						setDSRText(dsrMi, "address.email", dsrLangs, (t) -> mi.addressEMail = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressPhone
						setDSRText(dsrMi, "address.tel", dsrLangs, (t) -> mi.addressPhone = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressFAX
						setDSRText(dsrMi, "address.fax", dsrLangs, (t) -> mi.addressFAX = t); //$NON-NLS-1$
						// ws_manufacturerInfoAddressWWW
						setDSRText(dsrMi, "address.www", dsrLangs, (t) -> mi.addressWWW = t); //$NON-NLS-1$
					}
					if (options.externalCatalog) {
						URI externalCatalogURL = dsrMi.getExternalCatalogURL();
						// The catalog name is only looked up when a catalog URL exists.
						if (externalCatalogURL != null) { // ws_manufacturerInfoExtCatalogURL
							mi.externalCatalogURL = externalCatalogURL.toASCIIString();
							// ws_manufacturerInfoExtCatalogName
							setDSRText(dsrMi, "external_catalog.name", dsrLangs, (t) -> mi.externalCatalogName = t); //$NON-NLS-1$
						}
					}
				}
			}
		}
		// Output is sorted, so HashMap iteration order never reaches the caller.
		return WSManufacturerInfo.getSortedList(mMap.values());
	}

	/**
	 * Resolves a translated value of the manufacturer info by key and hands the resulting display
	 * texts to setter.
	 */
	private static void setDSRText(IManufacturerInfo dsrMi, String key, LanguageList dsrLangs,
			Consumer<List<WSDisplayText>> setter) {
		WSDisplayText.setDisplayText(dsrMi.getTranslatedValue(key), dsrLangs, setter);
	}

	@SuppressWarnings("deprecation")
	private List<ArticleProperties> getSubArticleProperties(BasicWebService.CallContext context,
			IBasketView basketView, IArticleViewItem item, Optional<Decimal64> decimalQuantity,
			GetItemPropertiesOptions options)
			throws BasketServiceFault, InconsistentStateException {
		// Callers must only use this in a compact merge mode.
		assert basketView.getMergeMode().isCompact();
		ItemType itemType = item.getItemType();
		// Only aggregates and partial plannings carry hidden sub-articles; every other item yields
		// an empty list.
		if (itemType != ItemType.BasketAggregate && itemType != ItemType.BasketPartialPlanning) {
			return Immutable.emptyList();
		}
		List<IBasketViewItem> children = item.getHiddenChildren();
		final int size = children.size();
		switch (size) {
		case 0:
			return Immutable.emptyList();
		default:
			// A top-level aggregate lends its own quantity to its children. Nested aggregates get
			// the outer quantity already present and keep it. So with an outer quantity of 3,
			// every level below prices with 3.
			if (decimalQuantity.isEmpty()) {
				decimalQuantity = Optional.of(item.getQuantity());
			}
			ArrayList<ArticleProperties> arraylist = new ArrayList<>(size);
			for (IBasketViewItem child : children) {
				// Hidden children that are not articles are skipped, so the result can be shorter
				// than size.
				if (child instanceof IArticleViewItem articleViewItem) {
					arraylist.add(getArticleProperties(context, basketView, articleViewItem,
							decimalQuantity, options));
				}
			}
			return arraylist;
		}
	}

}
