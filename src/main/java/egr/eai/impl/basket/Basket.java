/*
 * Keeps a project's basket: a flat map from item id to item that indexes the tree below one top
 * folder, the views built on that tree, the price calculations and basket-wide settings such as
 * currency, price date, VAT, rounding and tax scheme. Public operations check that the basket is
 * not disposed, check ids and positions, change the tree through the item classes, and then call
 * _notifyUpdate once. The items call back into _addItem, _removeItem and the _notify methods,
 * which set the change flag and pass the event to the notifier. Loading first calls recreate, then
 * lets the BSK reader call back setters such as setCurrency(reader) and addColumn(reader). Saving
 * writes a temporary sibling file and moves it over the target. Columns, views and options are
 * handed on to the basket configuration.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleImageGroup;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketFactory;
import egr.eai.basket.BasketInitializationException;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.DigestCollisionException;
import egr.eai.basket.DigestMismatchException;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IArticleImageProvider;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleTextManager;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketChangeListener;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketConfigChangeListener;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketTextManager;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewCallbacks;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IDefaultCurrency;
import egr.eai.basket.IGeometryExporter;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.ITextSet;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InsertArticleFlag;
import egr.eai.basket.InsertArticleOptions;
import egr.eai.basket.InsertInfo;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.InvalidItemTypeException;
import egr.eai.basket.ItemType;
import egr.eai.basket.MoveItemsOptions;
import egr.eai.basket.MoveItemsResult;
import egr.eai.basket.OFMLUpdateState;
import egr.eai.basket.OperationMode;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.PasteFlag;
import egr.eai.basket.SwedishRoundingBegin;
import egr.eai.basket.UneligiblePricingProcedureException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.UpdateFlag;
import egr.eai.basket.VersionInfo;
import egr.eai.basket.ViewId;
import egr.eai.basket.currency.ICurrencyProvider;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.DocumentCalculationFactory;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IDocumentCallbacks;
import egr.eai.basket.pricing.IGroupCalculation;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.ParameterAccessException;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.tax.BasketTaxConfigurationFactory;
import egr.eai.basket.tax.IBasketTaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.ProductDbType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.impl.basket.currency.BasketCurrencyConverter;
import egr.eai.ofml.IArticleInfo;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.NoInsertPositionFoundException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Article;
import egr.eai.ofml.oi.CompositeArticle;
import egr.eai.product.IConfigProfileManager;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.project.IProject;
import egr.eai.server.IServerSession;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.Percentage;
import egr.eai.types.RoundingInterval;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.eai.util.xml.DOM;
import egr.eai.util.xml.XML;
import egr.eai.util.xml.XMLWriter;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectHolder;
import egr.generic.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The basket of a project: the tree of basket items below its top folder, the views on it, the
 * price calculations, and its own settings (currency, price date, VAT, rounding, tax scheme and
 * columns). It is created through its {@link Factory}, saved to and loaded from a BSK file, and
 * every change of an item is passed on to the views and the change listeners.
 */
public final class Basket implements IBasket, IBasketConfig, IDefaultCurrency {

	/**
	 * The factory that creates baskets; found by the basket factory's service loader.
	 */
	public static final class Factory extends BasketFactory {
		/**
		 * Wraps the new basket in a DispRef whose disposal runs Basket::dispose, so releasing the
		 * returned reference tears down the views, items, object cache and tax configuration of
		 * the basket.
		 */
		@Override
		protected DispRef<IBasket> _newInstance(IProject project, IOFMLManager ofmlMng, IBasketConfig bskCfg)
				throws BasketInitializationException {
			final Basket basket = new Basket(project, ofmlMng, bskCfg);
			return DispRef.wrap(basket, Basket::dispose);
		}
	}

	/**
	 * How an article to be inserted is looked up in the catalog.
	 */
	enum LookupArticleMode {
		/** No catalog lookup. */
		SkipLookup,
		/** The article must be found in a catalog node. */
		NodeRequired
	}

	/**
	 * The owning project; it supplies the session, the languages, the package and catalog managers
	 * and the project language for new names.
	 */
	private final IProject m_project;
	private final ISession m_session;
	private final IOFMLManager m_ofmlMng;
	/**
	 * The basket configuration: the source of the defaults applied by initializeContent, and the
	 * store that column, view and option calls are handed to.
	 */
	private final IBasketConfig m_config;

	/**
	 * Set by dispose in its finally block, so it is set even if a step of the teardown throws;
	 * checkDisposed then rejects the calls that guard with it.
	 */
	private boolean m_disposed;
	/**
	 * Stored by setActive and returned by isActive; nothing else in this class reads it.
	 */
	private boolean m_active;
	/**
	 * The dirty flag: set by item additions, removals and moves, by settings changes and by text
	 * and view changes; cleared by recreate, at the end of load and after a save.
	 */
	private boolean m_changed;
	/**
	 * True only while prepare runs; items can ask for it through isInPrepare.
	 */
	private boolean m_inPrepare;
	/**
	 * While false, _notifyUpdate sends nothing; turning it back on through setUpdatesEnabled sends
	 * one notification so that listeners catch up.
	 */
	private boolean m_updatesEnabled = true;

	/**
	 * Every item of the tree by id, nested items included, in insertion order; _addItem refuses a
	 * second item with an id already present.
	 */
	private final LinkedHashMap<BItemId, BasketItem> m_items = new LinkedHashMap<>();
	/**
	 * Root of the item tree; it is created with no insert position, and it is null only after
	 * dispose, when getTopFolderId gives BItemId.NULL.
	 */
	private BasketFolderItem m_topFolder;
	/**
	 * Views by id; each is owned through its DispRef and disposed when replaced, on recreate and
	 * on dispose.
	 */
	private final LinkedHashMap<ViewId, DispRef<BasketView>> m_views = new LinkedHashMap<>();
	private final BasketNotifier m_notifier;
	/**
	 * Copy-on-write lists let a lookup iterate a snapshot while providers or exporters are
	 * registered or removed.
	 */
	private final CopyOnWriteArrayList<IArticleImageProvider> m_imageProviders = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<IGeometryExporter> m_geometryExporters = new CopyOnWriteArrayList<>();
	/**
	 * Ids of items that reported themselves inconsistent; an id is dropped again when its item
	 * leaves the basket.
	 */
	private final HashSet<BItemId> m_inconsistentItems = new HashSet<>();
	/**
	 * One Manufacturer object per manufacturer id, created on first use to hold and save
	 * manufacturer and series names; recreate does not clear it.
	 */
	private final HashMap<String, Manufacturer> m_manufacturers = new HashMap<>();

	/**
	 * Created on the first call of getAppDataDoc and kept for the basket's lifetime; the element
	 * root below comes from a loaded file or from getAppData with create set.
	 */
	private Document m_appDataDoc;
	private Element m_appDataRoot;
	/**
	 * Null until a text set is read from a file or getTextSet is called with a store; recreate
	 * resets it.
	 */
	private TextManagerData m_txtMngData;
	private final BasketTextManager m_basketTextManager;
	private final ArticleTextManager m_articleTextManager;
	private final ArticleObjCache m_objCache;
	private final GeneratedImageCache m_genImgCache;
	private final BasketCurrencyConverter m_currencyConverter;
	/**
	 * Owned through a DispRef and disposed by dispose.
	 */
	private final DispRef<IBasketTaxConfiguration> m_taxConfig;
	private final BasketRounding m_rounding;

	private Currency m_currency;
	/**
	 * Null means no price date: createArticleObject then passes none to the OFML context, and the
	 * priceDate element is left out of a save.
	 */
	private LocalDate m_priceDate;
	/**
	 * Zero until a basket file's VAT element sets it; nothing else here changes it.
	 */
	private Percentage m_vat = Percentage.ZERO;
	/**
	 * Empty until a loaded file supplies it; save writes it only when it is not empty.
	 */
	private VersionInfo m_obkVersionInfo = VersionInfo.EMPTY;

	/**
	 * Price calculations by pricing procedure name; each article item carries one item calculation
	 * for each entry.
	 */
	private final LinkedHashMap<String, IDocumentCalculation> m_calculations = new LinkedHashMap<>();
	/**
	 * Name of the default price calculation; empty means none, and removing that calculation
	 * empties it.
	 */
	private String m_defaultCalculation = "";

	/** The basket side of the basket operations. */
	private final BasketOperationInterface m_opItf = new BasketOperationInterface() {
		@Override
		Basket getBasket() {
			return Basket.this;
		}
	};

	/** What the document calculations read from the basket. */
	private final IDocumentCallbacks m_docCallbacks = new IDocumentCallbacks() {
		@Override
		public LanguageList getLanguages() {
			return m_project.getEffectiveLanguages();
		}

		@Override
		public egr.eai.basket.currency.ICurrencyConverter getCurrencyConverter() {
			return m_currencyConverter;
		}

		// Each parameter is read as a session property; a property without a value is reported as
		// an unknown parameter rather than passed on as null.
		@Override
		public Object getAccessMethodParameter(String parameterName) throws ParameterAccessException {
			final Object value = m_session.getSessionProperty(parameterName);
			if (value == null) {
				throw new ParameterAccessException("unknown parameter: %s", parameterName);
			}
			return value;
		}
	};

	/**
	 * The order below matters: the notifier and caches exist before initializeContent fills the
	 * basket, the object cache is initialized before any article object is created, and
	 * initializeContent enables the notifier as its last step.
	 */
	private Basket(IProject project, IOFMLManager ofmlMng, IBasketConfig bskCfg) throws BasketInitializationException {
		if (project == null) {
			throw new NullArgumentException("project");
		}
		if (ofmlMng == null) {
			throw new NullArgumentException("ofmlMng");
		}
		if (bskCfg == null) {
			throw new NullArgumentException("bskCfg");
		}
		m_project = project;
		m_session = project.getSession();
		m_ofmlMng = ofmlMng;
		m_config = bskCfg;
		m_notifier = new BasketNotifier(this);
		final TextManagerFactory tmFactory = TextManagerFactory.getInstance(m_session.getApplication());
		m_basketTextManager = tmFactory.newBasketTextManager(m_session);
		m_articleTextManager = tmFactory.newArticleTextManager(m_session);
		m_objCache = new ArticleObjCache(this);
		m_genImgCache = new GeneratedImageCache(this);
		// The converter takes its rates from the configuration's currency provider.
		m_currencyConverter = new BasketCurrencyConverter(m_session, bskCfg.getCurrencyProvider());
		// changed conversion rates invalidate the price calculations, which convert through them
		m_currencyConverter.addChangeListener(() -> m_calculations.values().forEach(IDocumentCalculation::currencyConversionChanged));
		m_taxConfig = BasketTaxConfigurationFactory.newInstance(m_session, bskCfg.getTaxConfiguration());
		m_rounding = new BasketRounding(m_session);
		m_objCache.initialize();
		// The basket hands itself to the OFML manager as the source of the default currency, which
		// is the basket currency held in m_currency.
		ofmlMng.setDefaultCurrencyProvider(this);
		initializeContent();
	}

	/**
	 * Sets the basket to its empty state: settings of the configuration, a new top folder, one
	 * view for each view of the configuration and the configured price calculations.
	 */
	private void initializeContent() throws BasketInitializationException {
		// Currency and price date are set directly from the configuration, so no item currency
		// update runs here, unlike changeCurrency.
		m_currency = m_config.getCurrency();
		m_priceDate = m_config.getDefaultPriceDate();
		m_currencyConverter.loadDefaultCurrencies();
		m_rounding.setDefaultValues(m_config);
		// Failures from views and calculations all become a BasketInitializationException, so a
		// basket that cannot be set up is never returned by the factory.
		try {
			m_topFolder = BasketFolderItem.newInstance(this, null);
			// One view per configured view id; addLoadedView stores it and disposes any earlier
			// view of the same id.
			for (ViewId viewId : m_config.getViewIds()) {
				final DispRef<BasketView> view = BasketView.newInstance(m_session, this, m_config.getViewConfig(viewId));
				addLoadedView(view);
				// A new view builds its items from the basket.
				view.get().getViewCallbacks().reload();
			}
			// Calculations are added only with the feature on, because addPriceCalculation checks
			// the same feature and would throw without it.
			if (Funcs.isFeatureEnabled(m_session, "egr.eai.basket.PriceCalculation")) {
				for (String name : m_config.getPriceCalculationNames()) {
					addPriceCalculation(name);
				}
			}
			m_defaultCalculation = m_config.getDefaultPriceCalculation();
		}
		catch (InconsistentStateException | ArgumentException | FeatureNotEnabledException | NameNotFoundException
				| PricingProcedureDataException e) {
			throw new BasketInitializationException(e, "failed to initialize basket");
		}
		// The notifier is enabled only at the end, after the top folder, views and calculations
		// exist.
		m_notifier.enable();
	}

	/**
	 * Repeated calls return at once; the views are disposed before the top folder, and the item
	 * map is cleared after the folder so that items removing themselves during disposal still find
	 * their entries.
	 */
	void dispose() {
		if (m_disposed) {
			return;
		}
		try {
			m_notifier.disable();
			for (DispRef<BasketView> view : m_views.values()) {
				view.dispose();
			}
			m_views.clear();
			if (m_topFolder != null) {
				m_topFolder.dispose();
				m_topFolder = null;
			}
			m_items.clear();
			m_calculations.clear();
			m_objCache.dispose();
			m_taxConfig.dispose();
		}
		finally {
			m_disposed = true;
		}
	}

	// ---- state ----

	void checkDisposed() throws ObjectDisposedException {
		// Called first by most public operations, so a disposed basket fails with
		// ObjectDisposedException instead of working on cleared maps.
		if (m_disposed) {
			throw new ObjectDisposedException(this);
		}
	}

	boolean isDisposed() {
		return m_disposed;
	}

	boolean isInPrepare() {
		return m_inPrepare;
	}

	ISession getSession() {
		return m_session;
	}

	ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	ILogger ofmlLog() {
		return Logger.get(m_session, LogFacility.OFML);
	}

	ILogger obxLog() {
		return Logger.get(m_session, LogFacility.OBX);
	}

	@Override
	public IProject getProject() {
		return m_project;
	}

	@Override
	public void addChangeListener(IBasketChangeListener listener) {
		m_notifier.addListener(listener);
	}

	@Override
	public void removeChangeListener(IBasketChangeListener listener) {
		m_notifier.removeListener(listener);
	}

	@Override
	public void _notifyUpdate() {
		// Only this method forwards doNotify, so a batch of item events is announced once after an
		// operation, and not at all while updates are disabled.
		if (m_updatesEnabled) {
			m_notifier.doNotify();
		}
	}

	/**
	 * Empties the basket and sets it up again from its configuration.
	 */
	@Override
	public void recreate() {
		// Tears the content down like dispose but keeps the basket usable: the notifier is
		// disabled, views, items, inconsistencies, calculations, app data root, text data and both
		// caches are dropped, and initializeContent rebuilds from the configuration. The app data
		// document and the manufacturer names are kept. An initialization failure becomes an
		// IllegalStateException because this method declares no checked exception.
		checkDisposed();
		m_notifier.disable();
		for (DispRef<BasketView> view : m_views.values()) {
			view.dispose();
		}
		m_views.clear();
		if (m_topFolder != null) {
			m_topFolder.dispose();
		}
		m_items.clear();
		m_inconsistentItems.clear();
		m_calculations.clear();
		m_appDataRoot = null;
		m_txtMngData = null;
		m_genImgCache.clear();
		m_objCache.clear();
		try {
			initializeContent();
		}
		catch (BasketInitializationException e) {
			throw new IllegalStateException(e);
		}
		// Set after initializeContent, so the events of the rebuild leave the basket unchanged.
		m_changed = false;
	}

	@Override
	public boolean isChanged() {
		return m_changed;
	}

	@Override
	public void markAsChanged() {
		m_changed = true;
	}

	@Override
	public void setActive(boolean active) {
		checkDisposed();
		m_active = active;
	}

	@Override
	public boolean isActive() {
		return m_active;
	}

	/**
	 * Brings the OFML objects of the articles up to date; returns whether anything changed.
	 */
	@Override
	public boolean prepare(boolean isChanged) throws OFMLException {
		// Each main article is asked for its object path without instantiation; an article whose
		// data, registration or object fails counts as a change. For example, with isChanged false
		// and one article raising ArticleDataNotFoundException, the result is true and the basket
		// is marked changed.
		checkDisposed();
		// The flag stays set for the whole loop and is cleared in the finally block, even when an
		// OFMLException leaves the method.
		m_inPrepare = true;
		try {
			boolean changed = isChanged;
			// Iterates a copy of the item values so that the item map may change during the loop
			// without a ConcurrentModificationException; items disposed meanwhile are skipped
			// below.
			for (BasketItem item : Immutable.copy(m_items.values())) {
				if (item instanceof BasketMainArticleItem mainItem && !mainItem.isDisposed()) {
					try {
						mainItem.getObjectPath(GetObjectPathFlag.DontInstantiate.flags());
					}
					catch (DataRegistrationException | DatabaseException | ArticleDataNotFoundException
							| ArticleMigrationRequiredException | ArticleInstantiationException | InconsistentStateException e) {
						ofmlLog().debug(e);
						changed = true;
					}
				}
			}
			if (changed) {
				m_changed = true;
			}
			return changed;
		}
		finally {
			m_inPrepare = false;
		}
	}

	@Override
	public void setUpdatesEnabled(boolean update) {
		// Stores the flag first so that the _notifyUpdate call below is not suppressed.
		m_updatesEnabled = update;
		if (update) {
			_notifyUpdate();
		}
	}

	@Override
	public boolean getUpdatesEnabled() {
		return m_updatesEnabled;
	}

	// ---- items ----

	@Override
	public BasketItem getItem(BItemId itemId) throws UnknownItemIdException {
		// Unknown ids and the null id both raise UnknownItemIdException; tryGetItem answers null
		// for them instead and does not check disposal.
		checkDisposed();
		final BasketItem item = _getItem(itemId);
		if (item == null) {
			throw new UnknownItemIdException(itemId);
		}
		return item;
	}

	@Override
	public IBasketItem tryGetItem(BItemId itemId) {
		return _getItem(itemId);
	}

	BasketItem _getItem(BItemId itemId) {
		// A null id gives null instead of a lookup.
		return itemId == null ? null : m_items.get(itemId);
	}

	/**
	 * The item of the given id and class; null for the null id.
	 *
	 * @throws InconsistentStateException if no item of that class has the id
	 */
	<T> T _getItem(Class<T> itemClass, BItemId itemId) throws InconsistentStateException {
		// The null reference and BItemId.NULL both give null; an id not in the map, or mapped to
		// an item of another class, is an inconsistency. For example, asking for a
		// BasketFolderItem with the id of an add-text item throws "item ... is no
		// BasketFolderItem".
		if (itemId == null || itemId.isNull()) {
			return null;
		}
		final BasketItem item = m_items.get(itemId);
		if (item == null) {
			throw new InconsistentStateException("item %s not found", itemId);
		}
		if (!itemClass.isInstance(item)) {
			throw new InconsistentStateException("item %s is no %s", itemId, itemClass.getSimpleName());
		}
		return itemClass.cast(item);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	Map<BItemId, BasketItem> getItemIdMap() {
		return m_items;
	}

	void _addItem(BasketItem item) throws InconsistentStateException {
		checkDisposed();
		// putIfAbsent leaves the item already stored in place, so a duplicate id is reported
		// without replacing the first item.
		if (m_items.putIfAbsent(item.getItemId(), item) != null) {
			throw new InconsistentStateException("duplicate item id %s", item.getItemId());
		}
		m_changed = true;
		// Only the per-item event is queued here; the public operation sends the batched update
		// through _notifyUpdate.
		m_notifier.itemAdded(item.getItemId());
	}

	void _removeItem(BasketItem item) throws InconsistentStateException {
		// Compares by identity, so a different item that carries the same id counts as not found
		// and the map stays untouched.
		if (m_items.get(item.getItemId()) != item) {
			throw new InconsistentStateException("item %s not found in basket item map", item.getItemId());
		}
		m_items.remove(item.getItemId());
		// The inconsistency entry goes with the item so that getInconsistentItemCount does not
		// count removed items.
		m_inconsistentItems.remove(item.getItemId());
		m_changed = true;
		m_notifier.itemRemoved(item.getItemId());
	}

	void _notifyItemMoved(BItemId itemId, boolean recursive) {
		m_changed = true;
		m_notifier.itemMoved(itemId, recursive);
	}

	void _notifyUpdateItem(BItemId itemId, Flags<UpdateFlag> flags) {
		// Only flags that affect the change state mark the basket changed; the notifier hears
		// about every update.
		if (UpdateFlag.isChangeStateAffected(flags)) {
			m_changed = true;
		}
		m_notifier.itemUpdated(itemId, flags);
	}

	void notifyUpdateAllParts(Collection<BItemId> itemIds, Flags<UpdateFlag> flags) {
		for (BItemId itemId : itemIds) {
			// Ids no longer in the basket are skipped rather than reported.
			final BasketItem item = _getItem(itemId);
			if (item != null) {
				item.notifyUpdateItem(flags);
			}
		}
	}

	void _addInconsistency(BItemId itemId) {
		m_inconsistentItems.add(itemId);
	}

	void _removeInconsistency(BItemId itemId) {
		m_inconsistentItems.remove(itemId);
	}

	@Override
	public int getInconsistentItemCount() {
		return m_inconsistentItems.size();
	}

	BasketFolderItem getTopFolder() {
		return m_topFolder;
	}

	@Override
	public BItemId getTopFolderId() {
		// Gives BItemId.NULL once dispose has cleared the top folder.
		return m_topFolder != null ? m_topFolder.getItemId() : BItemId.NULL;
	}

	/**
	 * Starts reading a basket file: the items read so far are dropped, and a new top folder is
	 * created for the items of the file.
	 */
	BasketFolderItem newTopFolder(BSKReader reader) throws XMLSchemaException, InconsistentStateException {
		// Called with the reader of a file being loaded; the current top folder is disposed first,
		// and the new one is built from the reader, not from an insert position.
		if (m_topFolder != null) {
			m_topFolder.dispose();
		}
		m_topFolder = BasketFolderItem.newInstance(reader, null);
		return m_topFolder;
	}

	@Override
	public BItemId getFatherId(IBasketViewConfig viewConfig, BItemId itemId)
			throws UnknownItemIdException, InconsistentStateException {
		final BasketItem item = getItem(itemId);
		// Without a view configuration the answer is the direct father; with one it is the
		// ancestor that view shows. The top folder has no father, so its answer is BItemId.NULL.
		final BasketItem father = viewConfig == null ? item.getFather() : item.getAncestor(viewConfig);
		return father != null ? father.getItemId() : BItemId.NULL;
	}

	@Override
	public List<BItemId> getSubItemIds(IBasketViewConfig viewConfig, BItemId itemId)
			throws UnknownItemIdException, InconsistentStateException {
		final BasketItem item = getItem(itemId);
		// Without a view configuration these are the direct children; with one they are the
		// descendants that view shows.
		final List<? extends BasketItem> children = viewConfig == null ? item._getChildren() : item.getDescendants(viewConfig);
		return Immutable.map(children, BasketItem::getItemId);
	}

	/**
	 * The language of the project, in which names given without one are stored.
	 */
	private LanguageTag getProjectLanguage() {
		final String language = m_project.getLanguage();
		// A null or empty project language gives LanguageTag.UNDETERMINED.
		return language == null || language.isEmpty() ? LanguageTag.UNDETERMINED : LanguageTag.getInstance(language);
	}

	/**
	 * The position to insert at: below fatherId (the top folder for null) and before positionId
	 * (at the end for null). The item inserted there is a position, and a basket holds more than
	 * one only with the feature that reading such a basket needs (see BasketXMLReader).
	 */
	private InsertPosition getInsertPosition(BItemId fatherId, BItemId positionId, ItemType type)
			throws UnknownItemIdException, InvalidInsertPositionException, FeatureNotEnabledException {
		// A null or BItemId.NULL father means the top folder, and a null or NULL position means
		// the end of the father's children.
		final BasketItem father = fatherId == null || fatherId.isNull() ? m_topFolder : getItem(fatherId);
		final BasketItem before = positionId == null || positionId.isNull() ? null : getItem(positionId);
		// The position item must be a direct child of the chosen father; a grandchild is refused.
		if (before != null && before.getFather() != father) {
			throw new InvalidInsertPositionException("item %s is no child of %s", positionId, father.getItemId());
		}
		if (!father.isPermittedChildType(type)) {
			throw new InvalidInsertPositionException("item of type %s not allowed below %s", type, father.getItemType());
		}
		// The check looks at the top folder's children whatever father was given, so once the top
		// folder has any child, every further insert, also into a sub-folder, needs the feature;
		// the first insert into an empty basket does not.
		if (!m_topFolder._getChildren().isEmpty()) {
			Funcs.checkFeatureEnabled(m_session, "egr.eai.basket.MultiplePositions");
		}
		return new InsertPosition(father, before);
	}

	@Override
	public BItemId insertUserArticle(BItemId fatherId, BItemId positionId, PMLText name)
			throws UnknownItemIdException, InvalidInsertPositionException, FeatureNotEnabledException, InconsistentStateException {
		checkDisposed();
		// The item is created at the checked position before its name is set; a non-empty name
		// becomes its short user description in the project language.
		final UserArticleItem item = UserArticleItem.newInstance(this, getInsertPosition(fatherId, positionId, ItemType.UserArticle));
		if (name != null && !name.isEmpty()) {
			item.setUserDescription(egr.eai.basket.DescrType.Short, getProjectLanguage(), name, false);
		}
		// The new article receives one item calculation per price calculation of the basket.
		addItemCalculations(item);
		_notifyUpdate();
		return item.getItemId();
	}

	@Override
	public BItemId insertFolder(BItemId fatherId, BItemId positionId, PMLText name)
			throws FeatureNotEnabledException, UnknownItemIdException, InvalidInsertPositionException, InconsistentStateException {
		checkDisposed();
		// Folders get no item calculations; a non-empty name is stored in the project language.
		final BasketFolderItem item = BasketFolderItem.newInstance(this, getInsertPosition(fatherId, positionId, ItemType.BasketFolder));
		if (name != null && !name.isEmpty()) {
			item.setName(getProjectLanguage(), name, false);
		}
		_notifyUpdate();
		return item.getItemId();
	}

	@Override
	public BItemId insertAddText(BItemId fatherId, BItemId positionId, PMLText addText)
			throws FeatureNotEnabledException, UnknownItemIdException, InvalidInsertPositionException, InconsistentStateException {
		checkDisposed();
		// A non-empty text is stored in the project language.
		final AddTextItem item = AddTextItem.newInstance(this, getInsertPosition(fatherId, positionId, ItemType.AddText));
		if (addText != null && !addText.isEmpty()) {
			item.setText(getProjectLanguage(), addText, false);
		}
		_notifyUpdate();
		return item.getItemId();
	}

	@Override
	public BItemId insertOFMLArticle(BItemId fatherId, BItemId positionId, IArticleInfo articleInfo, String text,
			InsertArticleOptions options) throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
			FeatureNotEnabledException, DataRegistrationException, DatabaseException, NoInsertPositionFoundException,
			OFMLException, ArticleInstantiationException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
			InconsistentStateException {
		// The article info is turned into an InsertInfo for the other overload, with its variant
		// code as a VarCode specification.
		if (articleInfo == null) {
			throw new NullArgumentException("articleInfo");
		}
		// The catalog given as text applies where the article info names none.
		final InsertInfo insertInfo = new InsertInfo();
		CatalogId catId = articleInfo.getCatalogId();
		// A catalog given as text must parse as a CatalogId; otherwise the call fails with an
		// ArgumentException on text and nothing is inserted.
		if (catId == null && text != null && !text.isEmpty()) {
			try {
				catId = CatalogId.parse(text);
			}
			catch (java.text.ParseException e) {
				throw new ArgumentException("text", "invalid catalog id: %s", text);
			}
		}
		insertInfo.setCatalogId(catId);
		insertInfo.setArticleNumber(articleInfo.getArticleNumber());
		insertInfo.setArticleSpec(egr.eai.basket.ArtSpecType.VarCode, articleInfo.getVariantCode());
		insertInfo.setArticlePackageId(articleInfo.getPackage());
		final Pair<PackageId, Version> catInfo = articleInfo.getCatalogInfo();
		// Only the package id of the catalog info is used; its version is dropped.
		if (catInfo != null) {
			insertInfo.setCatalogPackageId(catInfo.getFirst());
		}
		return insertOFMLArticle(fatherId, positionId, insertInfo, options);
	}

	@Override
	public BItemId insertOFMLArticle(BItemId fatherId, BItemId positionId, InsertInfo insertInfo,
			InsertArticleOptions options) throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
			FeatureNotEnabledException, DataRegistrationException, DatabaseException, ArticleDataNotFoundException,
			OFMLException, ArticleInstantiationException, ArticleMigrationRequiredException, InconsistentStateException {
		checkDisposed();
		if (insertInfo == null) {
			throw new NullArgumentException("insertInfo");
		}
		// The position is checked before the catalog lookup, so a bad position fails before any
		// catalog or OFML work; the lookup may then fill in catalog, package, manufacturer and
		// series ids of insertInfo.
		final InsertPosition pos = getInsertPosition(fatherId, positionId, ItemType.BasketArticle);
		lookupArticle(insertInfo, LookupArticleMode.NodeRequired);
		// A runtime set in insertInfo wins; otherwise the article's OAM data and the session
		// choose one.
		final OFMLRuntime runtime = (insertInfo.getOFMLRuntime() != null) ? insertInfo.getOFMLRuntime()
				: selectRuntime(insertInfo);
		final OFMLArticleData data = new OFMLArticleData(this);
		// The item exists before its OFML object so that createArticleObject can record the item
		// id in the object cache.
		final BasketMainArticleItem item = BasketMainArticleItem.newInstance(
				this, pos, ItemType.BasketArticle, runtime, data, OFMLUpdateState.UpToDate);
		// ok is set only after the last step; otherwise the finally block deletes the cached
		// object and disposes the half-made item, so a failed insert leaves no item behind.
		boolean ok = false;
		try {
			item.setCatalogId(insertInfo.getCatalogId());
			final egr.eai.ofml.CreateObjectArguments args = new egr.eai.ofml.CreateObjectArguments();
			args.setCatalogId(insertInfo.getCatalogId());
			args.setPackageId(insertInfo.getArticlePackageId());
			args.setBaseArticleNumber(insertInfo.getArticleNumber());
			// Other specification types leave the variant fields of the arguments unset.
			switch (insertInfo.getArticleSpecType()) {
			case VarCode -> args.setVariantCode(insertInfo.getArticleSpec());
			case OFMLVarCode -> args.setOFMLVariantCode(insertInfo.getArticleSpec());
			case Final -> args.setFinalArticleNumber(insertInfo.getArticleSpec());
			default -> { }
			}
			final ObjectPath objPath = createArticleObject(args,
					m_ofmlMng.getContext(insertInfo.getCatalogId(), runtime), item.getItemId());
			// The article data is read from the new object and then handed to the item.
			data.fillCache(objPath);
			item.replaceData(data, false);
			addItemCalculations(item);
			ok = true;
		}
		finally {
			if (!ok) {
				m_objCache.deleteObject(item.getItemId());
				item.dispose();
			}
		}
		// Price and view notifications are sent only after the insert succeeded.
		item.notifyUpdateItem(UpdateFlag.UpdatePrice.flags());
		_notifyUpdate();
		return item.getItemId();
	}

	@Override
	public BItemId insertOCDArticle(BItemId fatherId, BItemId positionId, InsertInfo insertInfo)
			throws UnknownItemIdException, ArgumentException, InvalidInsertPositionException, FeatureNotEnabledException,
			DataRegistrationException, DatabaseException, NoDatabaseException, DataNotFoundException,
			DataProcessingException, InvalidVariantCodeException, ArticleDataNotFoundException,
			InconsistentStateException {
		checkDisposed();
		if (insertInfo == null) {
			throw new NullArgumentException("insertInfo");
		}
		final InsertPosition pos = getInsertPosition(fatherId, positionId, ItemType.OCDArticle);
		lookupArticle(insertInfo, LookupArticleMode.NodeRequired);
		// The OCD database is chosen by the catalog and article package found by the lookup; the
		// item starts from a new configuration of the article's manufacturer, series and number.
		final egr.eai.product.ocd.IOCDProductDb db = m_ofmlMng.getOCDDatabase(insertInfo.getCatalogId(), insertInfo.getArticlePackageId());
		final OCDArticleItem item = OCDArticleItem.newInstance(this, pos,
				db.getNewConfiguration(m_session, m_project, insertInfo.getManufacturerId(), insertInfo.getSeriesId(),
						insertInfo.getArticleNumber(), ""));
		addItemCalculations(item);
		_notifyUpdate();
		return item.getItemId();
	}

	/**
	 * Looks the article of insertInfo up, filling in what the catalog knows of it: in the catalog
	 * that insertInfo names, else in all catalogs of its manufacturer (that of its package where it
	 * names none), the first article node that matches its series and package ids gives its
	 * catalog and package ids, and its manufacturer and series where insertInfo has none.
	 */
	void lookupArticle(InsertInfo insertInfo, LookupArticleMode mode) throws ArgumentException,
			ArticleDataNotFoundException, DataRegistrationException, DatabaseException {
		// SkipLookup returns at once and leaves insertInfo untouched.
		if (mode == LookupArticleMode.SkipLookup) {
			return;
		}
		final CatalogId catId = insertInfo.getCatalogId();
		final PackageId artPkgId = insertInfo.getArticlePackageId();
		final PackageId catPkgId = insertInfo.getCatalogPackageId();
		final String artNr = insertInfo.getArticleNumber();
		final ICatalogManager catMan = getCatalogManager();
		final List<egr.eai.product.catalog.ArticleLookupResult> results;
		// A named catalog must exist; its lookup is then limited to that catalog.
		if (catId != null) {
			final egr.eai.product.catalog.ICatalog cat = catMan.getCatalog(catId);
			if (cat == null) {
				throw new ArticleDataNotFoundException("catalog %s not found", catId);
			}
			results = cat.lookupArticle(insertInfo.getManufacturerId(), insertInfo.getSeriesId(), artNr,
					insertInfo.getCatalogVarCodes(), egr.eai.product.catalog.SearchFlag.CatalogItems.flags());
		}
		else {
			String manuId = insertInfo.getManufacturerId();
			final PackageId pkgId = (artPkgId != null) ? artPkgId : catPkgId;
			// With no manufacturer given, that of the article package (else the catalog package)
			// is resolved. For example, package id P with no catalog and no manufacturer searches
			// all catalogs of P's manufacturer, and the first node whose article package partly
			// matches P fills in the ids.
			if (manuId.isEmpty() && pkgId != null) {
				manuId = getPackageManager().resolvePartialPackageId(pkgId, null).getManufacturerId();
			}
			results = catMan.lookupArticle(manuId, insertInfo.getSeriesId(), artNr,
					insertInfo.getCatalogVarCodes(), egr.eai.product.catalog.SearchFlag.CatalogItems.flags());
		}
		for (egr.eai.product.catalog.ArticleLookupResult result : results) {
			final ICatalogNode node;
			try {
				// A result whose node cannot be found is logged and skipped, not treated as a
				// failure.
				node = result.getCatalog().getNodeFromNodeKey(result.getNodeKey());
			}
			catch (egr.eai.product.catalog.CatalogNodeNotFoundException e) {
				log().debug(e);
				continue;
			}
			// Package ids that insertInfo leaves null match any node; given ones must partly match
			// the node's article and catalog package ids.
			if (node.getCatalogItem() instanceof egr.eai.product.catalog.IArticleCatalogItem catItem
					&& (artPkgId == null || artPkgId.isPartialMatch(catItem.getArticlePackageId()))
					&& (catPkgId == null || catPkgId.isPartialMatch(node.getCatalogPackageId()))) {
				insertInfo.setCatalogId(result.getCatalog().getCatalogId());
				insertInfo.setArticlePackageId(catItem.getArticlePackageId());
				insertInfo.setCatalogPackageId(node.getCatalogPackageId());
				// Manufacturer and series are filled in only where insertInfo has none; catalog
				// and package ids are overwritten with the node's.
				if (insertInfo.getManufacturerId().isEmpty()) {
					insertInfo.setManufacturerId(catItem.getManufacturerId());
				}
				if (insertInfo.getSeriesId().isEmpty()) {
					insertInfo.setSeriesId(catItem.getSeriesId());
				}
				return;
			}
		}
		// Reached when no result passes the checks, including when the lookup found nothing.
		throw new ArticleDataNotFoundException("article %s not found in a catalog", artNr);
	}

	/**
	 * The OFML runtime of the article: the session's choice of those that the package's OAM data
	 * lists for it (GF where it lists none or has no OAM data).
	 */
	private OFMLRuntime selectRuntime(InsertInfo insertInfo) throws DataRegistrationException, DatabaseException,
			OFMLException {
		final Flags<OFMLRuntime> runtimes;
		// The OAM database is closed by try-with-resources once the runtimes are read; without OAM
		// data only the GF runtime is offered.
		try (egr.eai.product.oam.IOAMDatabase oam = m_ofmlMng.openOAMDatabase(insertInfo.getCatalogId(),
				insertInfo.getArticlePackageId())) {
			runtimes = (oam != null) ? oam.getOFMLRuntimes(insertInfo.getArticleNumber()) : OFMLRuntime.GF.flags();
		}
		// The session picks a runtime it supports from the offered set; if it supports none, an
		// UnsupportedRuntimeException names the offered set.
		final OFMLRuntime runtime = m_session.selectSupportedRuntime(runtimes);
		if (runtime == null) {
			throw new egr.eai.ofml.UnsupportedRuntimeException(runtimes);
		}
		return runtime;
	}

	/**
	 * Creates the OFML object of a main article in the given context and sets it up.
	 */
	ObjectPath _instantiateBasketArticle(MainArticleSetup setup, BasketMainArticleItem.CreateParams params,
			IOFMLContext context, Flags<InsertArticleFlag> flags)
			throws DataRegistrationException, DatabaseException, OFMLException, ArticleInstantiationException,
			ArticleMigrationRequiredException, ArticleDataNotFoundException, InconsistentStateException {
		// The object is built from the saved setup's article numbers, variant codes and catalog
		// info, in the catalog and package of the insert info.
		final InsertInfo info = params.insertInfo();
		final egr.eai.ofml.CreateObjectArguments args = new egr.eai.ofml.CreateObjectArguments();
		args.setCatalogId(info.getCatalogId());
		args.setPackageId(info.getArticlePackageId());
		args.setBaseArticleNumber(setup.getBaseArtNr());
		args.setVariantCode(setup.getVarCode());
		args.setOFMLVariantCode(setup.getOFMLVarCode());
		args.setCatalogInfo(setup.getCatalogInfo());
		final ObjectPath objPath = createArticleObject(args, context, setup.getItemId());
		// The setup's configuration is put back on the new object, with migration when the Migrate
		// flag is set.
		setup.restoreConfiguration(objPath, flags.isSet(InsertArticleFlag.Migrate));
		return objPath;
	}

	/**
	 * Creates the OFML object of a main article in the given context at a free position of it,
	 * priced at the basket's price date, and enters it in the object cache under the item's id.
	 */
	private ObjectPath createArticleObject(egr.eai.ofml.CreateObjectArguments args, IOFMLContext context,
			BItemId itemId) throws DataRegistrationException, OFMLException, ArticleInstantiationException {
		// The price date is passed only when the basket has one; otherwise the context decides.
		if (m_priceDate != null) {
			args.setPriceDate(m_priceDate);
		}
		// The object cache hands out the position in the context, so articles of one context do
		// not share a position.
		args.setPosition(m_objCache.allocPosition(context));
		final ObjectPath objPath;
		try {
			objPath = context.createObject(args);
		}
		catch (ArgumentException e) {
			throw new ArticleInstantiationException(e, "failed to create article %s", args.getBaseArticleNumber());
		}
		// The object is registered first and then linked to its item, which is what
		// getIdFromObjectPath later looks up.
		m_objCache.addObject(objPath, args.getCatalogId(), args.getPosition());
		m_objCache.setItemId(objPath, itemId);
		return objPath;
	}

	void _deleteObject(ObjectPath objPath) throws OFMLException {
		m_ofmlMng.getContext(objPath).destroyObject(objPath);
	}

	<T extends Article> T getArticleInterface(Class<T> itfClass, ObjectPath objPath) throws OFMLException {
		return m_ofmlMng.getInterface(itfClass, objPath);
	}

	<T extends CompositeArticle> T getCompositeArticleInterface(Class<T> itfClass, ObjectPath objPath) throws OFMLException {
		return m_ofmlMng.getInterface(itfClass, objPath);
	}

	/**
	 * Reads the article data of the OFML object anew into the item.
	 */
	void fetchBasketArticleData(ObjectPath objPath, BasketArticleItem item) throws OFMLException, InconsistentStateException,
			egr.eai.exceptions.EAIException {
		// A new data object is filled from the OFML object and replaces the item's data.
		final OFMLArticleData data = new OFMLArticleData(this);
		data.fillCache(objPath);
		item.replaceData(data, true);
	}

	/**
	 * The languages of the planning element: the project languages.
	 */
	LanguageList getPlElementLanguages(ObjectPath objPath) {
		return m_project.getEffectiveLanguages();
	}

	ProductDbType getProductDbType(PackageId progId) {
		// A null package id, or one the package manager does not know, gives
		// ProductDbType.Undefined.
		if (progId == null) {
			return ProductDbType.Undefined;
		}
		try {
			final IPackage pkg = getPackageManager().getPackage(progId);
			return pkg.getProductDbType();
		}
		catch (egr.eai.dsr.PackageNotFoundException e) {
			log().debug(e);
			return ProductDbType.Undefined;
		}
	}

	/**
	 * The XOI version of the OFML runtime, from the session property egr.eai.basket.XOIVersion;
	 * 1.59 where it is not set.
	 */
	Version getXOIVersion() {
		// A set but unparsable value is logged as a warning and the default is used. For example,
		// "2.1" gives version 2.1, while an empty or invalid value gives 1.59.
		final String value = Funcs.getProperty(m_session, "egr.eai.basket.XOIVersion", "");
		if (!value.isEmpty()) {
			try {
				return Version.parse(value);
			}
			catch (java.text.ParseException e) {
				log().warnp(e, "invalid XOI version: %s", value);
			}
		}
		return new Version(1, 59);
	}

	ArticleObjCache getArticleObjCache() {
		return m_objCache;
	}

	// ---- removing and moving ----

	@Override
	public boolean deleteItems(Collection<BItemId> itemIds, Flags<OperationMode> flags)
			throws UnknownItemIdException, InconsistentStateException, OFMLException {
		checkDisposed();
		// The first pass resolves every id and refuses the top folder before anything is disposed,
		// so an unknown id or the top folder leaves the basket unchanged.
		final ArrayList<BasketItem> items = new ArrayList<>(itemIds.size());
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			if (item == m_topFolder) {
				throw new InconsistentStateException("the top folder cannot be deleted");
			}
			items.add(item);
		}
		boolean deleted = false;
		for (BasketItem item : items) {
			// Items already disposed are skipped and do not count as deleted.
			if (!item.isDisposed()) {
				// A main article's OFML object leaves the object cache before the item is
				// disposed.
				if (item instanceof BasketMainArticleItem mainItem) {
					m_objCache.deleteObject(mainItem.getItemId());
				}
				item.dispose();
				deleted = true;
			}
		}
		// Nothing deleted means no notification and a false result.
		if (deleted) {
			_notifyUpdate();
		}
		return deleted;
	}

	@Override
	public MoveItemsResult moveItemsUp(Collection<BItemId> itemIds)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		// Up is direction -1 and down is +1 for moveSiblings.
		return moveSiblings(itemIds, -1);
	}

	@Override
	public MoveItemsResult moveItemsDown(Collection<BItemId> itemIds)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		return moveSiblings(itemIds, +1);
	}

	/**
	 * Moves a consecutive run of siblings one place up (-1) or down (+1).
	 */
	private MoveItemsResult moveSiblings(Collection<BItemId> itemIds, int direction)
			throws UnknownItemIdException, ArgumentException, InconsistentStateException {
		checkDisposed();
		// An empty selection is reported, not treated as an error.
		if (itemIds.isEmpty()) {
			return MoveItemsResult.NothingToDo;
		}
		final List<BasketItem> run = getConsecutiveSiblings(itemIds);
		if (run == null) {
			return MoveItemsResult.NoConsecutiveItemSequence;
		}
		final BasketItem father = run.get(0).getFather();
		final List<BasketItem> siblings = father._getChildren();
		// first and last are the run's bounds among the father's children; the run is contiguous,
		// which getConsecutiveSiblings ensures.
		final int first = siblings.indexOf(run.get(0));
		final int last = first + run.size() - 1;
		if (direction < 0) {
			if (first == 0) {
				return MoveItemsResult.NoPredecessor;
			}
			// Only the neighbour moves: the item before the run is placed after the run's last
			// item, or appended when the run ends the list. For example, siblings A B C D with run
			// B C become B C A D.
			siblings.get(first - 1).setPosition(father, last + 1 < siblings.size() ? siblings.get(last + 1) : null);
		}
		else {
			if (last + 1 >= siblings.size()) {
				return MoveItemsResult.NoSuccessor;
			}
			// The item after the run is placed before the run's first item. For example, siblings
			// A B C D with run B C become A D B C.
			siblings.get(last + 1).setPosition(father, run.get(0));
		}
		_notifyUpdate();
		return MoveItemsResult.Done;
	}

	/**
	 * The items in sibling order if they are consecutive children of one father, else null.
	 */
	private List<BasketItem> getConsecutiveSiblings(Collection<BItemId> itemIds) throws UnknownItemIdException {
		// All items must share one father; an item without a father, that is the top folder, makes
		// the selection invalid.
		final HashSet<BasketItem> items = new HashSet<>();
		BasketItem father = null;
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			if (father == null) {
				father = item.getFather();
			}
			if (father == null || item.getFather() != father) {
				return null;
			}
			// A set, so ids given twice count once.
			items.add(item);
		}
		final ArrayList<BasketItem> run = new ArrayList<>();
		// Collects the selected children in child order and stops at the first gap after the run
		// starts; the run is complete only if it holds every selected item. For example, children
		// A B C D with ids {B, D} give the run [B], whose size 1 is not 2, so null.
		for (BasketItem child : father._getChildren()) {
			if (items.contains(child)) {
				run.add(child);
			}
			else if (!run.isEmpty()) {
				break;
			}
		}
		return run.size() == items.size() ? run : null;
	}

	@Override
	public MoveItemsResult indentItems(Collection<BItemId> itemIds)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		checkDisposed();
		if (itemIds.isEmpty()) {
			return MoveItemsResult.NothingToDo;
		}
		final List<BasketItem> run = getConsecutiveSiblings(itemIds);
		if (run == null) {
			return MoveItemsResult.NoConsecutiveItemSequence;
		}
		final BasketItem father = run.get(0).getFather();
		final List<BasketItem> siblings = father._getChildren();
		final int first = siblings.indexOf(run.get(0));
		// The first child has no preceding sibling to become its new father.
		if (first == 0) {
			return MoveItemsResult.NoPredecessor;
		}
		final BasketItem newFather = siblings.get(first - 1);
		// Every type is checked before any item moves, so a refused type leaves the tree
		// unchanged.
		for (BasketItem item : run) {
			if (!newFather.isPermittedChildType(item.getItemType())) {
				return MoveItemsResult.NewParentHasInappropriateType;
			}
		}
		for (BasketItem item : run) {
			// Items are appended in run order as the last children of their former predecessor.
			// For example, A B C with B C indented give A holding its old children, then B, then
			// C.
			item.setPosition(newFather, null);
		}
		_notifyUpdate();
		return MoveItemsResult.Done;
	}

	@Override
	public MoveItemsResult unindentItems(Collection<BItemId> itemIds)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		checkDisposed();
		if (itemIds.isEmpty()) {
			return MoveItemsResult.NothingToDo;
		}
		final List<BasketItem> run = getConsecutiveSiblings(itemIds);
		if (run == null) {
			return MoveItemsResult.NoConsecutiveItemSequence;
		}
		final BasketItem father = run.get(0).getFather();
		final BasketItem grandFather = father.getFather();
		if (grandFather == null) {
			return MoveItemsResult.NoGrandparent;
		}
		final List<BasketItem> siblings = father._getChildren();
		// Only a run that ends the father's children may leave it, so the remaining order stays
		// intact.
		if (siblings.indexOf(run.get(run.size() - 1)) + 1 < siblings.size()) {
			return MoveItemsResult.HasSuccessor;
		}
		// The items land in the grandfather right after their old father. For example, with F
		// holding x y z, unindenting y z places them between F and F's next sibling.
		final BasketItem before = father.getNextSibling();
		for (BasketItem item : run) {
			if (!grandFather.isPermittedChildType(item.getItemType())) {
				return MoveItemsResult.NewParentHasInappropriateType;
			}
		}
		for (BasketItem item : run) {
			item.setPosition(grandFather, before);
		}
		_notifyUpdate();
		return MoveItemsResult.Done;
	}

	@Override
	public MoveItemsResult moveItems(BItemId fatherId, BItemId positionId, List<BItemId> itemIds, MoveItemsOptions options)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InvalidInsertPositionException,
			InconsistentStateException {
		checkDisposed();
		if (itemIds.isEmpty()) {
			return MoveItemsResult.NothingToDo;
		}
		// Null or NULL ids pick the top folder as father and the end of its children as position,
		// as in getInsertPosition, but without the multiple-positions feature check.
		final BasketItem father = fatherId == null || fatherId.isNull() ? m_topFolder : getItem(fatherId);
		final BasketItem before = positionId == null || positionId.isNull() ? null : getItem(positionId);
		if (before != null && before.getFather() != father) {
			throw new InvalidInsertPositionException("item %s is no child of %s", positionId, father.getItemId());
		}
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			// An item cannot move into itself or into an item for which isChildOf holds against
			// it; all items are checked before any moves.
			if (item == father || father.isChildOf(item)) {
				return MoveItemsResult.IllegalStructuralChange;
			}
			if (!father.isPermittedChildType(item.getItemType())) {
				return MoveItemsResult.NewParentHasInappropriateType;
			}
		}
		for (BItemId itemId : itemIds) {
			final BasketItem item = _getItem(itemId);
			// The position item itself stays put. Every other item is placed before the same item,
			// so the moved items keep their list order. For example, X Y moved before P give X Y
			// P.
			if (item != before) {
				item.setPosition(father, before);
			}
		}
		_notifyUpdate();
		return MoveItemsResult.Done;
	}

	// ---- OFML objects ----

	@Override
	public ObjectPath getObjectPath(BItemId itemId, Flags<GetObjectPathFlag> flags) throws ArgumentException,
			UnknownItemIdException, DataRegistrationException, DatabaseException, OFMLException,
			ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException,
			InconsistentStateException {
		// Flags must be given; the item then resolves its own object path.
		if (flags == null) {
			throw new NullArgumentException("flags");
		}
		return getItem(itemId).getObjectPath(flags);
	}

	@Override
	public List<ObjectPath> getObjectPaths(List<BItemId> itemIds) throws ArgumentException, UnknownItemIdException,
			DatabaseException, OFMLException, ArticleInstantiationException, InconsistentStateException {
		// The result lines up with itemIds; registration, data or migration failures give a null
		// entry, while other failures end the call.
		final ArrayList<ObjectPath> paths = new ArrayList<>(itemIds.size());
		for (BItemId itemId : itemIds) {
			try {
				paths.add(getObjectPath(itemId, Flags.empty()));
			}
			catch (DataRegistrationException | ArticleDataNotFoundException | ArticleMigrationRequiredException e) {
				log().debug(e);
				paths.add(null);
			}
		}
		return paths;
	}

	@Override
	public BItemId getIdFromObjectPath(ObjectPath objectPath) {
		// Objects without a linked item give BItemId.NULL.
		final BItemId itemId = m_objCache.getItemId(objectPath);
		return itemId != null ? itemId : BItemId.NULL;
	}

	@Override
	public BItemId getPlanningArticleItemId(ObjectPath objectPath) {
		// Scans every item; planning items whose path cannot be told are logged and skipped.
		for (BasketItem item : m_items.values()) {
			if (item instanceof PlanningArticleItem planItem) {
				try {
					if (objectPath.equals(planItem.getKnownObjectPath())) {
						return planItem.getItemId();
					}
				}
				catch (InconsistentStateException e) {
					log().debug(e);
				}
			}
		}
		return BItemId.NULL;
	}

	@Override
	public Collection<BItemId> getLockedObjects() {
		return m_objCache.getLockedObjects();
	}

	@Override
	public void unlockObject(BItemId itemId) throws UnknownItemIdException, InvalidItemTypeException, InconsistentStateException {
		final IBasketItem item = getItem(itemId);
		// Only main articles hold an OFML object that can be locked.
		if (!(item instanceof BasketMainArticleItem mainItem)) {
			throw new InvalidItemTypeException("item %s of type %s holds no OFML object", itemId, item.getItemType());
		}
		mainItem.unlockObject();
	}

	@Override
	public void unlockObjects(Collection<BItemId> itemIds) {
		for (BItemId itemId : itemIds) {
			// The ids go straight to the cache without being checked against the items.
			m_objCache.unlock(itemId);
		}
	}

	// ---- cut, copy and paste ----

	@Override
	public Map<BItemId, List<BItemId>> prepareForCutOrCopy(Collection<BItemId> itemIds, Flags<OperationMode> flags,
			boolean withArticleSets) throws UnknownItemIdException, ArgumentException, InconsistentStateException {
		checkDisposed();
		final LinkedHashMap<BItemId, List<BItemId>> map = new LinkedHashMap<>();
		final ArrayList<BItemId> topIds = new ArrayList<>();
		// Items with a selected ancestor are left out of the top list, because they are saved with
		// that ancestor.
		final HashSet<BItemId> selected = new HashSet<>(itemIds);
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			boolean below = false;
			// The walk goes up to the root and stops at the first selected ancestor.
			for (BasketItem a = item.getFather(); a != null && !below; a = a.getFather()) {
				below = selected.contains(a.getItemId());
			}
			if (!below) {
				topIds.add(itemId);
				// Each item of the subtree lists its children, as saving walks the map.
				final ArrayDeque<BasketItem> queue = new ArrayDeque<>(List.of(item));
				for (BasketItem next; (next = queue.poll()) != null; ) {
					map.put(next.getItemId(), Immutable.map(next._getChildren(), BasketItem::getItemId));
					queue.addAll(next._getChildren());
				}
			}
		}
		// BItemId.NULL keys the top items in the given order. For example, selecting folder F with
		// children a and b, and a as well, gives {F:[a,b], a:[], b:[], NULL:[F]}.
		map.put(BItemId.NULL, topIds);
		return map;
	}

	@Override
	public Set<BItemId> makeCutableItemSet(Collection<BItemId> itemIds, boolean reevaluate, Flags<OperationMode> flags)
			throws ArgumentException, UnknownItemIdException, InconsistentStateException {
		final HashSet<BItemId> set = new HashSet<>();
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			// The top folder is skipped without error; each other item contributes its whole
			// subtree's ids, and the set removes overlaps.
			if (item != m_topFolder) {
				set.addAll(item.getAllItemIds());
			}
		}
		return set;
	}

	@Override
	public boolean cut(Map<BItemId, List<BItemId>> itemIds, BasketCopyOptions options, Writer output)
			throws FeatureNotEnabledException, ArgumentException, UnknownItemIdException, OFMLException,
			InconsistentStateException, IOException {
		// Nothing copied means nothing is deleted.
		if (!copy(itemIds, options, output)) {
			return false;
		}
		// The cut buffer holds the listed children with their fathers, so they leave the basket too.
		final ArrayList<BItemId> cutIds = new ArrayList<>();
		// The list under BItemId.NULL is also among the values, so the top items are deleted along
		// with their children; deleteItems skips those already disposed with a father.
		for (List<BItemId> ids : itemIds.values()) {
			cutIds.addAll(ids);
		}
		return deleteItems(cutIds, Flags.empty());
	}

	/**
	 * Writes the top items of the map (under the null id) with their listed children as a cut
	 * buffer.
	 */
	@Override
	public boolean copy(Map<BItemId, List<BItemId>> itemIds, BasketCopyOptions options, Writer output)
			throws FeatureNotEnabledException, ArgumentException, UnknownItemIdException, InconsistentStateException,
			IOException {
		checkDisposed();
		// Without top items under BItemId.NULL nothing is written and the result is false.
		final List<BItemId> topIds = itemIds.get(BItemId.NULL);
		if (topIds == null || topIds.isEmpty()) {
			return false;
		}
		// Both the context and the writer are closed by try-with-resources when the buffer ends or
		// a write fails.
		try (XMLWriter writer = new XMLWriter(output); BasketSaveContext ctx = new BasketSaveContext(this, writer, options)) {
			ctx.setSavedItemIds(itemIds);
			ctx.startElement("cutBuffer", ElementFormat.MultiLine);
			// A cut buffer carries the session id and version info.
			saveStateAndVersion(ctx, true);
			ctx.startElement("items", ElementFormat.MultiLine);
			for (BItemId itemId : topIds) {
				// Each top item saves itself with only the children the map lists.
				getItem(itemId).save(ctx, itemIds);
			}
			ctx.endElement();
			ctx.endElement();
		}
		return true;
	}

	@Override
	public List<BItemId> paste(BItemId fatherId, BItemId positionId, InputStream input, Flags<PasteFlag> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, InvalidInsertPositionException, XMLStreamException,
			XMLSchemaException, InconsistentStateException {
		checkDisposed();
		// Father and position follow the same rules as in moveItems.
		final BasketItem father = fatherId == null || fatherId.isNull() ? m_topFolder : getItem(fatherId);
		final BasketItem before = positionId == null || positionId.isNull() ? null : getItem(positionId);
		if (before != null && before.getFather() != father) {
			throw new InvalidInsertPositionException("item %s is no child of %s", positionId, father.getItemId());
		}
		// The children before the read are kept so that the items added by the reader can be found
		// by comparison afterwards.
		final List<BasketItem> oldChildren = Immutable.copy(father._getChildren());
		final OBXReader reader = new OBXReader(this, new InsertPosition(father, before), flags, "paste", input);
		try (reader) {
			reader.read();
		}
		final ArrayList<BItemId> pasted = new ArrayList<>();
		for (BasketItem child : father._getChildren()) {
			// With ReturnOriginalItemIds, each new id is followed by the id the item had in the
			// buffer, so the list alternates, for example [new1, orig1, new2, orig2].
			if (!oldChildren.contains(child)) {
				pasted.add(child.getItemId());
				if (flags.isSet(PasteFlag.ReturnOriginalItemIds)) {
					pasted.add(reader.getOriginalItemId(child.getItemId()));
				}
				// Articles nested in pasted folders need their calculations too.
				for (BItemId itemId : child.getAllItemIds()) {
					if (_getItem(itemId) instanceof ArticleItem article) {
						addItemCalculations(article);
					}
				}
			}
		}
		_notifyUpdate();
		return pasted;
	}

	// ---- app data and texts ----

	Document getAppDataDoc() {
		// The one DOM document for all app data of the basket, created on first use.
		checkDisposed();
		if (m_appDataDoc == null) {
			m_appDataDoc = XML.newDOMDocument();
		}
		return m_appDataDoc;
	}

	/**
	 * Returns the app data root (created if create is set and root is null) and its node for
	 * appId, or null where either is missing.
	 */
	static Pair<Element, Element> getAppDataNode(Document doc, Element root, String appId, boolean create) {
		// When the root is missing it is created in doc only if create is set. DOM.getChildElement
		// then finds, or with create makes, the app element whose id is appId. The pair returns
		// the root too, so a caller can keep a root created here.
		Element myRoot = root;
		if (myRoot == null) {
			if (!create) {
				return null;
			}
			myRoot = doc.createElement("appData");
		}
		final Element node = DOM.getChildElement(myRoot, "app", "id", appId, create);
		return node == null ? null : new Pair<>(myRoot, node);
	}

	Pair<Element, Element> getAppDataNode(Element root, String appId, boolean create) {
		return getAppDataNode(getAppDataDoc(), root, appId, create);
	}

	@Override
	public Element getAppData(String namespaceURI, boolean create) {
		// The root is stored back so that a root created here is kept and written by save; without
		// create and without a node the answer is null.
		final Pair<Element, Element> nodes = getAppDataNode(m_appDataRoot, namespaceURI, create);
		if (nodes == null) {
			return null;
		}
		m_appDataRoot = nodes.getFirst();
		return nodes.getSecond();
	}

	void readAppData(BSKReader reader) throws XMLStreamException {
		m_appDataRoot = reader.readAppData();
	}

	void readAppTextSet(BSKReader reader) throws XMLStreamException, XMLSchemaException {
		// The old text data is replaced only after the new data was read in full.
		final TextManagerData data = newTextManagerData();
		data.read(reader.getStreamReader());
		m_txtMngData = data;
	}

	@Override
	public ITextSet getTextSet(String columnName, Element store) {
		// Without text data, a null store gives null and a given store creates the data on demand.
		TextManagerData data = m_txtMngData;
		if (data == null) {
			if (store == null) {
				return null;
			}
			m_txtMngData = data = newTextManagerData();
		}
		return data.getTextSet(columnName, store);
	}

	private TextManagerData newTextManagerData() {
		return new TextManagerData() {
			@Override
			protected Basket getBasket() {
				return Basket.this;
			}

			@Override
			protected void checkDisposed() {
				Basket.this.checkDisposed();
			}

			@Override
			protected void notifyUpdate() {
				// Text changes mark the basket changed but send no change notification.
				m_changed = true;
			}
		};
	}

	@Override
	public IBasketTextManager getBasketTextManager() {
		return m_basketTextManager;
	}

	@Override
	public IArticleTextManager getArticleTextManager() {
		return m_articleTextManager;
	}

	// ---- manufacturer and series names ----

	private Manufacturer getManufacturer(String manuId) {
		// computeIfAbsent keeps one Manufacturer per id, so names added while reading are found
		// when they are saved.
		return m_manufacturers.computeIfAbsent(manuId, id -> new Manufacturer(this, id));
	}

	String manufacturerId2Name(String manuId, LanguageList languages) {
		return getManufacturer(manuId).getName(languages);
	}

	TranslationMap manufacturerId2Name(String manuId) {
		return getManufacturer(manuId).getName();
	}

	String seriesId2Name(String manuId, String seriesId, LanguageList languages) {
		return getManufacturer(manuId).getSeries(seriesId).getName(languages);
	}

	TranslationMap seriesId2Name(String manuId, String seriesId) {
		return getManufacturer(manuId).getSeries(seriesId).getName();
	}

	void addManufacturerName(String manuId, LanguageTag language, String name) {
		getManufacturer(manuId).addName(language, name);
	}

	void addSeriesName(String manuId, String seriesId, LanguageTag language, String name) {
		getManufacturer(manuId).getSeries(seriesId).addName(language, name);
	}

	void saveManufacturerNames(BasketSaveContext ctx, String manuId) throws IOException {
		getManufacturer(manuId).saveNames(ctx);
	}

	void saveSeriesNames(BasketSaveContext ctx, String manuId, String seriesId) throws IOException {
		getManufacturer(manuId).getSeries(seriesId).saveNames(ctx);
	}

	// ---- managers ----

	@Override
	public IPackageManager getPackageManager() {
		return m_project.getPackageManager();
	}

	@Override
	public ICatalogManager getCatalogManager() {
		return m_project.getCatalogManager();
	}

	@Override
	public IOFMLManager getOFMLManager() {
		return m_ofmlMng;
	}

	@Override
	public IArticleInfo createArticleInfo(IPackage pkg, ICatalogNode node) {
		try {
			// The package argument is not used; failures are logged and give null.
			return m_ofmlMng.getArticleInfo(node);
		}
		catch (egr.eai.exceptions.EAIException e) {
			log().debug(e);
			return null;
		}
	}

	// ---- columns ----

	@Override
	public Set<ColumnId> getColumnIds() {
		return m_config.getColumnIds();
	}

	@Override
	public IBasketColumn getColumn(ColumnId colId) throws ArgumentException {
		return m_config.getColumn(colId);
	}

	@Override
	public IBasketColumn addColumn(ColumnId columnId, ColumnType columnType, String name, String attrId)
			throws ArgumentException, ReadOnlyException {
		return m_config.addColumn(columnId, columnType, name, attrId);
	}

	@Override
	public void removeColumn(ColumnId columnId) throws ArgumentException, ReadOnlyException {
		m_config.removeColumn(columnId);
	}

	@Override
	public boolean areColumnsEditable() {
		return m_config.areColumnsEditable();
	}

	/**
	 * Reads a column element of a basket file and adds the column unless it is known. Gives null
	 * for a known column, which keeps its configuration.
	 */
	ColumnId addColumn(BSKReader reader) throws XMLStreamException, XMLSchemaException {
		// The id attribute is required; the type defaults to Text and the title to the name.
		final XMLStreamReader xsr = reader.getStreamReader();
		final ColumnId colId = XML.getAttribute(xsr, "id", ColumnId.parser());
		if (m_config.getColumnIds().contains(colId)) {
			// A known column keeps its configuration; the null result makes
			// appendToColumnDefaultValue ignore the default value text that follows.
			return null;
		}
		final ColumnType type = XML.getAttribute(xsr, "type", ColumnType.parser(), ColumnType.Text);
		final String name = XML.getAttribute(xsr, "name", "");
		final String title = XML.getAttribute(xsr, "title", name);
		try {
			return m_config.addColumn(colId, type, name, title).getId();
		}
		catch (ArgumentException | ReadOnlyException e) {
			// A refusal by the configuration becomes a schema error at the reader's position.
			throw XML.newSchemaException(xsr, "column %s not added: %s", colId, e.getMessage());
		}
	}

	void appendToColumnDefaultValue(ColumnId colId, String value) throws XMLSchemaException {
		// Null stands for a column addColumn did not add, whose default value is ignored.
		if (colId == null) {
			return;
		}
		try {
			final IBasketColumn column = m_config.getColumn(colId);
			// Appends rather than replaces, so successive calls for the same column join their
			// values; errors are logged, not thrown.
			column.setDefaultValue(column.getDefaultValue() + value);
		}
		catch (ArgumentException | ReadOnlyException e) {
			log().debug(e);
		}
	}

	// ---- views, change listeners and options of the configuration ----

	@Override
	public void addChangeListener(IBasketConfigChangeListener listener) {
		m_config.addChangeListener(listener);
	}

	@Override
	public void removeChangeListener(IBasketConfigChangeListener listener) {
		m_config.removeChangeListener(listener);
	}

	@Override
	public Collection<ViewId> getViewIds() {
		return m_config.getViewIds();
	}

	@Override
	public IBasketViewConfig getViewConfig(ViewId viewId) throws ArgumentException {
		return m_config.getViewConfig(viewId);
	}

	@Override
	public IBasketViewConfig addView(ViewId viewId, String name, IBasketViewConfig sourceView)
			throws ArgumentException, OperationNotSupportedException {
		return m_config.addView(viewId, name, sourceView);
	}

	@Override
	public void removeView(ViewId viewId) throws ArgumentException, ReadOnlyException {
		m_config.removeView(viewId);
	}

	@Override
	public boolean isViewRemovable(ViewId viewId) throws ArgumentException {
		return m_config.isViewRemovable(viewId);
	}

	@Override
	public void setDefaultView(ViewId viewId) throws ArgumentException {
		m_config.setDefaultView(viewId);
	}

	@Override
	public ViewId getDefaultView() {
		return m_config.getDefaultView();
	}

	@Override
	public void setFetchPrimLangOnly(boolean fetchPrimLangOnly) {
		m_config.setFetchPrimLangOnly(fetchPrimLangOnly);
	}

	@Override
	public boolean getFetchPrimLangOnly() {
		return m_config.getFetchPrimLangOnly();
	}

	@Override
	public void setApplyRoundingToExistingProjects(boolean applyRoundingToExistingProjects) {
		m_config.setApplyRoundingToExistingProjects(applyRoundingToExistingProjects);
	}

	@Override
	public boolean getApplyRoundingToExistingProjects() {
		return m_config.getApplyRoundingToExistingProjects();
	}

	// ---- views ----

	@Override
	public IBasketView getView(ViewId viewId) throws ArgumentException {
		checkDisposed();
		// An unknown view id gives an ArgumentException.
		final DispRef<BasketView> view = m_views.get(viewId);
		if (view == null) {
			throw new ArgumentException("viewId", "unknown view: %s", viewId);
		}
		return view.get();
	}

	@Override
	public Collection<? extends IBasketView> getViews() {
		// A new list of the views in insertion order.
		return Immutable.map(m_views.values(), DispRef::get);
	}

	void addLoadedView(DispRef<BasketView> view) {
		// A view replaces any earlier one with the same id; the earlier one is disposed unless it
		// is the same reference.
		final DispRef<BasketView> old = m_views.put(view.get().getViewId(), view);
		if (old != null && old != view) {
			old.dispose();
		}
	}

	@Override
	public void viewChanged(IBasketView view) {
		// Only marks the basket changed; no notification is sent.
		m_changed = true;
	}

	Collection<IBasketViewCallbacks> getViewCallbacks() {
		// A new list on each call.
		final ArrayList<IBasketViewCallbacks> callbacks = new ArrayList<>(m_views.size());
		for (DispRef<BasketView> view : m_views.values()) {
			callbacks.add(view.get().getViewCallbacks());
		}
		return callbacks;
	}

	// ---- currency, tax, rounding, price date ----

	@Override
	public BasketCurrencyConverter getCurrencyConverter() {
		return m_currencyConverter;
	}

	@Override
	public Currency getCurrency() {
		return m_currency;
	}

	/**
	 * Sets the basket's currency and that of its price calculations, unless the current tax scheme
	 * requires its own.
	 */
	@Override
	public void setCurrency(Currency currency) throws ArgumentException, ReadOnlyException {
		checkDisposed();
		if (currency == null) {
			throw new NullArgumentException("currency");
		}
		// A tax scheme with a currency of its own blocks the change.
		if (!isCurrencyEditable()) {
			throw new ReadOnlyException("the currency can not be changed as the current tax scheme requires a particular currency");
		}
		// The calculations take the new currency before the items are converted.
		for (IDocumentCalculation calc : m_calculations.values()) {
			calc.setCurrency(currency);
		}
		changeCurrency(currency);
		m_changed = true;
	}

	@Override
	public boolean isCurrencyEditable() {
		final ITaxScheme scheme = getTaxConfiguration().getCurrentTaxScheme();
		// Editable when there is no current scheme or it names no currency.
		return scheme == null || scheme.getCurrency() == null;
	}

	@Override
	public ICurrencyProvider getCurrencyProvider() {
		return m_config.getCurrencyProvider();
	}

	@Override
	public Currency getPrimaryCurrency() {
		return m_currency;
	}

	@Override
	public Currency getSecondaryCurrency() {
		return m_currencyConverter.getReferenceCurrency();
	}

	void setCurrency(BSKReader reader) throws XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String code = XML.getAttribute(xsr, "code");
		try {
			// Unknown codes make Currency.getInstance throw IllegalArgumentException, which is
			// reported as an invalid code attribute.
			changeCurrency(Currency.getInstance(code));
		}
		catch (IllegalArgumentException e) {
			XML.invalidAttributeValue(xsr, "code", code);
		}
	}

	private void changeCurrency(Currency newCurrency) {
		final Currency old = m_currency;
		m_currency = newCurrency;
		// Item amounts are converted only when there was a previous currency and it differs. For
		// example, EUR to USD calls updateCurrency(EUR, USD), while setting EUR again does
		// nothing.
		if (m_topFolder != null && old != null && !old.equals(newCurrency)) {
			m_topFolder.updateCurrency(old, newCurrency);
		}
	}

	@Override
	public IBasketTaxConfiguration getTaxConfiguration() {
		return m_taxConfig.get();
	}

	Percentage getVAT() throws UnknownTaxTypeException, UnknownTaxCategoryException {
		return m_vat;
	}

	void setVAT(BSKReader reader) throws XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		// The value attribute is read as a decimal.
		m_vat = new Percentage(XML.getDecimal64Attribute(xsr, "value"));
	}

	@Override
	public BasketRounding getBasketRounding() {
		return m_rounding;
	}

	@Override
	public void setDefaultRounding(RoundingMode roundingMode, RoundingInterval roundingInterval) {
		m_rounding.setDefaultRounding(roundingMode, roundingInterval);
	}

	@Override
	public RoundingMode getDefaultRoundingMode() {
		return m_rounding.getDefaultRoundingMode();
	}

	@Override
	public RoundingInterval getDefaultRoundingInterval() {
		return m_rounding.getDefaultRoundingInterval();
	}

	@Override
	public void setSwedishRounding(SwedishRoundingBegin beginOfSwedishRounding, RoundingMode swedishRoundingMode,
			RoundingInterval swedishRoundingInterval) {
		m_rounding.setSwedishRounding(beginOfSwedishRounding, swedishRoundingMode, swedishRoundingInterval);
	}

	@Override
	public SwedishRoundingBegin getBeginOfSwedishRounding() {
		return m_rounding.getBeginOfSwedishRounding();
	}

	@Override
	public RoundingMode getSwedishRoundingMode() {
		return m_rounding.getSwedishRoundingMode();
	}

	@Override
	public RoundingInterval getSwedishRoundingInterval() {
		return m_rounding.getSwedishRoundingInterval();
	}

	@Override
	public LocalDate getDefaultPriceDate() {
		return m_priceDate;
	}

	@Override
	public void setDefaultPriceDate(LocalDate date) throws IllegalArgumentException {
		// Global.checkPriceDate checks the date before it is stored; it is not read from the
		// configuration again.
		Global.checkPriceDate(date, "date");
		m_priceDate = date;
		m_changed = true;
	}

	void setPriceDate(BSKReader reader) throws XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		final String text = XML.getAttribute(xsr, "date", "");
		try {
			// A missing or empty attribute means no price date; other text must be an ISO-8601
			// local date.
			m_priceDate = text.isEmpty() ? null : LocalDate.parse(text);
		}
		catch (DateTimeParseException e) {
			XML.invalidAttributeValue(xsr, "date", text);
		}
	}

	/**
	 * Adds the purchase totals of all items to purchase and their sales totals to sale.
	 */
	void getTotals(ObjectHolder<Money> purchase, ObjectHolder<Money> sale)
			throws DatabaseException, DataProcessingException, InconsistentStateException {
		if (m_topFolder != null) {
			// Nothing is added while there is no top folder.
			m_topFolder.updateTotals(purchase, sale);
		}
	}

	// ---- price calculations ----

	IDocumentCallbacks getDocumentCalculationCallbacks() {
		return m_docCallbacks;
	}

	Map<String, IDocumentCalculation> getDocumentCalculationMap() {
		// The live map, not a copy.
		return m_calculations;
	}

	@Override
	public Set<String> getPriceCalculationNames() {
		// The live key set, in the order the calculations were added.
		return m_calculations.keySet();
	}

	@Override
	public void addPriceCalculation(String name) throws InvalidUnicodeIdentifierException, ArgumentException,
			FeatureNotEnabledException, NameNotFoundException, PricingProcedureDataException {
		checkDisposed();
		// Order of checks: disposal, feature, identifier, duplicate name, then the configuration
		// type; a configuration without a pricing procedure loader is treated as if the feature
		// were off.
		Funcs.checkFeatureEnabled(m_session, "egr.eai.basket.PriceCalculation");
		final String calcName = checkCalculationName(name);
		if (m_calculations.containsKey(calcName)) {
			throw new ArgumentException("name", "price calculation %s already exists", calcName);
		}
		if (!(m_config instanceof egr.eai.basket.IStandardBasketConfig stdConfig)) {
			throw new FeatureNotEnabledException("egr.eai.basket.PriceCalculation");
		}
		final IPricingProcedure proc = stdConfig.getPricingProcedureLoader().getPricingProcedure(calcName);
		// The calculation starts in the basket's current currency and reads the languages,
		// converter and parameters through m_docCallbacks.
		final IDocumentCalculation calc = DocumentCalculationFactory.newCalculation(m_session, proc, m_docCallbacks, m_currency);
		m_calculations.put(calcName, calc);
		// Each article already in the basket gets an item calculation of the new calculation.
		for (BasketItem item : m_items.values()) {
			if (item instanceof ArticleItem article) {
				article.addItemCalculation(calc.newItemCalculation(article.getItemCalculationCallbacks()));
			}
		}
		m_changed = true;
	}

	/**
	 * Adds the item calculations of all price calculations to a new article.
	 */
	private void addItemCalculations(ArticleItem article) {
		for (IDocumentCalculation calc : m_calculations.values()) {
			article.addItemCalculation(calc.newItemCalculation(article.getItemCalculationCallbacks()));
		}
	}

	/**
	 * Adds a price calculation read from a basket file, with the item calculations read with it.
	 */
	void addDocumentCalculation(Location location, IDocumentCalculation calc,
			List<DispRef<? extends IItemCalculation>> itemCalcs) throws InconsistentStateException {
		// The calculation is stored under its procedure's name; a name met twice in one file is an
		// inconsistency reported with the file line.
		final String name = calc.getPricingProcedure().getName();
		if (m_calculations.containsKey(name)) {
			throw new InconsistentStateException("duplicate price calculation %s at line %d", name, location.getLineNumber());
		}
		m_calculations.put(name, calc);
		for (DispRef<? extends IItemCalculation> itemCalc : itemCalcs) {
			// Item calculations are matched to items by their identifier; ones whose item is
			// missing or is no article are disposed, since no item takes them.
			final BasketItem item = _getItem(new BItemId(itemCalc.get().getIdentifier()));
			if (item instanceof ArticleItem article) {
				article.addItemCalculation(itemCalc);
			}
			else {
				itemCalc.dispose();
			}
		}
	}

	void setDefaultCalculation(BSKReader reader) throws XMLSchemaException {
		m_defaultCalculation = XML.getAttribute(reader.getStreamReader(), "name", "");
	}

	@Override
	public void removePriceCalculation(String priceCalculationName) throws InvalidUnicodeIdentifierException, NameNotFoundException {
		final String name = checkCalculationName(priceCalculationName);
		// The name must be a valid identifier and an existing calculation; every article drops its
		// item calculation of that name.
		if (m_calculations.remove(name) == null) {
			throw new NameNotFoundException("no price calculation %s", name);
		}
		for (BasketItem item : m_items.values()) {
			if (item instanceof ArticleItem article) {
				article.removeItemCalculation(name);
			}
		}
		if (name.equals(m_defaultCalculation)) {
			m_defaultCalculation = "";
		}
		m_changed = true;
	}

	@Override
	public Collection<IDocumentCalculation> getPriceCalculations() {
		// A snapshot of the calculations, not the live values.
		return Immutable.copy(m_calculations.values());
	}

	@Override
	public IDocumentCalculation getPriceCalculation(String priceCalculationName)
			throws InvalidUnicodeIdentifierException, NameNotFoundException {
		final String name = checkCalculationName(priceCalculationName);
		final IDocumentCalculation calc = m_calculations.get(name);
		if (calc == null) {
			throw new NameNotFoundException("no price calculation %s", name);
		}
		return calc;
	}

	@Override
	public void setDefaultPriceCalculation(String defaultPriceCalculation)
			throws InvalidUnicodeIdentifierException, NameNotFoundException {
		// The calculation must exist; its procedure's name is stored.
		m_defaultCalculation = getPriceCalculation(defaultPriceCalculation).getPricingProcedure().getName();
		m_changed = true;
	}

	@Override
	public String getDefaultPriceCalculation() {
		return m_defaultCalculation;
	}

	private static String checkCalculationName(String name) throws InvalidUnicodeIdentifierException {
		// Null is a NullArgumentException and a non-identifier an
		// InvalidUnicodeIdentifierException; a valid name is returned unchanged.
		if (name == null) {
			throw new NullArgumentException("name");
		}
		if (!egr.generic.Strings.gIsUnicodeIdentifier(name)) {
			throw new InvalidUnicodeIdentifierException("name", name);
		}
		return name;
	}

	@Override
	public DispRef<IGroupCalculation> newGroupCalculation(Collection<BItemId> basketItemIds, String priceCalculationName,
			Flags<GroupCalculationFlag> flags) throws UnknownItemIdException, InvalidUnicodeIdentifierException,
			NameNotFoundException, FeatureNotEnabledException, InconsistentStateException {
		final ArrayList<BasketItem> items = new ArrayList<>(basketItemIds.size());
		// All ids are resolved before the calculation is looked up, so an unknown id fails first.
		for (BItemId itemId : basketItemIds) {
			items.add(getItem(itemId));
		}
		return getPriceCalculation(priceCalculationName)
				.newGroupCalculation(new GroupCalculationData(this, items, priceCalculationName, flags));
	}

	/**
	 * The export of the legacy calculation the options name, or null for none.
	 */
	LegacyCalculationExport selectLegacyCalculationExport(BasketSaveOptions options)
			throws ArgumentException, UneligiblePricingProcedureException {
		if (!options.getSaveLegacyCalculation()) {
			return null;
		}
		// An empty name picks the default calculation; an unknown name, including an empty
		// default, is an ArgumentException.
		String name = options.getLegacyCalculationName();
		if (name == null || name.isEmpty()) {
			name = m_defaultCalculation;
		}
		final IDocumentCalculation calc = m_calculations.get(name);
		if (calc == null) {
			throw new ArgumentException("options", "no price calculation %s", name);
		}
		return new LegacyCalculationExport(this, calc.getPricingProcedure());
	}

	// ---- images and geometry ----

	@Override
	public void registerArticleImageProvider(IArticleImageProvider provider) {
		// addIfAbsent keeps a provider from being asked twice per lookup when registered twice.
		m_imageProviders.addIfAbsent(provider);
	}

	@Override
	public void unregisterArticleImageProvider(IArticleImageProvider provider) {
		m_imageProviders.remove(provider);
	}

	@Override
	public void registerGeometryExporter(IGeometryExporter exporter) {
		m_geometryExporters.addIfAbsent(exporter);
	}

	@Override
	public void unregisterGeometryExporter(IGeometryExporter exporter) {
		m_geometryExporters.remove(exporter);
	}

	/**
	 * The image of an article from the first registered image provider that has one (or, with
	 * generate, makes one).
	 */
	URI generateArticleImage(IArticleItem item, IImageExportSetup setup, boolean generate) {
		// Without a setup there is nothing to ask; otherwise providers are asked in registration
		// order and the first URI wins.
		if (setup == null) {
			return null;
		}
		for (IArticleImageProvider provider : m_imageProviders) {
			final URI uri = provider.getGeneratedArticleImage(item, setup, generate);
			if (uri != null) {
				return uri;
			}
		}
		return null;
	}

	/**
	 * The generated image of an item: the image cache's for OFML articles, else the known one or,
	 * when asked to generate, a new one.
	 */
	URI getGeneratedImageURI(IArticleItem item, URI knownURI, Flags<GetImageFlag> flags) throws InconsistentStateException {
		if (item instanceof OFMLArticleItem ofmlItem) {
			// OFML articles go through the generated image cache.
			return m_genImgCache.getImage(ofmlItem, knownURI, flags);
		}
		// A known URI is returned as is, and so is null when the flags ask neither for the cache
		// nor for generation.
		if (knownURI != null || !flags.test(GetImageFlag.USE_CACHE_OR_GENERATE)) {
			return knownURI;
		}
		// Other items get an image only in a server session, through its default image export
		// setup.
		if (!(m_session instanceof IServerSession serverSession)) {
			return null;
		}
		return generateArticleImage(item, serverSession.getDefaultImageExportSetup(), flags.test(GetImageFlag.Generate));
	}

	URI getExportedGeometry(IArticleItem item, IGeometryExportSetup setup) {
		// Exporters are asked in registration order; the first URI wins and null means none had
		// one.
		for (IGeometryExporter exporter : m_geometryExporters) {
			final URI uri = exporter.getExportedGeometry(item, setup);
			if (uri != null) {
				return uri;
			}
		}
		return null;
	}

	URI getExportedGeometry(ISetArticleItem item, IGeometryExportSetup setup) throws PartCompositionException {
		for (IGeometryExporter exporter : m_geometryExporters) {
			final URI uri = exporter.getExportedGeometry(item, setup);
			if (uri != null) {
				return uri;
			}
		}
		return null;
	}

	@Override
	public boolean regenerateImages(List<BItemId> itemIds, Flags<OperationMode> flags, int mode) {
		boolean done = false;
		// Only OFML articles are regenerated; other ids and unknown ids are skipped, and the
		// result tells whether any image was made.
		for (BItemId itemId : itemIds) {
			final BasketItem item = _getItem(itemId);
			if (item instanceof OFMLArticleItem ofmlItem) {
				try {
					ofmlItem.getGeneratedImage(GetImageFlag.Generate.flags());
					done = true;
				}
				catch (InconsistentStateException e) {
					log().debug(e);
				}
			}
		}
		return done;
	}

	void readGenImgURIs(BSKReader reader) throws XMLStreamException, XMLSchemaException {
		m_genImgCache.read(reader);
	}

	void finishReadGenImgURIs(BSKReader reader) throws InconsistentStateException {
		m_genImgCache.finishRead(reader);
	}

	@Override
	public SortedSet<URI> collectCachedObjectURIs() {
		// A sorted set, so URIs shared by several items appear once.
		final TreeSet<URI> uris = new TreeSet<>();
		for (BasketItem item : m_items.values()) {
			item.addCachedObjectURIs(uris, true);
		}
		return uris;
	}

	@Override
	public Collection<ArticleImageGroup> computeArticleImageGroups(Collection<BItemId> itemIds)
			throws UnknownItemIdException, InconsistentStateException {
		final LinkedHashMap<Object, ArticleImageGroup> groups = new LinkedHashMap<>();
		for (BItemId itemId : itemIds) {
			final IBasketItem item = getItem(itemId);
			// OFML articles that share an image cache key land in one group; other items, and
			// articles without a key, form a group of their own under their id. For example, two
			// OFML articles with the same key give one group with both ids.
			final Object key = item instanceof OFMLArticleItem ofmlItem ? m_genImgCache.getImageCacheKey(ofmlItem, true) : itemId;
			groups.computeIfAbsent(key != null ? key : itemId, k -> new ArticleImageGroup()).addItemId(itemId);
		}
		return groups.values();
	}

	// ---- set articles and conversions ----

	/**
	 * Runs an operation: its prepare step may end it with a result, else its perform step gives
	 * the result.
	 */
	private <R> R runOperation(BasketOperation<R> op) throws egr.eai.exceptions.EAIException {
		final R result = op.prepare();
		// A non-null result from prepare ends the operation without perform and without a
		// notification.
		if (result != null) {
			return result;
		}
		final R performed = op.perform();
		_notifyUpdate();
		return performed;
	}

	@Override
	public BItemId convertToSetArticle(BItemId itemId, Flags<OperationMode> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		try {
			// Exceptions the method declares pass through unchanged; any other EAI exception
			// becomes an InconsistentStateException.
			return runOperation(new CreateSetArticleOperation(m_opItf, flags, itemId));
		}
		catch (FeatureNotEnabledException | UnknownItemIdException | ArgumentException | InconsistentStateException e) {
			throw e;
		}
		catch (egr.eai.exceptions.EAIException e) {
			throw new InconsistentStateException(e, "conversion to set-article failed");
		}
	}

	@Override
	public boolean addToSetArticle(Collection<BItemId> itemIds, Flags<OperationMode> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		try {
			return runOperation(new AddToSetArticleOperation(m_opItf, flags, itemIds));
		}
		catch (FeatureNotEnabledException | UnknownItemIdException | ArgumentException | InconsistentStateException e) {
			throw e;
		}
		catch (egr.eai.exceptions.EAIException e) {
			throw new InconsistentStateException(e, "adding to set-article failed");
		}
	}

	/**
	 * Turns a set-article back into a folder holding its parts.
	 */
	@Override
	public BItemId breakUpSetArticle(BItemId itemId, Flags<OperationMode> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException, InconsistentStateException {
		checkDisposed();
		Funcs.checkFeatureEnabled(m_session, "egr.eai.basket.SetArticles");
		final IBasketItem item = getItem(itemId);
		if (!(item instanceof SetArticleItem setArticle)) {
			throw new ArgumentException("itemId", "item %s is no set-article", itemId);
		}
		final BasketItem father = setArticle.getFather();
		// The new folder goes directly before the set-article and takes over its data.
		final BasketFolderItem folder = BasketFolderItem.newInstance(this, new InsertPosition(father, setArticle));
		try {
			folder.initFromBasketItem(setArticle, null);
			// Parts are detached before the children move; both loops iterate copies because they
			// change the lists they came from.
			for (BItemId partId : Immutable.copy(setArticle.getSetArticlePartIds())) {
				_getItem(BasketItem.class, partId).setSetArticleId(BItemId.NULL);
			}
			for (BasketItem child : Immutable.copy(setArticle._getChildren())) {
				child.setPosition(folder, null);
			}
		}
		catch (egr.eai.exceptions.OperationNotSupportedException e) {
			throw new InconsistentStateException(e, "set-article part cannot leave its set-article");
		}
		// The set-article is disposed only after all its children have left it.
		setArticle.dispose();
		_notifyUpdate();
		return folder.getItemId();
	}

	@Override
	public boolean removeFromSetArticle(Collection<BItemId> itemIds, Flags<OperationMode> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, InconsistentStateException {
		Funcs.checkFeatureEnabled(m_session, "egr.eai.basket.SetArticles");
		boolean done = false;
		// Items that are not set-article parts are ignored; there is no disposal check here.
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			if (item.isSetArticlePart()) {
				try {
					item.setSetArticleId(BItemId.NULL);
					done = true;
				}
				catch (egr.eai.exceptions.OperationNotSupportedException e) {
					throw new InconsistentStateException(e, "item %s cannot leave its set-article", itemId);
				}
			}
		}
		if (done) {
			_notifyUpdate();
		}
		return done;
	}

	@Override
	public void collapseSetArticles(Collection<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException {
		setSetArticlesCollapsed(itemIds, true);
	}

	@Override
	public void expandSetArticles(Collection<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException {
		setSetArticlesCollapsed(itemIds, false);
	}

	private void setSetArticlesCollapsed(Collection<BItemId> itemIds, boolean collapsed)
			throws FeatureNotEnabledException, UnknownItemIdException {
		// Items that are not set-articles are ignored, and the notification is sent in any case.
		Funcs.checkFeatureEnabled(m_session, "egr.eai.basket.SetArticles");
		for (BItemId itemId : itemIds) {
			if (getItem(itemId) instanceof SetArticleItem setArticle) {
				setArticle.setSetArticleCollapsed(collapsed);
			}
		}
		_notifyUpdate();
	}

	@Override
	public boolean changeInactivePositionState(Collection<BItemId> itemIds, Flags<OperationMode> flags,
			String optionalSetArticleRef, boolean makeActive, Optional<Boolean> optionalNewActiveState)
			throws FeatureNotEnabledException, ArgumentException, UnknownItemIdException, InconsistentStateException {
		boolean changed = false;
		// Without a set-article reference the default calculation's name is used.
		final String procName = optionalSetArticleRef != null ? optionalSetArticleRef : m_defaultCalculation;
		for (BItemId itemId : itemIds) {
			if (getItem(itemId) instanceof egr.eai.basket.IBasketArticleItem article && article.isMainArticleItem()) {
				try {
					// The last argument tells the article whether more than one id was given;
					// items that do not support the change are logged and skipped.
					article.updateInactivePositionState(procName, makeActive, optionalNewActiveState, itemIds.size() > 1);
					changed = true;
				}
				catch (egr.eai.exceptions.OperationNotSupportedException e) {
					log().debug(e);
				}
			}
		}
		if (changed) {
			_notifyUpdate();
		}
		return changed;
	}

	@Override
	public void convertPlanningToBasket(boolean toBasket) {
		// Planning items cannot be made here (the planning item constructors refuse), so a basket
		// holding one did not come from this program.
		for (BasketItem item : m_items.values()) {
			if (item.isPlanningItem()) {
				throw new UnsupportedOperationException("planning items are not supported");
			}
		}
	}

	@Override
	public void mergeBasketArticles(List<BItemId> itemIds) throws FeatureNotEnabledException, UnknownItemIdException,
			DigestMismatchException, DigestCollisionException, InconsistentStateException {
		final LinkedHashMap<egr.generic.Digest, IBasketArticleItem> firsts = new LinkedHashMap<>();
		for (BItemId itemId : itemIds) {
			// Every main article with a merge digest takes part; set articles answer NIL.
			if (!(getItem(itemId) instanceof IBasketArticleItem item) || !item.isMainArticleItem()
					|| item.getMergeDigest().isNil()) {
				continue;
			}
			// The first article seen with a digest keeps it; each later one adds its quantity and
			// is disposed. For example, A with quantity 2 and B with 3 of the same digest leave A
			// with 5.
			final IBasketArticleItem first = firsts.putIfAbsent(item.getMergeDigest(), item);
			if (first != null) {
				first.setQuantity(first.getQuantity().add(item.getQuantity()), true);
				((BasketItem)item).dispose();
			}
		}
		_notifyUpdate();
	}

	/**
	 * Has the profile manager apply its active profiles to the OFML objects of the basket articles,
	 * named by their object paths, and reads the articles' data anew.
	 */
	@Override
	public boolean applyProfileToArticles(List<BItemId> itemIds, IConfigProfileManager configProfileManager,
			Flags<OperationMode> flags) {
		boolean applied = false;
		for (BItemId itemId : itemIds) {
			if (_getItem(itemId) instanceof BasketMainArticleItem item) {
				try {
					// The object path of each main article is passed to the profile manager as a
					// string, and its data is read anew; a failure is logged and skips only that
					// item.
					final ObjectPath objPath = item.getObjectPath(Flags.empty());
					configProfileManager.applyProfile(List.of(objPath.toString()));
					fetchBasketArticleData(objPath, item);
					applied = true;
				}
				catch (egr.eai.exceptions.EAIException e) {
					log().debug(e);
				}
			}
		}
		return applied;
	}

	@Override
	public void updateBasketArticle(BItemId itemId, LocalDate date) throws UnknownItemIdException, InvalidItemTypeException,
			ArticleMigrationRequiredException, ArticleDataNotFoundException, DataRegistrationException,
			DatabaseException, OFMLException, ArticleInstantiationException, InconsistentStateException {
		final IBasketItem item = getItem(itemId);
		if (!(item instanceof BasketMainArticleItem mainItem)) {
			throw new InvalidItemTypeException("item %s of type %s is no basket article", itemId, item.getItemType());
		}
		// A date is optional; when given it becomes the article's price date before the update.
		if (date != null) {
			mainItem.setPriceDate(date);
		}
		mainItem.updateToCurrentPD();
	}

	@Override
	public Map<BItemId, OFMLUpdateState> updateBasketArticles(Collection<BItemId> itemIds, LocalDate date,
			Collection<CatalogId> catalogIds, Flags<OperationMode> flags) throws UnknownItemIdException,
			DataRegistrationException, DatabaseException, OFMLException, InconsistentStateException {
		final LinkedHashMap<BItemId, OFMLUpdateState> states = new LinkedHashMap<>();
		// Only main articles get a state entry; the listed failures are logged and the state is
		// still recorded, while other exceptions end the call.
		for (BItemId itemId : itemIds) {
			final IBasketItem item = getItem(itemId);
			if (item instanceof BasketMainArticleItem mainItem) {
				try {
					updateBasketArticle(itemId, date);
				}
				catch (InvalidItemTypeException | ArticleMigrationRequiredException | ArticleDataNotFoundException
						| ArticleInstantiationException e) {
					log().debug(e);
				}
				states.put(itemId, mainItem.getUpdateState(catalogIds).getFirst());
			}
		}
		return states;
	}

	@Override
	public void convertPlaceholders(List<BItemId> itemIds, int index) {
		// No item type of this basket is a placeholder.
		throw new UnsupportedOperationException("convertPlaceholders");
	}

	@Override
	public Map<BItemId, BItemId> convertToUserArticles(Collection<BItemId> itemIds, Flags<OperationMode> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, InconsistentStateException {
		final LinkedHashMap<BItemId, BItemId> converted = new LinkedHashMap<>();
		for (BItemId itemId : itemIds) {
			final BasketItem item = getItem(itemId);
			// Items that are not main basket articles are skipped and not listed.
			if (!(item instanceof BasketArticleItem article) || !article.isMainArticleItem()) {
				continue;
			}
			// The user article takes the place directly before the article, copies its data and
			// gets its item calculations.
			final UserArticleItem user = UserArticleItem.newInstance(this, new InsertPosition(item.getFather(), item));
			user.initFromBasketArticle(article, null);
			addItemCalculations(user);
			for (BasketItem child : Immutable.copy(item._getChildren())) {
				// Sub-articles stay with the article and go when it is disposed; all other
				// children move to the user article.
				if (!(child instanceof BasketSubArticleItem)) {
					child.setPosition(user, null);
				}
			}
			item.dispose();
			converted.put(itemId, user.getItemId());
		}
		_notifyUpdate();
		return converted;
	}

	@Override
	public Map<BItemId, BItemId> splitUpCompositeArticles(List<BItemId> itemIds, Flags<OperationMode> flags)
			throws FeatureNotEnabledException, UnknownItemIdException, InconsistentStateException {
		checkDisposed();
		final LinkedHashMap<BItemId, BItemId> converted = new LinkedHashMap<>();
		for (BItemId itemId : itemIds) {
			// Only main articles with sub-articles are split.
			if (!(getItem(itemId) instanceof BasketMainArticleItem main) || main.getSubArticleItemIds().isEmpty()) {
				continue;
			}
			// The composite and each of its sub-articles become user articles of their own, in
			// the composite's place.
			final ArrayList<BasketArticleItem> parts = new ArrayList<>();
			parts.add(main);
			// Breadth-first: for a main M with S1, which holds S3, and S2, the user articles are
			// made for M, S1, S2, S3 in that order.
			final ArrayDeque<BasketSubArticleItem> queue = new ArrayDeque<>(main.getSubArticleItems());
			for (BasketSubArticleItem sub; (sub = queue.poll()) != null; ) {
				parts.add(sub);
				queue.addAll(sub.getSubArticleItems());
			}
			for (BasketArticleItem part : parts) {
				// Each user article is placed directly before the composite, so they appear in the
				// order made.
				final UserArticleItem user = UserArticleItem.newInstance(this, new InsertPosition(main.getFather(), main));
				user.initFromBasketArticle(part, null);
				addItemCalculations(user);
				converted.put(part.getItemId(), user.getItemId());
			}
			// The composite goes with its sub-articles once all copies exist.
			main.dispose();
		}
		_notifyUpdate();
		return converted;
	}

	@Override
	public Pair<? extends Collection<BItemId>, ? extends Collection<BItemId>> updateArticleTaxInfo(List<BItemId> itemIds,
			Flags<OperationMode> flags) throws UnknownItemIdException {
		// The first list holds updated ids and the second the failed ones; items that are not OFML
		// articles are in neither.
		final ArrayList<BItemId> updated = new ArrayList<>();
		final ArrayList<BItemId> failed = new ArrayList<>();
		for (BItemId itemId : itemIds) {
			if (getItem(itemId) instanceof OFMLArticleItem item) {
				try {
					item.updateArticleTaxInfo();
					updated.add(itemId);
				}
				catch (egr.eai.exceptions.EAIException e) {
					log().debug(e);
					failed.add(itemId);
				}
			}
		}
		return new Pair<>(updated, failed);
	}

	@Override
	public VersionInfo getOBKVersionInfo() {
		return m_obkVersionInfo;
	}

	// ---- saving and loading ----

	/**
	 * Loads a basket file: the current content is replaced by the file's.
	 */
	@Override
	public void load(Path path) throws FeatureNotEnabledException, IOException, XMLStreamException, XMLSchemaException,
			BasketInitializationException, InconsistentStateException {
		checkDisposed();
		// recreate first resets the basket to the configuration's defaults, then the file's
		// content is read on top.
		recreate();
		// The views made from the configuration are remembered; those the file replaces through
		// addLoadedView are not in this list afterwards.
		final ArrayList<DispRef<BasketView>> configViews = new ArrayList<>(m_views.values());
		// Item events are held back while reading; the finally block enables the notifier again
		// even after an error.
		m_notifier.disable();
		try (BSKReader reader = new BSKReader(this, path)) {
			reader.read();
			m_obkVersionInfo = reader.getOBKVersionInfo();
			final ViewId defaultView = reader.getDefaultViewId();
			// The file's default view is applied only when a view of that id exists.
			if (!defaultView.isNull() && m_views.containsKey(defaultView)) {
				try {
					m_config.setDefaultView(defaultView);
				}
				catch (ArgumentException e) {
					log().debug(e);
				}
			}
		}
		finally {
			m_notifier.enable();
		}
		// The views the file does not hold are built anew from the items read.
		for (DispRef<BasketView> view : m_views.values()) {
			if (configViews.contains(view)) {
				view.get().getViewCallbacks().reload();
			}
		}
		for (BasketItem item : m_items.values()) {
			// Articles with fewer item calculations than the basket get the missing ones. For
			// example, with calculations P and Q and an article read with only P, getCalculation
			// fails for Q and a Q item calculation is added.
			if (item instanceof ArticleItem article && article.getCalculations().size() < m_calculations.size()) {
				for (IDocumentCalculation calc : m_calculations.values()) {
					try {
						article.getCalculation(calc.getPricingProcedure().getName());
					}
					catch (NameNotFoundException e) {
						article.addItemCalculation(calc.newItemCalculation(article.getItemCalculationCallbacks()));
					}
					catch (InvalidUnicodeIdentifierException e) {
						// The names come from existing calculations, which were checked as
						// identifiers.
						throw new AssertionError(e);
					}
				}
			}
		}
		// Reading marked the basket changed; a freshly loaded basket counts as unchanged.
		m_changed = false;
	}

	/**
	 * Saves the basket as a BSK file, in the order the BSK reader reads it.
	 */
	@Override
	public void save(Path path, BasketSaveOptions options) throws ArgumentException, UneligiblePricingProcedureException,
			IOException, InconsistentStateException {
		checkDisposed();
		if (options == null) {
			throw new NullArgumentException("options");
		}
		// The basket is written to a sibling file with ".tmp" appended, for example
		// basket.bsk.tmp, and only a finished file replaces the target, so an error while writing
		// leaves the old file in place.
		final Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
		try (XMLWriter writer = new XMLWriter(Files.newOutputStream(tmp));
				BasketSaveContext ctx = new BasketSaveContext(this, writer, options)) {
			ctx.startElement("basket", ElementFormat.MultiLine);
			// The session id is written only when the save options ask for it.
			saveStateAndVersion(ctx, ctx.getSaveSessionId());
			if (!m_obkVersionInfo.isEmpty()) {
				m_obkVersionInfo.write(ctx, "obkVersionInfo");
			}
			ctx.startElement("bskCounts", ElementFormat.SingleLine);
			// The counts are written before the items and views they count.
			ctx.attribute("items", m_items.size());
			ctx.attribute("views", m_views.size());
			ctx.endElement();
			saveConfig(ctx);
			m_genImgCache.write(ctx, !options.getGenerateImages());
			if (m_appDataRoot != null) {
				ctx.write(m_appDataRoot);
			}
			if (m_txtMngData != null) {
				m_txtMngData.save(ctx);
			}
			ctx.startElement("topFolder", ElementFormat.MultiLine);
			m_topFolder.saveAttributes(ctx);
			m_topFolder.saveChildren(ctx, Map.of());
			ctx.endElement();
			new BasketCalculation(this).write(ctx);
			// Calculations are written only when asked; omitted names are skipped, and so is the
			// default calculation element when its name is omitted.
			if (options.getSaveCalculations()) {
				final Set<String> omitted = options.getOmittedCalculations();
				for (IDocumentCalculation calc : m_calculations.values()) {
					if (!omitted.contains(calc.getPricingProcedure().getName())) {
						calc.write(ctx);
					}
				}
				if (!m_defaultCalculation.isEmpty() && !omitted.contains(m_defaultCalculation)) {
					ctx.startElement("defaultCalculation", ElementFormat.SingleLine);
					ctx.attribute("name", m_defaultCalculation);
					ctx.endElement();
				}
			}
			for (DispRef<BasketView> view : m_views.values()) {
				// Each view save is announced to the context before the view writes itself.
				ctx.startViewSave();
				view.get().save(ctx);
			}
			ctx.endElement();
		}
		Files.move(tmp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		m_changed = false;
	}

	/**
	 * Writes the state, with the session id if asked, and the version info of the data.
	 */
	private void saveStateAndVersion(BasketSaveContext ctx, boolean withSessionId) throws IOException {
		if (withSessionId) {
			ctx.startElement("state", ElementFormat.SingleLine);
			ctx.attribute("sessionId", m_session.getSessionId().toString());
			ctx.endElement();
		}
		// Both version fields carry the BSK XML version of the save context.
		new VersionInfo(m_session.getApplication(), BasketSaveContext.BSK_XML_VERSION, BasketSaveContext.BSK_XML_VERSION)
				.write(ctx, "versionInfo");
	}

	private void saveConfig(BasketSaveContext ctx) throws IOException {
		ctx.startElement("config", ElementFormat.MultiLine);
		// Built-in columns are not written; every other column goes out with its type, name, title
		// and any default value.
		for (ColumnId colId : m_config.getColumnIds()) {
			try {
				final IBasketColumn column = m_config.getColumn(colId);
				if (column.getColumnType() == ColumnType.Builtin) {
					continue;
				}
				ctx.startElement("column", ElementFormat.MultiLine);
				ctx.attribute("id", colId.toString());
				ctx.attribute("type", column.getColumnType().getOBXValue());
				ctx.attribute("name", column.getName());
				ctx.attribute("title", column.getTitle());
				if (!column.getDefaultValue().isEmpty()) {
					ctx.startElement("defColValue", ElementFormat.SingleLine);
					ctx.characters(column.getDefaultValue());
					ctx.endElement();
				}
				ctx.endElement();
			}
			catch (ArgumentException e) {
				// The ids come from the configuration itself, so a lookup failure here breaks an
				// invariant rather than being an input error.
				throw new AssertionError(e);
			}
		}
		final ViewId defaultView = m_config.getDefaultView();
		if (defaultView != null && !defaultView.isNull()) {
			ctx.startElement("defaultView", ElementFormat.SingleLine);
			ctx.attribute("id", defaultView.toString());
			ctx.endElement();
		}
		m_currencyConverter.saveCurrencies(ctx);
		m_taxConfig.get().saveCurrentScheme(ctx);
		ctx.startElement("currency", ElementFormat.SingleLine);
		// The currency is written unconditionally, while the price date is written only when set,
		// matching setPriceDate, which reads a missing date as null.
		ctx.attribute("code", m_currency.getCurrencyCode());
		ctx.endElement();
		if (m_priceDate != null) {
			ctx.startElement("priceDate", ElementFormat.SingleLine);
			ctx.attribute("date", m_priceDate.toString());
			ctx.endElement();
		}
		ctx.startElement("VAT", ElementFormat.SingleLine);
		ctx.attribute("value", m_vat.getValue());
		ctx.endElement();
		m_rounding.write(ctx);
		ctx.endElement();
	}
}
