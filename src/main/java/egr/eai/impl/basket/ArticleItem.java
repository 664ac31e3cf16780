/*
 * Implements the article behavior shared by all article kinds and leaves product, tax, packaging
 * and part of the saving and digest work to abstract methods. User descriptions live in a map of
 * immutable text maps per description type; every runtime change passes through
 * storeUserDescription, which drops empty maps and notifies the item. Item calculations are held
 * by pricing procedure name as disposable references the item owns: replacing, removing or
 * disposing disposes them, and a price update invalidates them. ItemCallbacks is the view the
 * calculations read back, including condition records built from the product data prices.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IItemDigestCache;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCallbacks;
import egr.eai.basket.pricing.ItemDataAccessException;
import egr.eai.basket.pricing.ParameterAccessException;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.CatalogInfo;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogImage;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.ofml.ConfigDependentMediaInfo;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.Quantity;
import egr.eai.types.TextFormat;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.Checksum;
import egr.epr.LanguageTag;
import egr.epr.MDChecksum;
import egr.epr.ieee754.Decimal64;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Common base of all article items: user articles, OCD articles and OFML articles. It keeps what
 * every article has beside its product data: the user descriptions, the item calculations of the
 * basket's price calculations (one per pricing procedure), and the shared saving, reading and
 * digest steps. Product data, tax and packaging information come from the subclasses.
 */
abstract class ArticleItem extends BasketItem implements IArticleItem {

	/** User descriptions by description type; absent types have none. */
	private final EnumMap<DescrType, PMLTextMap> m_userDescr = new EnumMap<>(DescrType.class);

	/** Item calculations by pricing procedure name, in the order they were added. */
	private final LinkedHashMap<String, DispRef<? extends IItemCalculation>> m_calculations = new LinkedHashMap<>();

	/** Callbacks the item calculations of this item use to read its data. */
	private final IItemCallbacks m_itemCallbacks = new ItemCallbacks();

	protected ArticleItem(Basket basket) {
		super(basket);
	}

	protected ArticleItem(BasketXMLReader reader) throws XMLSchemaException {
		super(reader);
	}

	// ---- data the subclasses hold ----

	abstract List<TaxInfo> getTaxInfo() throws NoValidTaxInformationException;

	abstract void setTaxInfo(List<TaxInfo> taxInfo);

	abstract void invalidateTaxInfo();

	/**
	 * May return null for an article without packaging data; the sales unit weights then read as
	 * invalid and getArticlePackagingInfo throws.
	 */
	abstract PackagingInfo getPackagingInfo();

	/** Index of the article number shown for the item, or -1 for none. */
	protected abstract int getArtNrDisplIndex();

	protected abstract void saveDescr(BasketSaveContext ctx) throws IOException;

	protected abstract void saveFeatures(BasketSaveContext ctx) throws IOException;

	protected abstract void saveExtraState(BasketSaveContext ctx) throws IOException;

	/**
	 * Called by mdUpdate only without ExclCalcData, with the same message digest wrapped as an
	 * MDChecksum.
	 */
	protected abstract void mdUpdatePrice(Flags<DigestFlag> flags, Checksum md);

	// ---- manufacturer and series names ----

	@Override
	public String getManufacturerName(LanguageList langs) {
		final String manuId = getManufacturerId();
		// An empty manufacturer id gives an empty name without asking the basket.
		return manuId.isEmpty() ? "" : getBasket().manufacturerId2Name(manuId, langs);
	}

	@Override
	public TranslationMap getManufacturerName() {
		final String manuId = getManufacturerId();
		return manuId.isEmpty() ? TranslationMap.EMPTY : getBasket().manufacturerId2Name(manuId);
	}

	@Override
	public String getSeriesName(LanguageList langs) {
		final String manuId = getManufacturerId();
		final String seriesId = getSeriesId();
		// Both ids are needed to name a series; with either one empty the basket is not asked.
		return manuId.isEmpty() || seriesId.isEmpty() ? "" : getBasket().seriesId2Name(manuId, seriesId, langs);
	}

	@Override
	public TranslationMap getSeriesName() {
		final String manuId = getManufacturerId();
		final String seriesId = getSeriesId();
		return manuId.isEmpty() || seriesId.isEmpty() ? TranslationMap.EMPTY : getBasket().seriesId2Name(manuId, seriesId);
	}

	// ---- user descriptions ----

	@Override
	public PMLText getUserDescription(DescrType type, LanguageList langs) {
		final PMLTextMap texts = m_userDescr.get(type);
		// A type without texts gives EMPTY; otherwise lookup picks a text by langs, with EMPTY as
		// the default.
		return texts == null ? PMLText.EMPTY : texts.lookup(langs, PMLText.EMPTY);
	}

	@Override
	public PMLTextMap getUserDescription(DescrType type) {
		final PMLTextMap texts = m_userDescr.get(type);
		return texts == null ? PMLTextMap.EMPTY : texts;
	}

	@Override
	public void setUserDescription(DescrType type, LanguageTag language, PMLText text, boolean verifyCompatiblity) {
		if (type == null) {
			throw new NullArgumentException("type");
		}
		if (language == null) {
			throw new NullArgumentException("language");
		}
		if (text == null) {
			throw new NullArgumentException("text");
		}
		// Starts from the type's current texts, EMPTY when there are none, so the texts of the
		// other languages are kept.
		final PMLTextMap texts = new PMLTextMap(getUserDescription(type));
		// An empty text removes the entry of the language.
		if (text.isEmpty()) {
			// Removing the last language leaves an empty map, which storeUserDescription turns
			// into removing the whole type.
			texts.remove(language);
		}
		else {
			texts.put(language, text);
		}
		storeUserDescription(type, texts);
	}

	@Override
	public void setUserDescription(DescrType type, PMLTextMap texts, boolean verifyCompatiblity) throws ArgumentException {
		if (type == null) {
			throw new NullArgumentException("type");
		}
		if (texts == null) {
			throw new NullArgumentException("texts");
		}
		// The whole map replaces the type's texts; an empty map removes the type.
		storeUserDescription(type, texts);
	}

	final boolean hasLongUserDescription() {
		final PMLTextMap texts = m_userDescr.get(DescrType.Long);
		// True only when long texts exist in at least one language.
		return texts != null && !texts.isEmpty();
	}

	/**
	 * Returns the setter that stores the user descriptions of the given type.
	 */
	final Consumer<PMLTextMap> getUserDescriptionMapSetter(DescrType type) {
		// Each call of the returned setter stores the map and notifies the item, as
		// setUserDescription does.
		return texts -> storeUserDescription(type, texts);
	}

	private void storeUserDescription(DescrType type, PMLTextMap texts) {
		// Empty maps are removed rather than stored, so every map kept in m_userDescr holds at
		// least one language.
		if (texts.isEmpty()) {
			m_userDescr.remove(type);
		}
		else {
			m_userDescr.put(type, texts.asImmutableMap());
		}
		// Empty flags notify without UpdatePrice, so the item calculations stay valid;
		// descriptions do not change prices.
		notifyUpdateItem(Flags.empty());
	}

	/**
	 * Writes the short and long user descriptions as elements named tag, one a language, and with
	 * withFeatureText the feature text as featureText (plain) or featureText.iml elements.
	 */
	protected final void saveUserDescr(BasketSaveContext ctx, String tag, boolean withFeatureText) throws IOException {
		// An EnumMap iterates in the declaration order of DescrType, so the written order is the
		// same on every save.
		for (var entry : m_userDescr.entrySet()) {
			final DescrType type = entry.getKey();
			// Feature texts are written only when the caller asks for them.
			if (type == DescrType.Features && !withFeatureText) {
				continue;
			}
			for (var text : entry.getValue().entrySet()) {
				final PMLText value = text.getValue();
				if (type == DescrType.Features) {
					// Feature texts carry no type attribute: the element name gives both the type
					// and, by its .iml ending, the format, which readUserFeatureText reads back.
					ctx.startElement(value.isPlainText() ? "featureText" : "featureText.iml", ElementFormat.SingleLine);
				}
				else {
					ctx.startElement(tag, ElementFormat.SingleLine);
					// Lowercased with the root locale, so the name does not depend on the default
					// locale; the reader matches it ignoring case.
					ctx.attribute("type", type.name().toLowerCase(java.util.Locale.ROOT));
					if (!value.isPlainText()) {
						// Plain texts omit the format attribute; the reader then falls back to
						// plain.
						ctx.attribute("format", "iml");
					}
				}
				ctx.attribute("lang", text.getKey().toString());
				// The text is written in its own format, plain or IML, matching the element name
				// or format attribute.
				ctx.characters(value.isPlainText() ? value.toPlainString() : value.toIMLString());
				ctx.endElement();
			}
		}
	}

	/**
	 * Reads a user description element as saveUserDescr writes it.
	 */
	final void readUserDescription(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		// A missing type attribute reads as short.
		final String typeName = XML.getAttribute(xsr, "type", "short");
		DescrType type = null;
		// Matched ignoring case, because saveUserDescr writes the names lowercased.
		for (DescrType t : DescrType.values()) {
			if (t.name().equalsIgnoreCase(typeName)) {
				type = t;
			}
		}
		if (type == null) {
			// An unknown type name is reported to XML.invalidAttributeValue; the return keeps such
			// a text from being stored.
			XML.invalidAttributeValue(xsr, "type", typeName);
			return;
		}
		// Only the value iml selects IML; a missing attribute, read as plain, and any other value
		// give plain text.
		readUserText(reader, type, "iml".equals(XML.getAttribute(xsr, "format", "plain")));
	}

	/**
	 * Reads a featureText (plain) or featureText.iml element as saveUserDescr writes it.
	 */
	final void readUserFeatureText(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		// The format comes from the element name alone: featureText.iml is IML, featureText is
		// plain.
		readUserText(reader, DescrType.Features, reader.getStreamReader().getLocalName().endsWith(".iml"));
	}

	private void readUserText(BasketXMLReader reader, DescrType type, boolean iml) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		// A missing lang reads as the undetermined language, the case
		// fixUserDescriptionLegacySingleEntryMaps later moves to a project language.
		final LanguageTag lang = XML.getAttribute(xsr, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
		final String text = XML.readElementText(xsr);
		try {
			// Adds to the texts already read for the type, so one element per language builds up
			// the map; a repeated language replaces the earlier text.
			final PMLTextMap texts = new PMLTextMap(getUserDescription(type));
			texts.put(lang, PMLText.of(iml ? TextFormat.IML : TextFormat.Plain, text));
			// Stored directly without notifyUpdateItem, so reading an item tells no listeners.
			m_userDescr.put(type, texts.asImmutableMap());
		}
		catch (ArgumentException e) {
			// A text that PMLText.of or the map rejects is reported through XML.error and not
			// stored.
			XML.error(xsr, "invalid description text: %s", e.getMessage());
		}
	}

	/**
	 * Older files hold a user description in one entry of the undetermined language; it is kept
	 * under the first language of the project instead.
	 */
	final void fixUserDescriptionLegacySingleEntryMaps() {
		final LanguageList languages = getBasket().getProject().getEffectiveLanguages();
		// Without project languages there is no language to move the texts to, so they stay as
		// read.
		if (languages.isEmpty()) {
			return;
		}
		for (var entry : m_userDescr.entrySet()) {
			PMLTextMap texts = entry.getValue();
			// Only a map whose single entry is undetermined is moved: {und: text} with languages
			// [de, en] becomes {de: text}, while a map holding undetermined and other languages
			// stays.
			if (texts.size() == 1 && texts.containsKey(LanguageTag.UNDETERMINED)) {
				// Replacing the value through the entry changes no keys, so it is allowed while
				// iterating the EnumMap.
				entry.setValue(PMLTextMap.singletonMap(LanguageTag.getInstance(languages.get(0)), texts.get(LanguageTag.UNDETERMINED)));
			}
		}
	}

	// ---- calculations ----

	@Override
	public IItemCalculation getCalculation(String name) throws InvalidUnicodeIdentifierException, NameNotFoundException {
		// A name that is not a valid Unicode identifier is rejected before the lookup, giving
		// InvalidUnicodeIdentifierException rather than NameNotFoundException.
		if (Strings.gValidateUnicodeIdentifier(name) == null) {
			throw new InvalidUnicodeIdentifierException("name", name);
		}
		final DispRef<? extends IItemCalculation> calc = m_calculations.get(name);
		if (calc == null) {
			throw new NameNotFoundException("no calculation '%s' for item %s", name, getItemId());
		}
		return calc.get();
	}

	@Override
	public List<IItemCalculation> getCalculations() {
		// A new list in the order the calculations were first added; changing it does not change
		// the item.
		final ArrayList<IItemCalculation> calcs = new ArrayList<>(m_calculations.size());
		for (DispRef<? extends IItemCalculation> calc : m_calculations.values()) {
			calcs.add(calc.get());
		}
		return calcs;
	}

	/**
	 * Adds the item calculation of a price calculation, replacing the one of the same pricing
	 * procedure.
	 */
	final void addItemCalculation(DispRef<? extends IItemCalculation> calc) {
		// Keyed by the name of the calculation's pricing procedure; replacing an entry keeps its
		// place in the LinkedHashMap order.
		final DispRef<? extends IItemCalculation> old = m_calculations.put(calc.get().getPricingProcedure().getName(), calc);
		// The old reference is disposed only when it is a different object, so adding the same
		// reference again does not dispose the one just stored.
		if (old != null && old != calc) {
			old.dispose();
		}
	}

	void removeItemCalculation(String procCode) {
		// procCode is the procedure name that addItemCalculation uses as key; an unknown code does
		// nothing.
		final DispRef<? extends IItemCalculation> calc = m_calculations.remove(procCode);
		if (calc != null) {
			calc.dispose();
		}
	}

	final IItemCallbacks getItemCalculationCallbacks() {
		return m_itemCallbacks;
	}

	/**
	 * The product data purchase price as one component.
	 */
	@Override
	public List<PriceComponent> getPDPurchasePriceComponents(LanguageList langs) throws DatabaseException, DataProcessingException {
		// An invalid price gives no components, and an inconsistent item state is logged at debug
		// level and also gives none, so callers see an empty list instead of the exception.
		try {
			final Money price = getPDPurchasePrice();
			return price.isValid() ? Immutable.asList(new PriceComponent(price)) : Immutable.emptyList();
		}
		catch (InconsistentStateException e) {
			log().debug(e);
			return Immutable.emptyList();
		}
	}

	/**
	 * The product data sales price as one component.
	 */
	@Override
	public List<PriceComponent> getPDSalesPriceComponents(LanguageList langs) throws DatabaseException, DataProcessingException {
		// Works like getPDPurchasePriceComponents, on the sales price.
		try {
			final Money price = getPDSalesPrice();
			return price.isValid() ? Immutable.asList(new PriceComponent(price)) : Immutable.emptyList();
		}
		catch (InconsistentStateException e) {
			log().debug(e);
			return Immutable.emptyList();
		}
	}

	/**
	 * The first non-empty description of the types set in flags, in the order of the types.
	 */
	@Override
	public PMLText getDescription(Flags<DescrType> flags, LanguageList langs) {
		// Types are tried in DescrType declaration order, not in the order of the flags; if the
		// first set type has no text for langs, the text of the next set type is used.
		for (DescrType type : DescrType.values()) {
			if (flags.isSet(type)) {
				final PMLText text = getDescription(type, langs);
				if (!text.isEmpty()) {
					return text;
				}
			}
		}
		return PMLText.EMPTY;
	}

	/**
	 * The label of an article is its short description.
	 */
	@Override
	public PMLText getLabel(LanguageList languages) {
		return getDescription(DescrType.Short, languages);
	}

	@Override
	public PMLTextMap getLabel() {
		return getDescription(DescrType.Short);
	}

	@Override
	public Money getPurchasePrice() throws DatabaseException, DataProcessingException, InconsistentStateException {
		// Without other pricing, the purchase and sales prices and their components are those of
		// the product data.
		return getPDPurchasePrice();
	}

	@Override
	public List<PriceComponent> getPurchasePriceComponents(LanguageList langs)
			throws DatabaseException, DataProcessingException, InconsistentStateException {
		return getPDPurchasePriceComponents(langs);
	}

	@Override
	public Money getSalesPrice() throws DatabaseException, DataProcessingException, InconsistentStateException {
		return getPDSalesPrice();
	}

	@Override
	public List<PriceComponent> getSalesPriceComponents(LanguageList langs)
			throws DatabaseException, DataProcessingException, InconsistentStateException {
		return getPDSalesPriceComponents(langs);
	}

	@Override
	void notifyUpdateItem(Flags<egr.eai.basket.UpdateFlag> flags) {
		// Only a price update invalidates the calculations; other updates, such as description
		// changes with empty flags, leave them valid.
		if (flags.isSet(egr.eai.basket.UpdateFlag.UpdatePrice)) {
			for (DispRef<? extends IItemCalculation> calc : m_calculations.values()) {
				calc.get().invalidate();
			}
		}
		// The calculations are invalidated before the update is passed on to the base item.
		super.notifyUpdateItem(flags);
	}

	@Override
	void dispose() {
		try {
			// The item owns its calculation references, so disposing it disposes each one and
			// empties the map.
			for (DispRef<? extends IItemCalculation> calc : m_calculations.values()) {
				calc.dispose();
			}
			m_calculations.clear();
		}
		finally {
			// The finally block makes the base item dispose even when disposing a calculation
			// throws.
			super.dispose();
		}
	}

	/**
	 * Non-offer and non-order articles are hidden in views that do not show them.
	 */
	protected boolean isHiddenNonArticle(IBasketViewConfig config) {
		// A null config hides nothing. && binds before ||, so the item is hidden if it is a
		// non-offer article in a view hiding those, or a non-order article in a view hiding those.
		return config != null
				&& (isNonOfferArticle() && !config.getNonOfferArticlesVisible()
					|| isNonOrderArticle() && !config.getNonOrderArticlesVisible());
	}

	// ---- sales unit, product and state ----

	@Override
	public Quantity getSalesUnitSize() {
		// Defaults for articles without their own sales unit data: one piece, gross weight
		// unknown, net weight and volume from the packaging information when there is any.
		return Quantity.ONE_PIECE;
	}

	@Override
	public Quantity getSalesUnitGrossWeight() {
		return Quantity.INVALID;
	}

	@Override
	public Quantity getSalesUnitNetWeight() {
		final PackagingInfo info = getPackagingInfo();
		return info != null ? info.getNetWeight() : Quantity.INVALID;
	}

	@Override
	public Quantity getSalesUnitVolume() {
		final PackagingInfo info = getPackagingInfo();
		return info != null ? info.getVolume() : Quantity.INVALID;
	}

	@Override
	public IArticlePackagingInfo getArticlePackagingInfo() throws OperationNotSupportedException {
		final PackagingInfo info = getPackagingInfo();
		// No packaging data means the operation is not supported for this item, rather than a null
		// result.
		if (info == null) {
			throw new OperationNotSupportedException(IArticleItem.class, "getArticlePackagingInfo");
		}
		return info;
	}

	@Override
	public List<TaxInfo> getArticleTaxInfo() throws NoValidTaxInformationException, OperationNotSupportedException {
		// Passes on the subclass's tax information, including its NoValidTaxInformationException.
		return getTaxInfo();
	}

	@Override
	public CatalogInfo getCatalogInfo() {
		// Default for articles without product data: no catalog, product info, catalog image or
		// icon, and no pseudo, non-offer or non-order flag.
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

	@Override
	public boolean isPseudoArticle() {
		return false;
	}

	@Override
	public boolean isNonOfferArticle() {
		return false;
	}

	@Override
	public boolean isNonOrderArticle() {
		return false;
	}

	@Override
	public boolean hasInconsistency(boolean considerWarnings) {
		// An item is inconsistent exactly when at least one reason is reported.
		return !getInconsistencyReason(considerWarnings).isEmpty();
	}

	@Override
	public List<String> getInconsistencyReason(boolean considerWarnings) {
		// Warnings make no difference here: both forms report the calculations' reasons.
		return getInconsistencyReason();
	}

	/**
	 * The inconsistencies of the item's calculations.
	 */
	@Override
	public List<String> getInconsistencyReason() {
		final ArrayList<String> reasons = new ArrayList<>();
		// Reasons are gathered only from calculations that report an inconsistency, in calculation
		// order.
		for (IItemCalculation calc : getCalculations()) {
			if (calc.hasInconsistency()) {
				reasons.addAll(calc.getInconsistencyReason());
			}
		}
		return reasons;
	}

	@Override
	public boolean isInactivePosition(String positionId) throws InconsistentStateException {
		return getEffectiveInactivePositionState().isInactivePosition(positionId);
	}

	/**
	 * A set-article part is also inactive where its set-article is.
	 */
	@Override
	public IInactivePositionState getEffectiveInactivePositionState() throws InconsistentStateException {
		final IInactivePositionState own = getInactivePositionState();
		final BItemId setArticleId = getSetArticleId();
		// An item outside a set article, or with an own state of another kind, keeps its own
		// state.
		if (setArticleId.isNull() || !(own instanceof BasicInactivePositionState)) {
			return own;
		}
		final SetArticleItem setArticle = getBasket()._getItem(SetArticleItem.class, setArticleId);
		// A set article id that names no item in the basket also leaves the own state as is.
		if (setArticle == null) {
			return own;
		}
		// The set article's effective state is used, so the inactive positions of every set
		// article above this item are merged in, not only those of the nearest one.
		return ((BasicInactivePositionState)own).augmentWith(setArticle.getEffectiveInactivePositionState());
	}

	// ---- images, geometry and media ----

	@Override
	public URI getGeneratedImage() throws InconsistentStateException {
		// Empty flags give the default generated image.
		return getGeneratedImage(Flags.empty());
	}

	@Override
	public URI getGeneratedImage(Flags<GetImageFlag> flags) throws InconsistentStateException {
		return getBasket().getGeneratedImageURI(this, null, flags);
	}

	@Override
	public URI getGeneratedImage(IImageExportSetup exportSetup) throws PartCompositionException {
		return getBasket().generateArticleImage(this, exportSetup, true);
	}

	@Override
	public URI getArticleImage() throws InconsistentStateException {
		return getArticleImage(Flags.empty());
	}

	/**
	 * The image set under the default tag, else the generated image.
	 */
	@Override
	public URI getArticleImage(Flags<GetImageFlag> flags) throws InconsistentStateException {
		try {
			// An image stored under the default tag wins; only without one is an image generated.
			final URI uri = getImage(DEFAULT_IMAGE_TAG);
			return uri != null ? uri : getGeneratedImage(flags);
		}
		catch (ArgumentException e) {
			// The built-in default tag is not expected to give an ArgumentException, so one is
			// treated as an internal error.
			throw new AssertionError(e);
		}
	}

	@Override
	public URI getExportedGeometry(IGeometryExportSetup exportSetup) throws PartCompositionException {
		return getBasket().getExportedGeometry(this, exportSetup);
	}

	/**
	 * An article without product data has no media.
	 */
	@Override
	public ConfigDependentMediaInfo getConfigDependentMedia(String mediaType, String usageFlag, String language)
			throws ArgumentException, DatabaseException, DataProcessingException, PackageNotFoundException {
		// The media type, usage and language arguments are not used here; selection runs on
		// getAllConfigDependentMedia, which is empty in this class, so the result is null unless a
		// subclass supplies media.
		return selectMedia(getAllConfigDependentMedia());
	}

	/**
	 * Of media sorted by decreasing weight, the first with a file among those of the highest
	 * weight; null for none.
	 */
	static ConfigDependentMediaInfo selectMedia(List<ConfigDependentMediaInfo> media) {
		// Precondition: media sorted by decreasing weight. An empty list returns null without
		// reading media.get(0). With weights [5, 5, 3], the second entry is chosen if only it has
		// a file; if neither weight-5 entry has one, the weight-3 entry stops the loop and null is
		// returned.
		for (ConfigDependentMediaInfo info : media) {
			if (info.getWeight() < media.get(0).getWeight()) {
				break;
			}
			if (info.getFilePath() != null) {
				return info;
			}
		}
		return null;
	}

	@Override
	public List<ConfigDependentMediaInfo> getAllConfigDependentMedia()
			throws DatabaseException, DataProcessingException, PackageNotFoundException {
		return Immutable.emptyList();
	}

	/**
	 * Returns the image and the icon of a catalog, either of which may be null; null without a
	 * catalog.
	 */
	static Pair<Path, Path> lookupCatalogImage(ICatalog catalog) {
		if (catalog == null) {
			return null;
		}
		Path image = null;
		// Only the first image of the image set is taken; an empty set leaves the image null.
		for (ICatalogImage img : catalog.getImageSet(ImagePurpose.Image)) {
			image = img.getPath();
			break;
		}
		final Path icon = catalog.getIcon(List.of(), 0);
		// A pair is returned when at least one of image and icon exists, so either side of the
		// pair may be null.
		return image == null && icon == null ? null : new Pair<>(image, icon);
	}

	// ---- tax category helpers ----

	static String getTaxCategory(List<TaxInfo> taxInfo, String taxType) {
		// Returns the category of the first entry of the given tax type, null when the list has
		// none.
		for (TaxInfo info : taxInfo) {
			if (info.getTaxType().equals(taxType)) {
				return info.getTaxCategory();
			}
		}
		return null;
	}

	/**
	 * Sets or, with an empty category, removes the category of a tax type in the list that getter
	 * returns, and stores the new list with setter.
	 */
	final void setTaxCategory(String taxType, Optional<String> taxCategory,
			Supplier<List<TaxInfo>> getter, Consumer<List<TaxInfo>> setter)
			throws ArgumentException, UnknownTaxTypeException, UnknownTaxCategoryException, NoValidTaxInformationException {
		// A null or empty tax type is rejected before the list is read.
		if (taxType == null) {
			throw new NullArgumentException("taxType");
		}
		if (taxType.isEmpty()) {
			throw new ArgumentException("taxType", "empty string");
		}
		// Works on a new list, so the list the getter returned is left unchanged.
		final ArrayList<TaxInfo> list = new ArrayList<>(getter.get());
		// All entries of the type are removed first, so the result holds at most one entry for it:
		// an empty Optional removes the category, a present one replaces it.
		list.removeIf(info -> info.getTaxType().equals(taxType));
		if (taxCategory.isPresent()) {
			list.add(new TaxInfo(taxType, taxCategory.get()));
		}
		setter.accept(list);
		// Tax categories affect prices, so UpdatePrice is sent, which also invalidates the item
		// calculations.
		notifyUpdateItem(egr.eai.basket.UpdateFlag.UpdatePrice.flags());
	}

	// ---- saving, reading, digest ----

	/**
	 * Writes the article data: description, features, quantity (omitted when one, the value an
	 * item starts with on reading), price and extra state.
	 */
	protected void saveArticleData(BasketSaveContext ctx) throws IOException {
		saveDescr(ctx);
		saveFeatures(ctx);
		final Decimal64 quantity = getItemQuantity();
		// Quantity one is left out: 2.5 is written as count="2.5" and 1 writes no element;
		// toPlainString avoids exponent notation.
		if (!quantity.equals(Decimal64.ONE)) {
			ctx.startElement("quantity", ElementFormat.SingleLine);
			ctx.attribute("count", quantity.toPlainString());
			ctx.endElement();
		}
		// The price is saved without authority and as valid; calculation ids are written only when
		// the context enables price data.
		savePrice(ctx, "", true, ctx.isWritingOfPriceDataEnabled());
		saveExtraState(ctx);
	}

	/**
	 * Writes the price element with its authority and validity, the price date, and, with
	 * addCalculations, the item calculation ids.
	 */
	protected void savePrice(BasketSaveContext ctx, String pricingAuthority, boolean priceIsValid,
			boolean addCalculations) throws IOException {
		ctx.startElement("price", ElementFormat.MultiLine);
		// An empty authority writes no attribute.
		if (!pricingAuthority.isEmpty()) {
			ctx.attribute("authority", pricingAuthority);
		}
		ctx.attribute("valid", priceIsValid ? "1" : "0");
		final LocalDate priceDate = getPriceDate();
		if (priceDate != null) {
			ctx.startElement("priceDate", ElementFormat.SingleLine);
			// LocalDate.toString gives the ISO form that LocalDate.parse in readPrice reads back.
			ctx.characters(priceDate.toString());
			ctx.endElement();
		}
		if (addCalculations) {
			for (IItemCalculation calc : getCalculations()) {
				// One element per calculation, with its procedure name and identifier; readPrice
				// skips these elements.
				ctx.startElement("calculation", ElementFormat.SingleLine);
				ctx.attribute("name", calc.getPricingProcedure().getName());
				ctx.attribute("id", calc.getIdentifier().toString());
				ctx.endElement();
			}
		}
		ctx.endElement();
	}

	/**
	 * Keeps the price date read from a file; by default it is not kept.
	 */
	protected void storePriceDate(BasketXMLReader reader, LocalDate priceDate) {
	}

	@Override
	void readElement(BasketXMLReader reader, String name) throws XMLStreamException, XMLSchemaException {
		// Only the user description, feature text and price elements are read here; all other
		// names go to the base item.
		switch (name) {
		case "userDescr":
			readUserDescription(reader);
			break;
		case "featureText":
		case "featureText.iml":
			readUserFeatureText(reader);
			break;
		case "price":
			readPrice(reader);
			break;
		default:
			super.readElement(reader, name);
			break;
		}
	}

	private void readPrice(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		// Reads the child elements of price one by one until none is left; only priceDate is used,
		// and every other child, including calculation, is skipped.
		for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
			if (tag.equals("priceDate")) {
				final String text = XML.readElementText(xsr);
				try {
					// storePriceDate keeps nothing by default; subclasses decide whether the read
					// date is kept.
					storePriceDate(reader, LocalDate.parse(text));
				}
				catch (DateTimeParseException e) {
					// An unparsable date is reported through XML.error and not stored.
					XML.error(xsr, "invalid price date: %s", text);
				}
			}
			else {
				XML.skipElement(xsr);
			}
		}
	}

	/**
	 * Adds the prices, unless ExclCalcData, and the price date, unless ExclPriceDate.
	 */
	@Override
	protected void mdUpdate(Flags<DigestFlag> flags, MessageDigest md) throws InconsistentStateException {
		// The order of the digest input, base item data, then prices, then price date, must stay
		// the same for digests to stay comparable.
		super.mdUpdate(flags, md);
		if (!flags.isSet(DigestFlag.ExclCalcData)) {
			mdUpdatePrice(flags, new MDChecksum(md));
		}
		final LocalDate priceDate = getPriceDate();
		if (!flags.isSet(DigestFlag.ExclPriceDate) && priceDate != null) {
			// The date is added as the UTF-8 text of its ISO form followed by a zero byte, which
			// separates it from data added later.
			md.update(priceDate.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			md.update((byte)0);
		}
	}

	/**
	 * Adds the inactive position state, unless ExclInactiveState: the effective one with
	 * EffectiveInactiveState, normalized to the basket's price calculations with
	 * NormalizeInactiveState.
	 */
	protected final void mdUpdateInactiveState(Flags<DigestFlag> flags, MessageDigest md) throws InconsistentStateException {
		if (flags.isSet(DigestFlag.ExclInactiveState)) {
			return;
		}
		IInactivePositionState state = flags.isSet(DigestFlag.EffectiveInactiveState)
				? getEffectiveInactivePositionState() : getInactivePositionState();
		if (flags.isSet(DigestFlag.NormalizeInactiveState)) {
			state = state.normalize(getBasket().getPriceCalculationNames());
		}
		((BasicInactivePositionState)state).mdUpdate(md);
	}

	/**
	 * Adds the number of article children and their digests, in child order.
	 */
	protected final void mdUpdateChildren(IItemDigestCache cache, Flags<DigestFlag> flags, MessageDigest md)
			throws DigestMismatchException, InconsistentStateException {
		final ArrayList<Digest> digests = new ArrayList<>();
		// Only article children are counted; other children, and articles whose digest is not
		// supported (logged at debug level), are left out of both the count and the data.
		for (BasketItem child : _getChildren()) {
			if (child instanceof IArticleItem article) {
				try {
					digests.add(article.getMD5Digest(cache, flags));
				}
				catch (OperationNotSupportedException e) {
					log().debug(e);
				}
			}
		}
		final int count = digests.size();
		// The count is written as four big-endian bytes before the digests, e.g. 258 children
		// gives 0, 0, 1, 2, which fixes the boundary between the children's digests and later
		// data.
		md.update(new byte[] { (byte)(count >>> 24), (byte)(count >>> 16), (byte)(count >>> 8), (byte)count });
		for (Digest digest : digests) {
			digest.updateMessageDigest(md);
		}
	}

	/**
	 * Narrowed to BasicInactivePositionState, which mdUpdateInactiveState casts to and
	 * getEffectiveInactivePositionState tests for.
	 */
	@Override
	public abstract BasicInactivePositionState getInactivePositionState() throws InconsistentStateException;

	/**
	 * Every article gives its digest, so no OperationNotSupportedException is declared here.
	 */
	@Override
	public abstract Digest getMD5Digest(IItemDigestCache cacheOrNull, Flags<DigestFlag> flags)
			throws DigestMismatchException, InconsistentStateException;

	@Override
	public Digest getMD5Digest(Flags<DigestFlag> flags) throws InconsistentStateException {
		try {
			// Without a cache no DigestMismatchException is expected, so one is treated as an
			// internal error.
			return getMD5Digest(null, flags);
		}
		catch (DigestMismatchException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Takes over the user descriptions, texts and fields of another article. With null flags the
	 * listeners are told at once, else the collected flags are returned.
	 */
	Flags<egr.eai.basket.UpdateFlag> initFromArticle(ArticleItem srcItem, Flags<egr.eai.basket.UpdateFlag> updateFlags)
			throws InconsistentStateException {
		// Null updateFlags means listeners are told here; otherwise the flags are collected and
		// handed back.
		Flags<egr.eai.basket.UpdateFlag> flags = updateFlags != null ? updateFlags : Flags.<egr.eai.basket.UpdateFlag>empty();
		// Each non-empty description type of the source replaces this item's texts of that type;
		// types the source lacks keep this item's texts.
		for (DescrType type : DescrType.values()) {
			final PMLTextMap texts = srcItem.getUserDescription(type);
			if (!texts.isEmpty()) {
				m_userDescr.put(type, texts.asImmutableMap());
			}
		}
		// Adds the flags from taking over the base item data.
		flags = flags.or(initFromBasketItem(srcItem, flags));
		if (updateFlags == null) {
			// Listeners are told once, with all collected flags, and null is returned.
			notifyUpdateItem(flags);
			return null;
		}
		return flags;
	}

	/**
	 * The condition records of the built-in access methods come from the product data prices:
	 * "..00" gives the base price (the first component) and "..01" the surcharges (the others),
	 * "BPR" of the purchase price and "PR" of the sales price, each the price of one sales unit.
	 */
	private List<IConditionRecord> fetchPriceConditionRecords(String accessMethod, LanguageList langs)
			throws DatabaseException, DataProcessingException {
		final List<PriceComponent> components;
		// BPR is tested first; any other prefix gives no records.
		if (accessMethod.startsWith("BPR")) {
			components = getPDPurchasePriceComponents(langs);
		}
		else if (accessMethod.startsWith("PR")) {
			components = getPDSalesPriceComponents(langs);
		}
		else {
			return Immutable.emptyList();
		}
		// Only a method ending in 00 takes the first component; any other ending takes the rest.
		// PR00 gives the first sales component, BPR01 every purchase component after the first,
		// and PR02 the same as PR01.
		final boolean base = accessMethod.endsWith("00");
		final ArrayList<IConditionRecord> records = new ArrayList<>();
		for (int i = 0; i < components.size(); i++) {
			if ((i == 0) == base) {
				final PriceComponent comp = components.get(i);
				// Each record gives the component's value for one sales unit of the item.
				records.add(new ConditionRecord(accessMethod, comp.getName(), comp.getValue(), getSalesUnitSize()));
			}
		}
		return records;
	}

	/**
	 * The item data as the item calculations read it.
	 */
	private final class ItemCallbacks implements IItemCallbacks {

		@Override
		public UUID getItemIdentifier() {
			return getItemId().getId();
		}

		@Override
		public Decimal64 getQuantity() {
			try {
				// Falls back to the stored item quantity when the item state is inconsistent, so
				// the calculations always get a number.
				return ArticleItem.this.getQuantity();
			}
			catch (InconsistentStateException e) {
				return getItemQuantity();
			}
		}

		@Override
		public Quantity getSalesUnitSize() {
			return ArticleItem.this.getSalesUnitSize();
		}

		@Override
		public Quantity getSalesUnitGrossWeight() {
			return ArticleItem.this.getSalesUnitGrossWeight();
		}

		@Override
		public Quantity getSalesUnitNetWeight() {
			return ArticleItem.this.getSalesUnitNetWeight();
		}

		@Override
		public Quantity getSalesUnitVolume() {
			return ArticleItem.this.getSalesUnitVolume();
		}

		@Override
		public List<? extends IConditionRecord> fetchConditionRecords(String accessMethod, LanguageList langList) {
			try {
				// A database or processing failure is returned as a single record built from the
				// access method and the error message, instead of being thrown.
				return fetchPriceConditionRecords(accessMethod, langList);
			}
			catch (DatabaseException | DataProcessingException e) {
				return Immutable.asList(new ConditionRecord(accessMethod, e.getMessage()));
			}
		}

		@Override
		public boolean isInactiveItem(String accessMethod, CalculationLevel hdrQuotLvl) throws ItemDataAccessException {
			try {
				// The access method name serves as the position id looked up in the effective
				// inactive state.
				return isInactivePosition(accessMethod);
			}
			catch (InconsistentStateException e) {
				// Inconsistent state reaches the calculation as an ItemDataAccessException naming
				// the kind of value asked for.
				throw new ItemDataAccessException(ValueKind.InactiveItemFlag, ErrorCode.InconsistentItemState);
			}
		}

		@Override
		public UUID getSetArticleIdentifier() throws ItemDataAccessException {
			try {
				// No set article: the null id gives the nil UUID, which the calculations read so.
				return getSetArticleId().getId();
			}
			catch (InconsistentStateException e) {
				throw new ItemDataAccessException(ValueKind.SetArticleQty, ErrorCode.InconsistentItemState);
			}
		}

		@Override
		public boolean isDiscountable() {
			final IProductInfo info = getProductInfo();
			// Items without product info count as discountable.
			return info == null || info.isDiscountable();
		}

		@Override
		public void notifyCalculationChanged() {
			// Only the listeners are told; notifyUpdateItem would invalidate the calculations again.
			getBasket()._notifyUpdateItem(getItemId(), egr.eai.basket.UpdateFlag.UpdatePrice.flags());
		}

		@Override
		public Object getAccessMethodParameter(String parameterName) throws ParameterAccessException {
			// The manufacturer, series and base article number are answered by the item; every
			// other name is passed on to the basket's document calculation callbacks.
			switch (parameterName) {
			case "ManufacturerId":
				return getManufacturerId();
			case "SeriesId":
				return getSeriesId();
			case "ArticleNumber":
				try {
					return getArticleSpec(ArtSpecType.Base);
				}
				catch (DatabaseException | DataProcessingException e) {
					// A failure reading the article number is wrapped in ParameterAccessException.
					throw new ParameterAccessException(e, "article number not available");
				}
			default:
				return getBasket().getDocumentCalculationCallbacks().getAccessMethodParameter(parameterName);
			}
		}
	}
}
