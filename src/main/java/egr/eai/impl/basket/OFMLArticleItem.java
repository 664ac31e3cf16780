/*
 * Answers the article queries of OFML-based basket items from a single cached OFMLArticleData
 * object, which setData installs and binds to the item's id, and which a later setData or dispose
 * unbinds again. Saving writes the data's article numbers, program, state codes, descriptions,
 * features and, when enabled, prices as XML elements. readElement maps those same element names
 * back into the data and passes unknown names to the superclass. Feature texts are shared between
 * features through numeric ids kept on the reader, so a later feature can point to an earlier
 * feature's text sets instead of repeating them. Generated images are kept in two slots, one
 * without and one with sub-articles, and the basket's image cache is the fallback.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IOAPPlanningItem;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.PriceComponent;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.PDManager;
import egr.eai.ofml.oi.UpdateState;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.util.IDCheck;
import egr.generic.NullArgumentException;
import egr.eai.ofml.ObjectPath;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleFeatureFlag;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.eai.product.IPropEditModel;
import egr.eai.product.PropNameMode;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.ofml.ConfigDependentMediaInfo;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.oap.ArticleKey;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.eai.util.TrStrSet;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.Checksum;
import egr.epr.LanguageTag;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the article items whose product data come from an OFML article: the basket articles,
 * their sub-articles and the planning articles. The product data are cached in an
 * {@link OFMLArticleData}; this class answers the article queries from it and saves and reads it
 * with the item.
 */
abstract class OFMLArticleItem extends ArticleItem implements IOFMLArticleItem, IOAPPlanningItem {

	/** The cached OFML article data; set by the subclass constructors. */
	private OFMLArticleData m_data;

	/** Images generated for the article, without [0] and with [1] its sub-articles. */
	private final URI[] m_generatedImages = new URI[2];

	protected OFMLArticleItem(Basket basket) {
		super(basket);
	}

	protected OFMLArticleItem(BasketXMLReader reader) throws XMLSchemaException {
		super(reader);
	}

	// ---- article data ----

	final OFMLArticleData getData() {
		// Null until a subclass sets the data; nearly every query below dereferences it without a
		// check.
		return m_data;
	}

	/**
	 * Replaces the article data. With bindItem the data are bound to this item's id, so that
	 * inconsistencies are registered for it. Returns what the change affects.
	 */
	final Flags<UpdateFlag> setData(OFMLArticleData data, boolean bindItem) {
		final OFMLArticleData old = m_data;
		// The old data is only unbound when it is really being replaced; setting the same object
		// again keeps its binding, which bindItem would re-set anyway.
		if (old != null && old != data) {
			old.resetItemId();
		}
		m_data = data;
		if (bindItem) {
			data.setItemId(getItemId());
		}
		// AltStateChange is always reported; UpdatePrice is added for first data or when either
		// price differs, e.g. old purchase 100 and sales 120 against new 100 and 130 adds it,
		// equal prices do not.
		Flags<UpdateFlag> flags = UpdateFlag.AltStateChange.flags();
		if (old == null || !old.getPurchasePrice().equals(data.getPurchasePrice())
				|| !old.getSalesPrice().equals(data.getSalesPrice())) {
			flags = flags.set(UpdateFlag.UpdatePrice);
		}
		return flags;
	}

	/**
	 * Forgets the generated image, which no longer shows the article after its data changed.
	 */
	final void resetImageInfo() {
		// Only the generated images depend on the article data here, so forgetting them is all
		// this has to do.
		resetGeneratedImages();
	}

	final void resetGeneratedImages() {
		m_generatedImages[0] = null;
		m_generatedImages[1] = null;
	}

	/**
	 * Generates an image of the article with the setup and keeps it under the tag.
	 */
	@Override
	public URI getGeneratedImage(IImageExportSetup exportSetup, String tag) throws ArgumentException, PartCompositionException {
		if (exportSetup == null) {
			throw new NullArgumentException("exportSetup");
		}
		// The tag must be a valid Unicode identifier; the checked form returned here is what gets
		// stored.
		final String myTag = IDCheck.validateUnicodeIdentifier("tag", tag);
		final URI uri = getBasket().generateArticleImage(this, exportSetup, true);
		// A null URI (no image produced) leaves the tagged images as they were and is returned as
		// is.
		if (uri != null) {
			setImage(myTag, uri);
		}
		return uri;
	}

	final List<AddStateCode> _getAddStateCodes() {
		return m_data.getAddStateCodes();
	}

	final String getBaseArtNr() {
		return m_data.getBaseArtNr();
	}

	final String getVarCode() {
		return m_data.getVarCode();
	}

	final String getOFMLVarCode() {
		return m_data.getOFMLVarCode();
	}

	/**
	 * Asks the product data manager of the runtime whether the article can be brought up to the
	 * current version of its package; Invalid where that cannot be asked.
	 */
	final UpdateState checkUpdatability(CatalogId catId, OFMLRuntime runtime) {
		try {
			// Any EAIException on the way (context, PD manager, package lookup or the check
			// itself) ends in the catch and gives Invalid.
			final IOFMLContext ctx = getBasket().getOFMLManager().getContext(catId, runtime);
			// The PD manager is obtained as an interface of the planning's PD manager object in
			// that OFML context.
			final PDManager pdManager = ctx.getInterface(PDManager.class, ctx.getPlanning().getPDManager());
			final PackageId pkgId = m_data.getPkgName();
			final IPackage pkg = getBasket().getPackageManager().getPackage(pkgId);
			// The check uses the base article number, the installed package version, the article's
			// region and the project language.
			return pdManager.checkUpdatability(pkgId, getBaseArtNr(), pkg.getVersion(), m_data.getRegion(),
					getBasket().getProject().getLanguage(), ArticleCodeType.Base);
		}
		catch (EAIException e) {
			ofmlLog().debug(e);
			return UpdateState.Invalid;
		}
	}

	final PackageId getProgId() {
		return m_data.getProgId();
	}

	@Override
	public abstract ObjectPath getObjectPath(Flags<GetObjectPathFlag> flags) throws DataRegistrationException,
			DatabaseException, OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
			ArticleInstantiationException, InconsistentStateException;

	/** The package of the catalog the article was taken from. */
	abstract PackageId getCatalogPackageId();

	/** The catalog id of the article, or null. */
	protected abstract CatalogId _getCatalogId();

	/** Writes the sub-article id of the item; nothing for a main article. */
	protected abstract void saveSubArticleId(BasketSaveContext ctx) throws IOException;

	/** Stores the sub-article id read from a file. */
	protected abstract void storeSubArticleId(BasketXMLReader reader, String pathText) throws XMLSchemaException;

	/**
	 * The key of the article in the OAP planning catalog; null without a catalog.
	 */
	final ArticleKey makeArticleKey(String manuId, String seriesId, String articleId, String metaTypeId) {
		final CatalogId catId = _getCatalogId();
		final PackageId pkgId = getCatalogPackageId();
		// Both the catalog id and its package are needed for a key; either missing gives null and
		// an info log line.
		if (catId == null || pkgId == null) {
			log().info("%s: no OAP article key without catalog", getItemId());
			return null;
		}
		// The property variant code always comes from this item's data, never from the arguments.
		return new ArticleKey(catId, pkgId, manuId, seriesId, articleId, getPropVarCode(), metaTypeId);
	}

	// ---- IArticleItem ----

	@Override
	public PMLText getLabel(LanguageList languages) {
		return PlainText.of(m_data.getLabel(languages));
	}

	@Override
	public PMLTextMap getLabel() {
		return PMLTextMap.fromTranslationMap(m_data.getLabel());
	}

	@Override
	public String getManufacturerId() {
		return m_data.getManufacturerId();
	}

	@Override
	public String getSeriesId() {
		return m_data.getSeriesId();
	}

	@Override
	public String getArticleSpec(ArtSpecType specType) {
		return m_data.getArticleSpec(specType);
	}

	@Override
	public boolean getUseFinalArtNr() {
		return m_data.getUsesFinalArtNr();
	}

	@Override
	protected int getArtNrDisplIndex() {
		// Index 1 selects the final article number for display, 0 the base one.
		return getUseFinalArtNr() ? 1 : 0;
	}

	/**
	 * A user description replaces the product data description of the same type.
	 */
	@Override
	public PMLText getDescription(DescrType type, LanguageList langs) {
		// Default resolves through the data's display mode: Long gives Long, any other mode gives
		// Short.
		final DescrType effType = type == DescrType.Default ? defaultDescrType() : type;
		final PMLText user = getUserDescription(effType, langs);
		// A non-empty user description wins; only an empty one falls back to the product data
		// text.
		return !user.isEmpty() ? user : PlainText.of(m_data.getDescription(effType, langs));
	}

	@Override
	public PMLTextMap getDescription(DescrType type) {
		final DescrType effType = type == DescrType.Default ? defaultDescrType() : type;
		final PMLTextMap user = getUserDescription(effType);
		return !user.isEmpty() ? user : PMLTextMap.fromTranslationMap(m_data.getDescription(effType));
	}

	private DescrType defaultDescrType() {
		return m_data.getDescrDisplMode() == ArticleDescriptionMode.Long ? DescrType.Long : DescrType.Short;
	}

	@Override
	public ArticleDescriptionMode getDescriptionMode() {
		return m_data.getDescrDisplMode();
	}

	@Override
	public List<ArticleFeature> getArticleFeatures(LanguageList langs, Flags<GetArticleFeaturesFlag> flags) {
		return m_data.getArticleFeatures(langs, flags);
	}

	@Override
	public List<ArticleClassification> getArticleClassifications() {
		return m_data.getArticleClassifications();
	}

	@Override
	public Money getPDPurchasePrice() {
		return m_data.getPurchasePrice();
	}

	@Override
	public List<PriceComponent> getPDPurchasePriceComponents(LanguageList langs) {
		return m_data.getPurchasePriceComponents(langs);
	}

	@Override
	public Money getPDSalesPrice() {
		return m_data.getSalesPrice();
	}

	@Override
	public List<PriceComponent> getPDSalesPriceComponents(LanguageList langs) {
		return m_data.getSalesPriceComponents(langs);
	}

	@Override
	public IProductInfo getProductInfo() {
		return new ProductInfo(this, m_data);
	}

	@Override
	public boolean isPseudoArticle() {
		return m_data.isPseudoArticle();
	}

	@Override
	public boolean isNonOfferArticle() {
		return m_data.isNonOfferArticle();
	}

	@Override
	public boolean isNonOrderArticle() {
		return m_data.isNonOrderArticle();
	}

	@Override
	public Boolean isSalesOnlyArticle() {
		return m_data.isSalesOnlyArticle();
	}

	@Override
	public Boolean getHasGLDFInfoHint() {
		// True exactly when the data carries GLDF info; the Boolean is never null here.
		return m_data.getGLDFInfo() != null;
	}

	@Override
	public List<String> getInconsistencyReason(boolean considerWarnings) {
		final List<String> reasons = super.getInconsistencyReason(considerWarnings);
		if (m_data.hasInconsistency()) {
			// The data's own reason is put first, ahead of the reasons from the superclass.
			reasons.add(0, m_data.getInconsistencyReason());
		}
		return reasons;
	}

	@Override
	public String getAddStateCode(String statecodeQuestion) {
		return m_data.getAddStateCode(statecodeQuestion);
	}

	@Override
	public List<AddStateCode> getAddStateCodes() {
		return _getAddStateCodes();
	}

	@Override
	public String getPropVarCode() {
		return m_data.getPropVarCode();
	}

	@Override
	public OFMLUpdateState getUpdateState() throws InconsistentStateException {
		// Uses the list-taking variant with an empty list and keeps only the first element of its
		// result.
		return getUpdateState(List.of()).getFirst();
	}

	// ---- catalog, package, images ----

	@Override
	public ICatalog getCatalog() throws ArticleDataNotFoundException, InconsistentStateException {
		final CatalogId catId = _getCatalogId();
		final ICatalogManager catMan = getBasket().getCatalogManager();
		// A missing catalog id and a basket without a catalog manager give the same failure.
		if (catId == null || catMan == null) {
			throw new ArticleDataNotFoundException("no catalog for article %s", getItemId());
		}
		final ICatalog catalog = catMan.getCatalog(catId);
		if (catalog == null) {
			throw new ArticleDataNotFoundException("catalog %s not found", catId);
		}
		return catalog;
	}

	@Override
	public IPackage getArticlePackage() throws ArticleDataNotFoundException, PackageNotFoundException, InconsistentStateException {
		final PackageId pkg = m_data.getPkgName();
		if (pkg == null) {
			throw new ArticleDataNotFoundException("no package for article %s", getItemId());
		}
		return getBasket().getPackageManager().getPackage(pkg);
	}

	@Override
	public Pair<Path, Path> getCatalogImageAndIcon() {
		try {
			return lookupCatalogImage(getCatalog());
		}
		catch (ArticleDataNotFoundException | InconsistentStateException e) {
			return null;
		}
	}

	@Override
	public ConfigDependentMediaInfo getConfigDependentMedia(String mediaType, String usageFlag, String language)
			throws ArgumentException, DatabaseException, DataProcessingException, PackageNotFoundException {
		// All three arguments are required; an empty string is accepted, only null is refused.
		if (mediaType == null) {
			throw new NullArgumentException("mediaType");
		}
		if (usageFlag == null) {
			throw new NullArgumentException("usageFlag");
		}
		if (language == null) {
			throw new NullArgumentException("language");
		}
		// The OFML database is opened for the article's catalog and package and closed when the
		// try block ends, after the media row has been chosen.
		try (IOFMLDatabase db = getBasket().getOFMLManager().openOFMLDatabase(_getCatalogId(), m_data.getPkgName())) {
			return selectMedia(db.getConfigDependentMediaData().fetchMediaInfo(
					getBaseArtNr(), getOFMLVarCode(), mediaType, usageFlag, language));
		}
	}

	@Override
	public List<ConfigDependentMediaInfo> getAllConfigDependentMedia()
			throws DatabaseException, DataProcessingException, PackageNotFoundException {
		try (IOFMLDatabase db = getBasket().getOFMLManager().openOFMLDatabase(_getCatalogId(), m_data.getPkgName())) {
			return db.getConfigDependentMediaData().fetchMediaInfo(getBaseArtNr(), getOFMLVarCode());
		}
	}

	@Override
	public void setGeneratedImage(URI imageURI) throws ArgumentException, InconsistentStateException {
		// Null is accepted and clears the slot; only a non-null relative URI is refused.
		if (imageURI != null && !imageURI.isAbsolute()) {
			throw new ArgumentException("imageURI", "must be absolute");
		}
		// The public setter always fills the slot without sub-articles and notifies the listeners.
		setGeneratedImage(false, imageURI, true);
	}

	/**
	 * Stores the image generated with or without the sub-articles, and with notify tells the
	 * listeners.
	 */
	final void setGeneratedImage(boolean withSubArticles, URI imageURI, boolean notify) {
		// Slot 1 holds the image with sub-articles, slot 0 the one without.
		m_generatedImages[withSubArticles ? 1 : 0] = imageURI;
		if (notify) {
			// An empty flag set tells the listeners the item changed without marking a price or
			// state change.
			notifyUpdateItem(Flags.empty());
		}
	}

	/**
	 * The stored generated image, else the one of the basket's image cache.
	 */
	@Override
	public URI getGeneratedImage(Flags<GetImageFlag> flags) throws InconsistentStateException {
		// The stored URI, possibly null, is handed to the basket, which decides whether it or its
		// cache answers.
		final URI known = m_generatedImages[flags.isSet(GetImageFlag.WithSubArticles) ? 1 : 0];
		return getBasket().getGeneratedImageURI(this, known, flags);
	}

	/**
	 * The geometry checksum, or null where it cannot be had.
	 */
	final Digest _getGeometryChecksum(Flags<GeometryChecksumFlag> flags) {
		try {
			// Any EAIException is logged at debug level and turned into null, so callers need no
			// exception handling.
			return getGeometryChecksum(flags);
		}
		catch (EAIException e) {
			ofmlLog().debug(e);
			return null;
		}
	}

	@Override
	public IPropEditModel getPropertyEditor(PropNameMode mode) {
		// Property editing of OFML articles is not supported (see OFMLArtPropEdit).
		throw new UnsupportedOperationException("getPropertyEditor");
	}

	// ---- tax and packaging ----

	@Override
	List<TaxInfo> getTaxInfo() {
		return m_data.getTaxInfo();
	}

	@Override
	void setTaxInfo(List<TaxInfo> taxInfo) {
		m_data.setTaxInfo(taxInfo);
	}

	@Override
	void invalidateTaxInfo() {
		m_data.invalidateTaxInfo();
	}

	@Override
	PackagingInfo getPackagingInfo() {
		return m_data.getPackagingInfo();
	}

	@Override
	public String getTaxCategory(String taxType) throws NoValidTaxInformationException, OperationNotSupportedException {
		return getTaxCategory(getTaxInfo(), taxType);
	}

	@Override
	public void setTaxCategory(String taxType, Optional<String> taxCategory) throws ArgumentException,
			UnknownTaxTypeException, UnknownTaxCategoryException, NoValidTaxInformationException, OperationNotSupportedException {
		// Passing the accessors lets the shared logic read the data's tax info and write the
		// changed list back into it.
		setTaxCategory(taxType, taxCategory, this::getTaxInfo, this::setTaxInfo);
	}

	@Override
	public void updateArticleTaxInfo() throws OperationNotSupportedException, OFMLException, UnknownItemIdException,
			InconsistentStateException, ArticleDataNotFoundException, DataRegistrationException {
		// Listeners hear of a price update only when the data reports that its tax info actually
		// changed.
		if (m_data.updateTaxInfo()) {
			notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
		}
	}

	// ---- OAP planning item ----

	/**
	 * Two positions are connected when they belong to the same composite article.
	 */
	@Override
	public boolean isConnected(String connectorTypeCode) {
		try {
			// The connector type code is read as a basket item id; a malformed id throws
			// IllegalArgumentException and counts as not connected.
			final IBasketItem other = getBasket().tryGetItem(BItemId.fromString(connectorTypeCode));
			// Both items must be basket article items and distinct, so an item is never connected
			// to itself; two sub-articles of one main article are connected.
			return this instanceof IBasketArticleItem self && other instanceof IBasketArticleItem that && other != this
					&& that.getMainArticleItemId().equals(self.getMainArticleItemId());
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public List<BItemId> resolveObjectDefinition(OAPContext context, ObjectDefinition declaredType) {
		return new ObjectDefinitionResolver(getBasket(), this, context, declaredType).resolve();
	}

	// ---- initialisation, saving, reading, digest ----

	@Override
	protected void saveArticleData(BasketSaveContext ctx) throws IOException {
		// Manufacturer is written before series, and readSeries relies on that because it takes
		// the manufacturer id already read.
		final String manuId = getManufacturerId();
		ctx.saveManufacturer(manuId, TranslationMap.EMPTY);
		ctx.saveSeries(manuId, getSeriesId(), TranslationMap.EMPTY);
		ctx.startElement("artNr", ElementFormat.SingleLine);
		ctx.attribute("base", m_data.getBaseArtNr());
		ctx.attribute("final", m_data.getFinalArtNr());
		ctx.attribute("varCode", m_data.getVarCode());
		ctx.attribute("ofmlVarCode", m_data.getOFMLVarCode());
		ctx.attribute("useFinal", m_data.getUsesFinalArtNr() ? 1 : 0);
		ctx.endElement();
		// Without a program id the whole program element, with package, region and database type,
		// is left out.
		if (m_data.getProgId() != null) {
			ctx.startElement("program", ElementFormat.SingleLine);
			ctx.attribute("id", PackageId.toString(m_data.getProgId()));
			ctx.attribute("package", PackageId.toString(m_data.getPkgName()));
			ctx.attribute("region", m_data.getRegion());
			ctx.attribute("pdbType", m_data.getProductDbType().name());
			ctx.endElement();
		}
		// The item-specific elements follow the article number and program; subclasses decide what
		// saveSubArticleId and the geometry checksums write.
		saveSubArticleId(ctx);
		saveAddStateCodes(ctx);
		savePropVarCode(ctx);
		saveSalesOnlyState(ctx);
		saveGeometryChecksums(ctx);
		// The superclass part is written between the OFML elements and the optional prices.
		super.saveArticleData(ctx);
		// Prices and their components are written only when the save context allows price data.
		if (ctx.isWritingOfPriceDataEnabled()) {
			savePDPrice(ctx, "purchase", m_data.getPurchasePrice());
			savePDPrice(ctx, "sale", m_data.getSalesPrice());
			m_data.savePriceComponents(ctx);
		}
	}

	private static void savePDPrice(BasketSaveContext ctx, String type, Money price) throws IOException {
		ctx.startElement("pdPrice", ElementFormat.SingleLine);
		// The type is "purchase" or "sale"; on reading, any type other than "purchase" is taken as
		// the sales price.
		ctx.attribute("type", type);
		price.writeAttributes(ctx);
		ctx.endElement();
	}

	@Override
	protected void saveDescr(BasketSaveContext ctx) throws IOException {
		// Product data descriptions go first, then the user descriptions under their own element
		// name.
		m_data.saveDescr(ctx);
		saveUserDescr(ctx, "userDescr", true);
	}

	@Override
	protected void saveFeatures(BasketSaveContext ctx) throws IOException {
		m_data.saveFeatures(ctx);
	}

	@Override
	protected void saveExtraState(BasketSaveContext ctx) throws IOException {
		m_data.saveExtraState(ctx);
	}

	protected void saveAddStateCodes(BasketSaveContext ctx) throws IOException {
		for (AddStateCode code : _getAddStateCodes()) {
			ctx.startElement("addStateCode", ElementFormat.SingleLine);
			// The state code's domain becomes the type attribute and the code the element text, as
			// readElement expects them.
			ctx.attribute("type", code.getDomain());
			ctx.characters(code.getCode());
			ctx.endElement();
		}
	}

	protected void savePropVarCode(BasketSaveContext ctx) throws IOException {
		// The element is written only when the data holds a property variant code.
		if (m_data.hasPropVarCode()) {
			ctx.startElement("propVarCode", ElementFormat.SingleLine);
			ctx.characters(m_data.getPropVarCode());
			ctx.endElement();
		}
	}

	protected void saveSalesOnlyState(BasketSaveContext ctx) throws IOException {
		final Boolean salesOnly = m_data.isSalesOnlyArticle();
		// Null means the state is unknown and nothing is written; reading a missing value gives
		// null again.
		if (salesOnly != null) {
			ctx.startElement("salesOnly", ElementFormat.SingleLine);
			ctx.attribute("value", salesOnly ? 1 : 0);
			ctx.endElement();
		}
	}

	/**
	 * Writes nothing at this level; it is the hook where item kinds with geometry checksums write
	 * them.
	 */
	protected void saveGeometryChecksums(BasketSaveContext ctx) throws IOException {
	}

	protected void storeAddStateCode(BasketXMLReader reader, AddStateCode addStateCode, boolean aggr) throws XMLSchemaException {
		m_data.addAddStateCode(reader, addStateCode);
	}

	protected void storePropVarCode(BasketXMLReader reader, boolean aggr, String propVarCode) throws XMLSchemaException {
		m_data.setPropVarCode(reader, propVarCode);
	}

	protected void readSalesOnlyState(BasketXMLReader reader) throws XMLSchemaException {
		m_data.setSalesOnlyArticle(reader, XML.getBooleanAttribute(reader.getStreamReader(), "value", (Boolean)null));
	}

	/**
	 * Ignores the checksum at this level; it is the read-side counterpart of
	 * saveGeometryChecksums.
	 */
	protected void storeGeometryChecksum(BasketXMLReader reader, boolean aggr, Digest checksum) throws XMLSchemaException {
	}

	@Override
	void readElement(BasketXMLReader reader, String name) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		// Each case reads one element written by the save methods; element order in the file does
		// not matter except that manufacturer comes before series.
		switch (name) {
		case "manufacturer":
			readManufacturer(reader);
			break;
		case "series":
			readSeries(reader);
			break;
		case "artNr":
			// Missing article number attributes are read as empty strings, and a missing useFinal
			// as false.
			m_data.setArticleSpec(reader, ArtSpecType.Base, XML.getAttribute(xsr, "base", ""));
			m_data.setArticleSpec(reader, ArtSpecType.Final, XML.getAttribute(xsr, "final", ""));
			m_data.setArticleSpec(reader, ArtSpecType.VarCode, XML.getAttribute(xsr, "varCode", ""));
			m_data.setArticleSpec(reader, ArtSpecType.OFMLVarCode, XML.getAttribute(xsr, "ofmlVarCode", ""));
			m_data.setUseFinalArtNr(reader, XML.getBooleanAttribute(xsr, "useFinal", false));
			XML.skipElement(xsr);
			break;
		case "program":
			// Program and package ids are parsed without version detail.
			m_data.setProgId(reader, XML.getAttribute(xsr, "id", PackageId.parser(PackageId.VersionDetail.Nothing)));
			m_data.setPkgName(reader, XML.getAttribute(xsr, "package", PackageId.parser(PackageId.VersionDetail.Nothing)));
			m_data.setRegion(reader, XML.getAttribute(xsr, "region", ""));
			readProductDbType(reader);
			XML.skipElement(xsr);
			break;
		case "description":
			readDescription(reader);
			break;
		case "pdPrice":
			if (XML.getAttribute(xsr, "type").equals("purchase")) {
				m_data.setPurchasePrice(reader, Money.read(xsr));
			}
			else {
				m_data.setSalesPrice(reader, Money.read(xsr));
			}
			break;
		case "itemPriceComponents":
			// A missing or other type than "purchase" makes the components sales components, as
			// with pdPrice.
			final boolean purchase = XML.getAttribute(xsr, "type").equals("purchase");
			final ArrayList<OFMLArticleData.PriceCompData> comps = new ArrayList<>();
			// Child elements are read one by one until the parent ends; only priceComponent is
			// used, anything else is skipped.
			for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
				if (tag.equals("priceComponent")) {
					// The value is read from the priceComponent's attributes, then its children
					// are scanned for the names.
					final Money value = Money.read(xsr, false);
					final TranslationMap names = new TranslationMap();
					for (String nameTag; (nameTag = XML.readNextStartElementTag(xsr)) != null; ) {
						if (nameTag.equals("name")) {
							names.readElement(xsr);
						}
						else {
							XML.skipElement(xsr);
						}
					}
					comps.add(new OFMLArticleData.PriceCompData(names, value));
				}
				else {
					XML.skipElement(xsr);
				}
			}
			// The collected list replaces the whole component list of that price, even when it is
			// empty.
			if (purchase) {
				m_data.setPurchasePriceComponents(reader, comps);
			}
			else {
				m_data.setSalesPriceComponents(reader, comps);
			}
			break;
		case "features":
			for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
				if (tag.equals("feature")) {
					readFeature(reader);
				}
				else {
					XML.skipElement(xsr);
				}
			}
			break;
		case "subArticleId":
			storeSubArticleId(reader, XML.readElementText(xsr));
			break;
		case "addStateCode":
			final String type = XML.getAttribute(xsr, "type");
			// The aggr flag defaults to false when the attribute is absent.
			final boolean aggr = XML.getBooleanAttribute(xsr, "aggr", false);
			storeAddStateCode(reader, new AddStateCode(type, XML.readElementText(xsr)), aggr);
			break;
		case "propVarCode":
			final boolean aggrPvc = XML.getBooleanAttribute(xsr, "aggr", false);
			storePropVarCode(reader, aggrPvc, XML.readElementText(xsr));
			break;
		case "salesOnly":
			readSalesOnlyState(reader);
			XML.skipElement(xsr);
			break;
		case "geometryChecksum":
			final boolean aggrGeo = XML.getBooleanAttribute(xsr, "aggr", false);
			final String value = XML.getAttribute(xsr, "value");
			try {
				// The checksum is stored as Base64; text that does not decode is reported as an
				// invalid value of the attribute.
				storeGeometryChecksum(reader, aggrGeo, Digest.fromBase64(value));
			}
			catch (IllegalArgumentException e) {
				XML.invalidAttributeValue(xsr, "value", value);
			}
			XML.skipElement(xsr);
			break;
		case "inconsistency":
			// The inconsistency flag is set even without a text child; with several text children
			// the last one is kept.
			m_data.setHasInconsistency(reader, true);
			for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
				if (tag.equals("text")) {
					m_data.setInconsistencyReason(reader, XML.readElementText(xsr));
				}
				else {
					XML.skipElement(xsr);
				}
			}
			break;
		default:
			super.readElement(reader, name);
			break;
		}
	}

	/**
	 * Reads a feature as OFMLArticleData.saveFeatures writes it: its name, value and description
	 * texts are given inline, under an id that later features refer to, or by such a reference.
	 */
	private void readFeature(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String name = XML.getAttribute(xsr, "name", "");
		final String value = XML.getAttribute(xsr, "value", "");
		final Flags<ArticleFeatureFlag> flags = Flags.decode(ArticleFeatureFlag.class, XML.getIntegerAttribute(xsr, "flags", 0));
		final int id = parseFeatureId(xsr, XML.getAttribute(xsr, "id", ""));
		// Each reference attribute is looked up among the sets earlier features registered on the
		// reader; an absent attribute gives id -1.
		TrStrSet names = reader.getFeatureNames(parseFeatureId(xsr, XML.getAttribute(xsr, "nameText", "")));
		TrStrSet values = reader.getFeatureValues(parseFeatureId(xsr, XML.getAttribute(xsr, "valueText", "")));
		OFMLArticleData.FeatureTexts texts = reader.getFeatureTexts(parseFeatureId(xsr, XML.getAttribute(xsr, "descrText", "")));
		// A set found by reference is shared, so inline texts of that kind are skipped; only
		// features without one read their own.
		final boolean ownNames = names == null;
		final boolean ownValues = values == null;
		final boolean ownTexts = texts == null;
		for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
			switch (tag) {
			case "nameText":
				// E.g. a feature with id "feature.3" and inline name texts builds its own set; a
				// later feature with nameText "feature.3" gets that set and skips its own name
				// elements.
				names = ownNames ? readTextEntry(xsr, names) : skip(xsr, names);
				break;
			case "valueText":
				values = ownValues ? readTextEntry(xsr, values) : skip(xsr, values);
				break;
			case "descrText":
				// Description texts are read into the set at hand, a new one being made on the
				// first descrText.
				if (texts == null) {
					texts = new OFMLArticleData.FeatureTexts();
				}
				readFeatureText(xsr, texts);
				break;
			default:
				XML.skipElement(xsr);
				break;
			}
		}
		// Sets this feature read itself are registered under its id so later features can refer to
		// them.
		if (ownNames && names != null) {
			reader.setFeatureNames(id, names);
		}
		if (ownValues && values != null) {
			reader.setFeatureValues(id, values);
		}
		if (ownTexts && texts != null) {
			reader.setFeatureTexts(id, texts);
		}
		// The feature is added with the shared or own sets, any of which may still be null.
		m_data.addFeature(reader, name, value, names, values, texts, flags);
	}

	/**
	 * Adds the text of one language to the set, which is made on first use.
	 */
	private static TrStrSet readTextEntry(XMLStreamReader xsr, TrStrSet set) throws XMLStreamException, XMLSchemaException {
		// Texts are collected per language; a missing lang attribute gives the empty language key.
		final TrStrSet myset = set != null ? set : new TrStrSet();
		final String lang = XML.getAttribute(xsr, "lang", "");
		myset.set(lang, XML.readElementText(xsr));
		return myset;
	}

	/**
	 * Skips a text of a feature that refers to a set given before.
	 */
	private static TrStrSet skip(XMLStreamReader xsr, TrStrSet set) throws XMLStreamException {
		XML.skipElement(xsr);
		return set;
	}

	private static void readFeatureText(XMLStreamReader xsr, OFMLArticleData.FeatureTexts texts)
			throws XMLStreamException, XMLSchemaException {
		// append may return null, in which case the lines under that language are skipped.
		final OFMLArticleData.FeatureText text = texts.append(XML.getAttribute(xsr, "lang", ""));
		for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
			if (tag.equals("descrLine") && text != null) {
				// A line without descrField0 or descrField1 keeps the empty string for that field.
				String name = "";
				String value = "";
				for (String field; (field = XML.readNextStartElementTag(xsr)) != null; ) {
					switch (field) {
					case "descrField0":
						name = XML.readElementText(xsr);
						break;
					case "descrField1":
						value = XML.readElementText(xsr);
						break;
					default:
						XML.skipElement(xsr);
						break;
					}
				}
				text.append(new ArticleFeatureLine(name, value));
			}
			else {
				XML.skipElement(xsr);
			}
		}
	}

	/**
	 * The number of a feature id written as "feature.N"; -1 for none.
	 */
	private static int parseFeatureId(XMLStreamReader xsr, String id) throws XMLSchemaException {
		// An empty id, from an absent attribute, means no reference.
		if (id.isEmpty()) {
			return -1;
		}
		if (id.startsWith("feature.")) {
			try {
				// E.g. "feature.12" gives 12; "feature.x" or "feat.12" falls through to the schema
				// exception.
				return Integer.parseInt(id.substring("feature.".length()));
			}
			catch (NumberFormatException e) {
				// reported below
			}
		}
		throw XML.newSchemaException(xsr, "invalid feature id: %s", id);
	}

	private void readProductDbType(BasketXMLReader reader) throws XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String pdbType = XML.getAttribute(xsr, "pdbType", "");
		// An absent or empty attribute leaves the database type unset; an unknown name is reported
		// as an invalid value.
		if (!pdbType.isEmpty()) {
			try {
				m_data.setPDBType(reader, egr.eai.dsr.ProductDbType.valueOf(pdbType));
			}
			catch (IllegalArgumentException e) {
				XML.invalidAttributeValue(xsr, "pdbType", pdbType);
			}
		}
	}

	/**
	 * Reads a description element as OFMLArticleData.saveDescr writes it: a type, and one text
	 * element a language.
	 */
	private void readDescription(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String type = XML.getAttribute(xsr, "type");
		final boolean isDefault = XML.getBooleanAttribute(xsr, "default", false);
		for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
			// Both text element names are accepted for the same description text.
			if (!tag.equals("text") && !tag.equals("text.2")) {
				XML.skipElement(xsr);
				continue;
			}
			// A text without a lang attribute is stored under the undetermined language.
			final LanguageTag lang = XML.getAttribute(xsr, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
			final String text = XML.readElementText(xsr);
			// The type is checked for each text element, so an unknown type is reported at its
			// first text.
			switch (type) {
			case "short":
				m_data.setDescription(reader, DescrType.Short, lang, text);
				break;
			case "long":
				m_data.setDescription(reader, DescrType.Long, lang, text);
				break;
			case "features":
				m_data.setDescription(reader, DescrType.Features, lang, text);
				break;
			case "label":
				m_data.setLabel(reader, lang, text);
				break;
			default:
				XML.invalidAttributeValue(xsr, "type", type);
			}
		}
		// Only a default long description changes the display mode; otherwise the data's mode is
		// left as it was.
		if (isDefault && type.equals("long")) {
			m_data.setDescrDisplMode(reader, ArticleDescriptionMode.Long);
		}
	}

	private void readManufacturer(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String id = XML.getAttribute(xsr, "id");
		m_data.setManufacturerId(reader, id);
		for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
			// Manufacturer names go to the basket, keyed by manufacturer id and language, not into
			// the article data.
			if (tag.equals("name") || tag.equals("name.2")) {
				final LanguageTag lang = XML.getAttribute(xsr, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
				getBasket().addManufacturerName(id, lang, XML.readElementText(xsr));
			}
			else {
				XML.skipElement(xsr);
			}
		}
	}

	private void readSeries(BasketXMLReader reader) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String id = XML.getAttribute(xsr, "id");
		m_data.setSeriesId(reader, id);
		for (String tag; (tag = XML.readNextStartElementTag(xsr)) != null; ) {
			if (tag.equals("name") || tag.equals("name.2")) {
				final LanguageTag lang = XML.getAttribute(xsr, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);
				// The series name is keyed by the manufacturer id already read, so manufacturer
				// must come before series in the file.
				getBasket().addSeriesName(getManufacturerId(), id, lang, XML.readElementText(xsr));
			}
			else {
				XML.skipElement(xsr);
			}
		}
	}

	@Override
	protected void mdUpdate(Flags<DigestFlag> flags, MessageDigest md) throws InconsistentStateException {
		// The superclass state goes into the digest before the article data; changing the order
		// changes every digest.
		super.mdUpdate(flags, md);
		m_data.mdUpdate(flags, md);
	}

	@Override
	protected void mdUpdatePrice(Flags<DigestFlag> flags, Checksum md) {
		// Only the two product data prices feed the price checksum, purchase first, then sales.
		m_data.getPurchasePrice().update(md);
		m_data.getSalesPrice().update(md);
	}

	@Override
	void dispose() {
		try {
			// Unbinding the data stops it registering inconsistencies for this item; the data may
			// still be null for an item that never got any.
			if (m_data != null) {
				m_data.resetItemId();
			}
		}
		finally {
			// The superclass is always disposed, even if unbinding the data throws.
			super.dispose();
		}
	}
}
