package egr.eai.impl.basket;

import egr.eai.basket.BasketItemAttrId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketConfigChangeListener;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.SwedishRoundingBegin;
import egr.eai.basket.ViewId;
import egr.eai.basket.tax.IBasketTaxConfiguration;
import egr.eai.basket.tax.ITaxConfigChangeListener;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupConfig;
import egr.eai.types.Money;
import egr.eai.types.RoundingInterval;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base class for basket configurations.
 */
abstract class BasketConfig implements IBasketConfig {

	/**
	 * Creates the configuration and sets up the standard columns.
	 * 
	 * @param session the session, not {@code null}.
	 * @throws NullArgumentException
	 *             If {@code session} is {@code null}.
	 */
	protected BasketConfig(final ISession session)
	{
		if (session == null) {
			throw new NullArgumentException("session");
		}

		m_session = session;
		// BasketConfig's own field initializers have already run here, so m_columns exists. Only
		// private methods are used, so no subclass override runs on a half-built object.
		createStandardColumns();
	}

	/**
	 * Must be invoked after initialization by the subclass.
	 */
	protected void initialize() {
		// Set the initial value of the currency, especially in case of non tax
		// scheme aware basket configuration:
		// For Taxscheme aware basket configurations this must be set more precisely
		// by calling setTaxConfiguration( ... ) after the initialize() call.
		ILocale locale = m_session.getLocale();
		// Overwrites the currency chosen at construction with the session locale's default. A tax
		// scheme currency must therefore be applied by setTaxConfiguration() after this call, or
		// it would be replaced here.
		m_currency = locale.getDefaultCurrency();
		m_defRndMode = locale.getDefaultCurrencyRoundingMode();

		// Determine the one and only starting point for the swedish rounding.
		// (Session property egr.eai.basket.BeginOfSwedishRounding):
		String value = Funcs.getProperty(m_session, "egr.eai.basket.BeginOfSwedishRounding", "");
		// An empty or absent property leaves the starting point open, so setSwedishRounding() may
		// pick any begin. Any non-empty value sets the fixed flag.
		if (value.isEmpty()) {
			// Starting point of swedish rounding is not fixed yet:
			m_swedRndBeginFixed = false;
		} else {
			// Starting point is fixed somewhere by the session property:
			m_swedRndBeginFixed = true;
			// Matching ignores case, so "none", "NONE" and "None" behave the same.
			if (value.equalsIgnoreCase("None")) {
				// No swedish rounding at all:
				m_swedRndBegin = SwedishRoundingBegin.None;
				m_swedRndMode = RoundingMode.UNNECESSARY;
				m_swedRndInterval = RoundingInterval.Undefined;
			} else if (value.equalsIgnoreCase("SingleSalesPrice")) {
				// Swedish rounding starts at 'Single sales price':
				m_swedRndBegin = SwedishRoundingBegin.SingleSalesPrice;
				// Relies on m_defRndMode having just been taken from the locale, so the swedish
				// rounding mode follows the locale's currency rounding mode.
				m_swedRndMode = m_defRndMode;
				m_swedRndInterval = RoundingInterval.RI_0_01;
			} else if (value.equalsIgnoreCase("TotalPositionNetPrice")) {
				// Swedish rounding starts at 'Total position net price':
				m_swedRndBegin = SwedishRoundingBegin.TotalPositionNetPrice;
				m_swedRndMode = m_defRndMode;
				m_swedRndInterval = RoundingInterval.RI_0_01;
			} else {
				// Invalid value of the session property:
				log().config("session property 'egr.eai.basket.BeginOfSwedishRounding' has invalid value '%s'", value);
			}
		}
	}
	
	/**
	 * Subclass MUST call this method at the start or end of {@code dispose()} for it to invalidate this object.
	 */
	protected final void dispose()
	{
		// The finally marks the object disposed even when detaching from the tax configuration
		// throws. Later calls then fail with ObjectDisposedException instead of working on a
		// half-disposed object.
		try {
			removeTaxConfigChangeListener();
		} finally {
			m_disposed = true;
		}
	}

	public void addChangeListener(IBasketConfigChangeListener listener) {
		// listeners aren't supported
	}

	public void removeChangeListener(IBasketConfigChangeListener listener) {
		// listeners aren't supported
	}


	////////////////////////////////////////////////////////////////////////
	// Implementation of IBasketConfig
	////////////////////////////////////////////////////////////////////////

	@Override public List<ViewId> getViewIds() {
		checkDisposed();
		
		return Immutable.map(m_viewConfigs, (e) -> {
			return e.getViewId();
		});
	}

	@Override public BasketViewConfig getViewConfig(ViewId id) throws ArgumentException {
		checkDisposed();
		
		if (id == null) {
			throw new NullArgumentException("id");
		}
		
		for (BasketViewConfig e : m_viewConfigs) {
			if (e.getViewId().equals(id)) {
				return e;
			}
		}
		
		throw new ArgumentException("id", "unknown view id: %s", id);
	}

	public IBasketViewConfig addView(ViewId id, String name, IBasketViewConfig srcView)
			throws OperationNotSupportedException {
		throw new OperationNotSupportedException(BasketConfig.class, "addView");
	}

	public void removeView(ViewId id) throws ArgumentException, ReadOnlyException {

		BasketViewConfig view = getViewConfig(id);
		// getViewConfig() has already rejected a null or unknown id, so id can be dereferenced.
		// The default view can never be removed, whatever the view itself reports.
		if (id.equals(m_defaultViewId) || !view.isViewRemovable()) {
			throw new ReadOnlyException("view %s can't be removed", id);
		}

		// The hook runs while the view is still in m_viewConfigs, so the subclass can still look
		// it up.
		deleteViewHook(view);

		// The view was just obtained from this list, so removal is expected to succeed.
		if (!m_viewConfigs.remove(view)) {
			throw new AssertionError();
		}
	}

	public boolean isViewRemovable(ViewId id) throws ArgumentException {
		BasketViewConfig view = getViewConfig(id);
		// Same rule as removeView(), so callers can ask before trying.
		return !id.equals(m_defaultViewId) && view.isViewRemovable();
	}

	public void setDefaultView(ViewId id) throws ArgumentException {

		// Called only to validate the id. It throws for a null or unknown id and on a disposed
		// object.
		getViewConfig(id);
		m_defaultViewId = id;
	}

	@Override public ViewId getDefaultView() {
		checkDisposed();
		
		return m_defaultViewId;
	}

	@Override public Set<ColumnId> getColumnIds() {
		checkDisposed();
		
		// Read-only view of the live key set; it reflects later additions and removals.
		return Collections.unmodifiableSet(m_columns.keySet());
	}

	@Override public Column getColumn(ColumnId id) throws ArgumentException {
		checkDisposed();
		
		if (id == null) {
			throw new NullArgumentException("id");
		}

		Column col = m_columns.get(id);
		if (col == null) {
			throw new ArgumentException("id", "unknown column ID: %s", id);
		}

		return col;
	}

	public IBasketColumn addColumn(ColumnId id, ColumnType colType, String name, String title)
		throws ArgumentException, ReadOnlyException
	{
		checkDisposed();
		
		if (id == null) {
			throw new NullArgumentException("id");
		}
		if (colType == null) {
			throw new NullArgumentException("colType");
		}
		if (name == null) {
			throw new NullArgumentException("name");
		}
		if (title == null) {
			throw new NullArgumentException("title");
		}

		if (! Global.isValidColumnType(colType, true)) {
			throw new ArgumentException("colType", "invalid column type: %s", colType);
		}

		// Checked after the argument checks, so bad arguments are reported even when columns are
		// read-only.
		if (! areColumnsEditable()) {
			throw new ReadOnlyException("columns are not editable");
		}

		// A null ID asks for a freshly generated one; an explicit ID must not be in use yet.
		if (id.isNull()) {
			id = ColumnId.createNew();
		} else if (_getColumn(id) != null) {
			throw new ArgumentException("id", "column %s already exists", id);
		}

		Column col = new Column(id, colType, name, title);
		m_columns.put(id, col);
		return col;
	}

	public boolean areColumnsEditable() {
		return true;
	}

	public void removeColumn(ColumnId id) throws ArgumentException, ReadOnlyException {
		checkDisposed();
		
		// getColumn() rejects null and unknown IDs. isRemovable() is false for builtin columns,
		// when columns aren't editable, and while another column or a view refers to this one.
		Column col = getColumn(id);
		if (! col.isRemovable()) {
			throw new ReadOnlyException("column %s can't be removed", id);
		}
		
		// The map entry was just read by getColumn(), so a mismatch is only logged, not thrown.
		if (m_columns.remove(id) != col) {
			log().debug("didn't remove expected column from column map");
		}
	}

	public void setCurrency(Currency currency) throws ReadOnlyException {
		checkDisposed();
		if( currency == null ) {
			throw new NullArgumentException("currency");
		}
		ITaxScheme taxscheme = getCurrentTaxScheme();
		if (taxscheme != null) {
			Currency schemeCurrency = taxscheme.getCurrency();
			// There is at most one Currency instance per currency code, so the identity comparison
			// suffices. Passing the scheme's own currency is accepted; any other currency throws.
			if( schemeCurrency != null && currency != schemeCurrency ) {
				throw new ReadOnlyException( "the currency can not be changed as the current tax scheme requires a particular currency" );
			}
		}
		doSetCurrency(currency);
	}

	@Override
	public Currency getCurrency() {
		return m_currency;
	}

	public void setDefaultPriceDate(LocalDate priceDate) {
		checkDisposed();
		
		// null is accepted and clears the default price date; only non-null dates are validated.
		if (priceDate != null) {
			Global.checkPriceDate(priceDate, "date");
		}

		doSetDefaultPriceDate(priceDate);
	}

	@Override
	public LocalDate getDefaultPriceDate() {
		return m_defaultPriceDate;
	}
	
	public void setFetchPrimLangOnly(boolean primLangOnly) {
		checkDisposed();
		m_primLangOnly = primLangOnly;
	}

	public boolean getFetchPrimLangOnly() {
		return m_primLangOnly;
	}
	
	public void setDefaultRounding(RoundingMode mode, RoundingInterval interval) {
		checkDisposed();

		if (mode == null) {
			throw new NullArgumentException("mode");
		}
		if (interval == null) {
			throw new NullArgumentException("interval");
		}
		// UNNECESSARY is the only mode that may come with an Undefined interval; every other mode
		// needs a real interval to round to.
		if ((mode != RoundingMode.UNNECESSARY) && (interval == RoundingInterval.Undefined)) {
			throw new IllegalArgumentException("interval: must not be Undefined");
		}

		m_defRndMode = mode;
		m_defRndInterval = interval;
	}
	
	@Override
	public RoundingMode getDefaultRoundingMode() {
		return m_defRndMode;
	}
	
	@Override
	public RoundingInterval getDefaultRoundingInterval() {
		return m_defRndInterval;
	}
	
	public void setSwedishRounding(SwedishRoundingBegin swedRndBegin, RoundingMode swedRndMode,
								   RoundingInterval swedRndInterval) throws ReadOnlyException {
		checkDisposed();

		if (swedRndBegin == null) {
			throw new NullArgumentException("swRndBeg");
		}
		if (swedRndMode == null) {
			throw new NullArgumentException("mode");
		}
		if (swedRndInterval == null) {
			throw new NullArgumentException("interval");
		}
		if (swedRndBegin == SwedishRoundingBegin.Undefined) {
			throw new IllegalArgumentException("swRndBeg: must not be Undefined");
		}
		
		// With no swedish rounding, the given mode and interval are ignored and replaced by the
		// neutral pair UNNECESSARY/Undefined, the same values initialize() stores for "None".
		if (swedRndBegin == SwedishRoundingBegin.None) {
			swedRndMode = RoundingMode.UNNECESSARY;
			swedRndInterval = RoundingInterval.Undefined;
		} else {
			if (swedRndMode == RoundingMode.UNNECESSARY) {
				throw new IllegalArgumentException("mode: must not be UNNECESSARY");
			}
			if (swedRndInterval == RoundingInterval.Undefined) {
				throw new IllegalArgumentException("interval: must not be Undefined");
			}
		}
		
		// A fixed begin only forbids changing the begin itself; mode and interval may still change
		// for the same begin. This check runs after argument validation, so invalid arguments are
		// reported first.
		if (m_swedRndBeginFixed && m_swedRndBegin != swedRndBegin) {
			throw new ReadOnlyException("can't change starting point of swedish rounding");
		}
		
		// All three fields are written only after every check has passed, so a rejected call
		// leaves the previous setting intact.
		m_swedRndBegin = swedRndBegin;
		m_swedRndMode = swedRndMode;
		m_swedRndInterval = swedRndInterval;
	}
	
	@Override
	public SwedishRoundingBegin getBeginOfSwedishRounding() {
		return m_swedRndBegin;
	}

	@Override
	public RoundingMode getSwedishRoundingMode() {
		return m_swedRndMode;
	}
	
	@Override
	public RoundingInterval getSwedishRoundingInterval() {
		return m_swedRndInterval;
	}

	public void setApplyRoundingToExistingProjects(boolean applyRndToExProj) {
		checkDisposed();
		
		m_applyRndToExProj = applyRndToExProj;
	}
	
	@Override
	public boolean getApplyRoundingToExistingProjects() {
		return m_applyRndToExProj;
	}
	
	@Override
	public final ITaxConfiguration getTaxConfiguration() {
		return m_taxConfig;
	}
	
    public final boolean isCurrencyEditable() {
    	ITaxScheme taxscheme = getCurrentTaxScheme();
    	// Mirrors the rule in setCurrency(): the currency is fixed exactly when the current tax
    	// scheme names one.
    	return taxscheme == null || taxscheme.getCurrency() == null;
    }
	
    public Set<String> getPriceCalculationNames()
    {
    	// No price calculations are offered here. That is why setting a default is unsupported and
    	// the getter returns an empty name.
    	return Immutable.emptySet();
    }
    
    public void setDefaultPriceCalculation( final String calcName )
    {
    	throw new UnsupportedOperationException();
    }
    
    public String getDefaultPriceCalculation()
    {
    	return "";
    }
    

	////////////////////////////////////////////////////////////////////////
	// package internal methods
	////////////////////////////////////////////////////////////////////////

	final ISession getSession() {
		return m_session;
	}

	static Integer getMinColWidth( ISession session, ColumnId colId, ColumnType colType )
	{
		ColumnConfig cfg = getColumnConfig(session);
		// null when there is no session or no configured entry matching the column.
		return cfg != null? cfg.getMinWidth(colId, colType): null;
	}

	static Double getColWeight( ISession session, ColumnId colId, ColumnType colType )
	{
		ColumnConfig cfg = getColumnConfig(session);
		return cfg != null? cfg.getWeight(colId, colType): null;
	}


	////////////////////////////////////////////////////////////////////////
	// internal methods for use by subclasses
	////////////////////////////////////////////////////////////////////////

	protected final ILogger log() {
		// Looks up the logger on each call instead of caching it.
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	protected final void checkDisposed() throws ObjectDisposedException {
		if (m_disposed) {
			throw new ObjectDisposedException(this);
		}
	}

	/**
	 * Also drops the standard columns created by the constructor, so a subclass calling this must
	 * re-add every column it needs. Currency, rounding and tax settings are kept.
	 */
	protected final void clear() {
		m_viewConfigs.clear();
		m_defaultViewId = ViewId.NULL;
		m_columns.clear();
	}
	
	protected final void setTaxConfiguration(ITaxConfiguration taxConfig) {
		// Detaches from the previous configuration first, so it stops calling back into this
		// object once replaced.
		removeTaxConfigChangeListener();
		m_taxConfig = taxConfig;
		
		// null is allowed and means no tax scheme; the currency then stays as it is.
		if (m_taxConfig == null) {
			return;
		}
		
		// Only an IBasketTaxConfiguration takes change listeners; other configurations never
		// report scheme changes to this object.
		if (m_taxConfig instanceof IBasketTaxConfiguration) {
			IBasketTaxConfiguration basketTaxConfig = (IBasketTaxConfiguration) m_taxConfig;
			basketTaxConfig.addChangeListener(m_callbacks);
		}
		// Requires a non-null tax configuration to report a current tax scheme. The field is
		// assigned directly, so an overriding doSetCurrency() is not invoked here, unlike in
		// currentTaxSchemeChanged().
		Currency currencyOfTaxscheme = getCurrentTaxScheme().getCurrency();
		if( currencyOfTaxscheme != null ) {
			m_currency = currencyOfTaxscheme;
		}
	}
	
	//
	// View configurations
	//

	/**
	 * Adds a new view to the basket configuration. Since the construction of {@link BasketViewConfig} objects needs access
	 * to the corresponding, but not yet existing {@link BasketConfig} object, construction of the view configuration
	 * object must have been done before calling this method.
	 * 
	 * @param view a newly generated {@code BasketViewConfig} object associated with this {@code BasketConfig},
	 *             not {@code null}.
	 */
	protected final void addView(BasketViewConfig view)
	{
		assert view != null;
		m_viewConfigs.add(view);
	}
	
	/**
	 * Returns view configurations.
	 */
	protected final List<BasketViewConfig> getViewConfigs() {
		// A read-only view of the live list, not a copy.
		return Collections.unmodifiableList(m_viewConfigs);
	}
	
	/**
	 * Sets default view ID.
	 */
	protected final void setDefaultViewId(ViewId id) {
		// Unlike setDefaultView(), the id isn't checked against the existing views.
		assert id != null;
		m_defaultViewId = id;
	}
	
	/**
	 * Returns default view ID.
	 */
	protected final ViewId getDefaultViewId() {
		return m_defaultViewId;
	}

	/**
	 * This method is called by the base class if a basket view is going to be deleted. It allows the subclass to remove
	 * additional references to the view. After this method return the view config is not accessible anymore.
	 * <p>
	 * The default implemenation does nothing.
	 * 
	 * log() is valid.
	 */
	protected void deleteViewHook(BasketViewConfig view) {
	}

	//
	// Columns handling
	//

	/**
	 * Adds a column to the basket configuration. The column ID must be unique within the basket configuration, and this
	 * method will not check this condition -- it doesn't even check whether the colum ID is a {@code null} ID. Debug
	 * output will be produced in case a column with the same ID as the added column is already present.
	 * 
	 * @param col the basket column configuration object, not {@code null}.
	 */
	protected final void addColumn(Column col) {
		// Apart from the debug message the replacement is silent, and the previous column object
		// is discarded.
		if (m_columns.put(col.getId(), col) != null) {
			log().debug("addColumn() replaced an existing column with id %s", col.getId());
		}
	}
	
	/**
	 * Returns column or {@code null}, if there isn't one corresponding to {@code id}.
	 */
	protected final Column _getColumn(final ColumnId id)
	{
		// Returns null instead of throwing and skips the dispose check, unlike getColumn().
		return m_columns.get(id);
	}
	
	/**
	 * Returns columns.
	 */
	protected final Map<ColumnId, Column> getColumns() {
		return Collections.unmodifiableMap(m_columns);
	}

	/**
	 * This method is called by the base class if the type of a column is changing. The subclass may disallow the change
	 * by throwing an exception. The default implementation does nothing.
	 * 
	 * @throws ReadOnlyException If the change can't be allowed at this time. The message of the exception will be
	 *             displayed to the user via the user interface.
	 */
	protected void columnTypeChanged(ColumnId id) throws ReadOnlyException {
	}

	/**
	 * This method is called by the base class if the name of a column is changing. The subclass may disallow the change
	 * by throwing an exception. The default implementation does nothing.
	 * 
	 * @throws ReadOnlyException If the change can't be allowed at this time. The message of the exception will be
	 *             displayed to the user via the user interface.
	 */
	protected void columnNameChanged(ColumnId id) throws ReadOnlyException {
	}

	/**
	 * This method is called by the base class if the title of a column is changing. The subclass may disallow the change
	 * by throwing an exception. The default implementation does nothing.
	 * 
	 * @throws ReadOnlyException If the change can't be allowed at this time. The message of the exception will be
	 *             displayed to the user via the user interface.
	 */
	protected void columnTitleChanged(ColumnId id) throws ReadOnlyException {
	}

	/**
	 * This method is called by the base class if the default value description of a column is changing. The subclass
	 * may disallow the change by throwing an exception. The default implementation does nothing.
	 * 
	 * @throws ReadOnlyException If the change can't be allowed at this time. The message of the exception will be
	 *             displayed to the user via the user interface.
	 */
	protected void columnDefaultChanged(ColumnId id) throws ReadOnlyException {
	}

	/**
	 * This method is called by the base class if the read-only property of a column is changing. The subclass may
	 * disallow the change by throwing an exception. The default implementation does nothing.
	 * 
	 * @throws ReadOnlyException If the change can't be allowed at this time. The message of the exception will be
	 *             displayed to the user via the user interface.
	 */
	protected void columnReadOnlyChanged(ColumnId id) throws ReadOnlyException {
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// implementation methods for basket configuration properties
	////////////////////////////////////////////////////////////////////////

	protected void doSetCurrency(Currency currency)
	{
		// Overridable hook behind setCurrency() and tax scheme changes; setCurrency() has already
		// validated the currency.
		m_currency = currency;
	}
	
	protected void doSetDefaultPriceDate( LocalDate priceDate )
	{
		m_defaultPriceDate = priceDate;
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// internal methods
	////////////////////////////////////////////////////////////////////////
	
	protected final boolean beginOfSwedishRoundingIsFixed()
	{
		return m_swedRndBeginFixed;
	}

	protected final ITaxScheme getCurrentTaxScheme()
	{
		// null when no tax configuration is set.
		return m_taxConfig != null? m_taxConfig.getCurrentTaxScheme(): null;
	}

	private void removeTaxConfigChangeListener()
	{
		// instanceof is false for null, so this does nothing without a tax configuration.
		if (m_taxConfig instanceof IBasketTaxConfiguration) {
			IBasketTaxConfiguration basketTaxConfig = (IBasketTaxConfiguration) m_taxConfig;
			basketTaxConfig.removeChangeListener(m_callbacks);
		}
	}
	
	/**
	 * Creates the standard columns.
	 */
	private void createStandardColumns()
	{
		for (BasketItemAttrId attrId : STANDARD_COLUMNS) {
			ColumnId colId = getStandardColumnId(attrId);
			String colName = getStandardColumnName(attrId);
			String colTitle = getStandardColumnTitle(attrId);
			// Standard columns are Builtin, which makes them neither editable nor removable.
			Column col = new Column(colId, ColumnType.Builtin, colName, colTitle);
			m_columns.put(colId, col);
		}
	}

	private ColumnId getStandardColumnId(BasketItemAttrId attrId)
	{
		ColumnId result = null;
		switch (attrId) {
			case Position: {
            	result = IBasketColumn.CID_POSITION;
            	break;
            }
			case Manufacturer: {
            	result = IBasketColumn.CID_MANUFACTURER;
            	break;
            }
			case Series: {
            	result = IBasketColumn.CID_SERIES;
            	break;
            }
			case ArticleNumber: {
            	result = IBasketColumn.CID_ARTNR;
            	break;
            }
			case Description: {
            	result = IBasketColumn.CID_DESCR;
            	break;
            }
			case Quantity: {
            	result = IBasketColumn.CID_QUANTITY;
            	break;
            }
			case SinglePurchasePrice: {
            	result = IBasketColumn.CID_SINGLE_PURCHASE_PRICE;
            	break;
            }
			case TotalPurchasePrice: {
            	result = IBasketColumn.CID_TOTAL_PURCHASE_PRICE;
            	break;
            }
			case SingleSalesPrice: {
            	result = IBasketColumn.CID_SINGLE_SALES_PRICE;
            	break;
            }
			case TotalSalesPrice: {
            	result = IBasketColumn.CID_TOTAL_SALES_PRICE;
            	break;
            }
			case SingleNetPrice: {
            	result = IBasketColumn.CID_SINGLE_NET_PRICE;
            	break;
            }
			case TotalNetPrice: {
            	result = IBasketColumn.CID_TOTAL_NET_PRICE;
            	break;
            }
			case SingleGrossPrice: {
            	result = IBasketColumn.CID_SINGLE_GROSS_PRICE;
            	break;
            }
			case TotalGrossPrice: {
            	result = IBasketColumn.CID_TOTAL_GROSS_PRICE;
            	break;
            }
			case CatalogImage: {
            	result = IBasketColumn.CID_CAT_IMAGE;
            	break;
            }
			case GeneratedImage: {
            	result = IBasketColumn.CID_GEN_IMAGE;
            	break;
            }
			case ArticleImage: {
            	result = IBasketColumn.CID_ART_IMAGE;
            	break;
            }
			// Every entry of STANDARD_COLUMNS needs a case in this switch and in the name and
			// title switches, or construction fails here.
			default: {
            	throw new AssertionError();
            }
		}
		
		return result;
	}

	private String getStandardColumnName(BasketItemAttrId attrId)
	{
		String result = null;
		switch (attrId) {
    		case Position: {
            	// i18n_noop returns the literal unchanged; the translation happens once at the end
            	// of the method.
            	result = i18n_noop("Position");
            	break;
            }
    		case Manufacturer: {
            	result = i18n_noop("Manufacturer");
            	break;
            }
    		case Series: {
            	result = i18n_noop("Series");
            	break;
            }
    		case ArticleNumber: {
            	result = i18n_noop("Article number");
            	break;
            }
    		case Description: {
            	result = i18n_noop("Description");
            	break;
            }
    		case Quantity: {
            	result = i18n_noop("Quantity");
            	break;
            }
    		case SinglePurchasePrice: {
            	result = i18n_noop("Single purchase price");
            	break;
            }
    		case TotalPurchasePrice: {
            	result = i18n_noop("Total purchase price");
            	break;
            }
    		case SingleSalesPrice: {
            	result = i18n_noop("Single sales price");
            	break;
            }
    		case TotalSalesPrice: {
            	result = i18n_noop("Total sales price");
            	break;
            }
    		case SingleNetPrice: {
            	result = i18n_noop("Single net price");
            	break;
            }
    		case TotalNetPrice: {
            	result = i18n_noop("Total net price");
            	break;
            }
    		case SingleGrossPrice: {
            	result = i18n_noop("Single gross price");
            	break;
            }
    		case TotalGrossPrice: {
            	result = i18n_noop("Total gross price");
            	break;
            }
    		case CatalogImage: {
            	result = i18n_noop("Catalog Image");
            	break;
            }
    		case GeneratedImage: {
            	result = i18n_noop("Generated Image");
            	break;
            }
    		case ArticleImage: {
            	result = i18n_noop("Article Image");
            	break;
            }
    		default: {
            	throw new AssertionError();
            }
		}
		
		return i18n(result).toString();
	}

	private String getStandardColumnTitle(BasketItemAttrId attrId)
	{
		String result = null;
		switch (attrId) {
	    	case Position: {
	        	result = i18n_noop("Position");
	        	break;
	        }
	    	case Manufacturer: {
	        	result = i18n_noop("Manufacturer");
	        	break;
	        }
	    	case Series: {
	        	result = i18n_noop("Series");
	        	break;
	        }
	    	case ArticleNumber: {
	        	result = i18n_noop("Article number");
	        	break;
	        }
	    	case Description: {
	        	result = i18n_noop("Description");
	        	break;
	        }
	    	case Quantity: {
	        	result = i18n_noop("Quantity");
	        	break;
	        }
	    	case SinglePurchasePrice: {
	        	// Price columns get abbreviated titles, while their names stay spelled out.
	        	result = i18n_noop("SPP");
	        	break;
	        }
	    	case TotalPurchasePrice: {
	        	result = i18n_noop("TPP");
	        	break;
	        }
	    	case SingleSalesPrice: {
	        	result = i18n_noop("SSP");
	        	break;
	        }
	    	case TotalSalesPrice: {
	        	result = i18n_noop("TSP");
	        	break;
	        }
	    	case SingleNetPrice: {
	        	result = i18n_noop("SP");
	        	break;
	        }
	    	case TotalNetPrice: {
	        	result = i18n_noop("TP");
	        	break;
	        }
	    	case SingleGrossPrice: {
	        	result = i18n_noop("SGP");
	        	break;
	        }
	    	case TotalGrossPrice: {
	        	result = i18n_noop("TGP");
	        	break;
	        }
	    	case CatalogImage: {
	        	result = i18n_noop("Catalog Image");
	        	break;
	        }
	    	case GeneratedImage: {
	        	result = i18n_noop("Generated Image");
	        	break;
	        }
	    	case ArticleImage: {
	        	result = i18n_noop("Article Image");
	        	break;
	        }
	    	default: {
	        	throw new AssertionError();
	        }
		}
		
		return i18n(result).toString();
	}

	/**
	 * Returns true, if the column identified by {@code colId} is referenced by some other column or one of the basket views.
	 */
	private boolean isColumnReferenced(final ColumnId colId)
	{
		// A column that takes its default value from colId counts as a reference, so the source
		// column can't be removed while in use.
		for (Column e : m_columns.values()) {
			if (e.getDefaultValueColumnId().equals(colId)) {
				return true;
			}
		}

		for (BasketViewConfig v : m_viewConfigs) {
			if (v.isColumnReferenced(colId)) {
				return true;
			}
		}
		
		return false;
	}

	private void currentTaxSchemeChanged()
	{
		Currency currencyOfTaxscheme = getCurrentTaxScheme().getCurrency();
		// A scheme without its own currency leaves the current currency unchanged.
		if (currencyOfTaxscheme == null) {
			return;
		}
		doSetCurrency(currencyOfTaxscheme);
	}
	
	private static ColumnConfig getColumnConfig( final ISession session )
	{
		// Without a session there is no column configuration, and callers get null values.
		if( session == null ) {
			return null;
		}
		final IStartupConfig cfg = session.getSessionStartupConfig();
		// Passes a factory that loads the column file through the ColumnConfig constructor.
		return cfg.getConfigurationData(ColumnConfig.class,
				() -> new ColumnConfig(session.getApplication(), cfg));
	}


	////////////////////////////////////////////////////////////////////////
	// private helper classes
	////////////////////////////////////////////////////////////////////////

	private final class CallbackAdapter implements ITaxConfigChangeListener {

		///////////////////////////////////////////////////////////////////
		// impl. of ITaxConfigChangeListener
		///////////////////////////////////////////////////////////////////
		
		@Override public void currentTaxSchemeChanged(String taxSchemeName) {
			// After dispose, a notification from the tax configuration ends in an
			// ObjectDisposedException thrown back to the notifier.
			checkDisposed();
			BasketConfig.this.currentTaxSchemeChanged();
		}

		@Override public void taxRateChanged( String taxSchemeName, String taxRateName, String partKey, Decimal64 newrate ) {
			// Rate changes need no action here beyond the dispose check.
			checkDisposed();
		}
	}

	protected class Column extends BasketColumnBase {
		
		///////////////////////////////////////////////////////////////////
		// constructors
		///////////////////////////////////////////////////////////////////
		
		Column(ColumnId id, ColumnType colType, String name, String title) {
			this(id, colType, name, title, ColumnId.NULL, "", false);
		}

		Column(ColumnId id, ColumnType colType, String name, String title, ColumnId defValColId, String defValStr,
				boolean isReadOnly) {
			super(id, colType, name, title, defValColId, defValStr, isReadOnly);
		}
		
        Column(ColumnId id, IBasketColumn col) throws ArgumentException {
			super(id, col);
		}


		///////////////////////////////////////////////////////////////////
		// implementation of IBasketColumn
		///////////////////////////////////////////////////////////////////

		@Override public boolean isRemovable() {
			// Builtin columns and any column referenced elsewhere can't be removed.
			return isEditable() && !isColumnReferenced(m_id);
		}

		@Override public boolean isEditable() {
			checkDisposed();
			
			// Builtin columns are never editable, even when areColumnsEditable() is true.
			return areColumnsEditable() && m_colType != ColumnType.Builtin;
		}
		
		
		///////////////////////////////////////////////////////////////////
		// impl. of BasketColumnBase
		///////////////////////////////////////////////////////////////////
		
        @Override protected void checkDisposed()             { BasketConfig.this.checkDisposed(); }
        @Override protected ISession getSession() 			 { return BasketConfig.this.getSession(); }
		@Override protected IBasketColumn getColumn(ColumnId id) throws ArgumentException { return BasketConfig.this.getColumn( id ); }
		@Override protected void columnTypeChanged()    	throws ReadOnlyException { BasketConfig.this.columnTypeChanged(m_id); }
		@Override protected void columnNameChanged()    	throws ReadOnlyException { BasketConfig.this.columnNameChanged(m_id); }
		@Override protected void columnTitleChanged()   	throws ReadOnlyException { BasketConfig.this.columnTitleChanged(m_id); }
		@Override protected void columnDefaultChanged() 	throws ReadOnlyException { BasketConfig.this.columnDefaultChanged(m_id); }
		@Override protected void columnReadOnlyChanged() 	throws ReadOnlyException { BasketConfig.this.columnReadOnlyChanged(m_id); }
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// static helper classes
	////////////////////////////////////////////////////////////////////////
	
	private static final class ColumnConfig {
		
		///////////////////////////////////////////////////////////////////
		// member variables
		///////////////////////////////////////////////////////////////////
		
		private final ImmutableList<Column> m_columns;
		
		
		///////////////////////////////////////////////////////////////////
		// constructors
		///////////////////////////////////////////////////////////////////
		
		ColumnConfig( final IApplication app, final IStartupConfig cfg )
		{
			// The file is read once, when this object is built.
			m_columns = load(app, cfg);
		}
		
		
		///////////////////////////////////////////////////////////////////
		// getter methods
		///////////////////////////////////////////////////////////////////

		Integer getMinWidth( final ColumnId colId, final ColumnType colType )
		{
			Column col = lookupColumn(colId, colType);
			return col != null? col.minWidth: null;
		}
		
		Double getWeight( final ColumnId colId, final ColumnType colType )
		{
			Column col = lookupColumn(colId, colType);
			return col != null? col.weight: null;
		}
		
		private Column lookupColumn( final ColumnId colId, final ColumnType colType )
		{
			BasketItemAttrId colAttrId = BasketItemAttrId.ofColumnId(colId);
			for (Column e : m_columns) {
				if (e.attrId == colAttrId) {
					// Undefined on either side matches any type; otherwise the types must be
					// equal. The first matching entry in file order wins.
					if (colType == ColumnType.Undefined || e.colType == ColumnType.Undefined) {
						return e;
					}
					if (e.colType == colType) {
						return e;
					}
				}
			}
			
			return null;
		}
		
		
		///////////////////////////////////////////////////////////////////
		// loading the column configuraton
		///////////////////////////////////////////////////////////////////
		
		private static ImmutableList<Column> load(IApplication app, IStartupConfig cfg) {
			// Use filename of startup configuration as base name of the file that defines the
			// column configuration and try to get the path of the config file:
			Path etcDir = app.getEtcDir();
			// Without an etc directory there is no column configuration, and all lookups return
			// null.
			if (etcDir == null) {
				return Immutable.emptyList();
			}
			// The first existing file wins, looked up in the etc directory in this order:
			// "<startup config name>_bskcols.xml", then "<lowercased application
			// key>_bskcols.xml", then "bskcols.xml". For a startup config named "shop" the first
			// candidate is "shop_bskcols.xml".
			Path config = etcDir.resolve(cfg.getName() + "_bskcols.xml");
			if (!Files.isRegularFile(config)) {
				config = etcDir.resolve(Strings.gToLower(app.getApplicationKey()) + "_bskcols.xml");
				if (!Files.isRegularFile(config)) {
					config = etcDir.resolve("bskcols.xml");
					if (!Files.isRegularFile(config)) {
						// No config file found :-(
						return Immutable.emptyList();
					}
				}
			}

			// try-with-resources closes the stream even when parsing fails.
			try (InputStream stream = Files.newInputStream(config)) {
				XMLStreamReader reader = XML.newXMLStreamReader(config.toString(), stream);
				return loadConfig(reader);
			} catch (IOException | XMLStreamException | XMLSchemaException e) {
				ILogger log = Logger.get(app, LOG_FACILITY.get());
				log.err(e, "loading of %s failed, column configuration ignored", config);
				return Immutable.emptyList();
			}
		}

		private static ImmutableList<Column> loadConfig(XMLStreamReader reader)
				throws XMLStreamException, XMLSchemaException {
			ImmutableList<Column> columns = null;
			
			while (reader.hasNext()) {
				int ev = reader.next();
				
				switch (ev) {
					case XMLStreamConstants.START_ELEMENT: {
						String tag = reader.getLocalName();
						
						// The document element must be bskColCfg; anything else rejects the file.
						if (!tag.equals("bskColCfg")) {
							throw XML.newSchemaException(reader, "invalid document element tag: %s", tag);
						}
						if (columns != null) {
							throw new XMLStreamException("only one document element allowed", reader.getLocation());
						}
						
						columns = loadColumns(reader);
						break;
					}
					
					case XMLStreamConstants.END_DOCUMENT: {
						// A document without a document element yields an empty configuration
						// rather than an error.
						if (columns == null) {
							columns = Immutable.emptyList();
						}
						return columns;
					}
				}
			}
			
			// Reached only if the reader runs out of events without reporting END_DOCUMENT.
			throw new XMLStreamException("unexpected end of document", reader.getLocation());
		}

		private static ImmutableList<Column> loadColumns(XMLStreamReader reader)
				throws XMLStreamException, XMLSchemaException {
			ArrayList<Column> columns = new ArrayList<Column>();
			String tag;
			while ((tag = XML.readNextStartElementTag(reader)) != null) {
				switch (tag) {
					case "column": {
						Column column = loadColumn(reader);
						columns.add(column);
						break;
					}
					// Unknown child elements are skipped rather than rejected.
					default:
						XML.skipElement(reader);
				}
			}
			
			return Immutable.wrap(columns);
		}

		private static Column loadColumn(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException {
			BasketItemAttrId attrId = XML.getAttribute(reader, "attrId", BasketItemAttrId.parser());
			ColumnType colType = XML.getAttribute(reader, "type", ColumnType.parser());
			// Undefined acts as a wildcard in lookups, so the file must name a concrete type.
			if (colType == ColumnType.Undefined) {
				throw XML.newSchemaException(reader, "column type '%s' not allowed here", colType);
			}
			
			Integer minWidth = XML.getIntegerAttribute(reader, "minWidth", null);
			// Both attributes are optional; when present they must be positive. For example,
			// minWidth="0" or weight="-1" rejects the whole file.
			if (minWidth != null && minWidth <= 0) {
				throw XML.newSchemaException(reader, "value of attribute 'minWidth' must be positive");
			}
			
			Double weight = XML.getDoubleAttribute(reader, "weight", null);
			if (weight != null && weight <= 0.0d) {
				throw XML.newSchemaException(reader, "value of attribute 'weight' must be postive");
			}
			
			// Attributes are read first because skipping moves the reader past the column element
			// and any children.
			XML.skipElement(reader);
			return new Column(attrId, colType, minWidth, weight);
		}
		
		private static final class Column {
			
			final BasketItemAttrId attrId;
			final ColumnType colType;
			final Integer minWidth;
			final Double weight;
			
			Column( final BasketItemAttrId attrId, final ColumnType colType, final Integer minWidth, final Double weight )
			{
				this.attrId = attrId;
				this.colType = colType;
				this.minWidth = minWidth;
				this.weight = weight;
			}
		} 
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// static data
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Contains the basket item attribute IDs associated with the standard columns that must always be present. For this
	 * reason the attribute IDs of the standard columns must be unique.
	 */
	private static final List<BasketItemAttrId> STANDARD_COLUMNS = 
		Immutable.asList( BasketItemAttrId.Position, 
						  BasketItemAttrId.Manufacturer,
						  BasketItemAttrId.Series,
						  BasketItemAttrId.ArticleNumber,
						  BasketItemAttrId.Description,
						  BasketItemAttrId.Quantity,
						  BasketItemAttrId.SinglePurchasePrice,
						  BasketItemAttrId.TotalPurchasePrice,
						  BasketItemAttrId.SingleSalesPrice,
						  BasketItemAttrId.TotalSalesPrice,
						  BasketItemAttrId.SingleNetPrice,
						  BasketItemAttrId.TotalNetPrice,
						  BasketItemAttrId.SingleGrossPrice,
						  BasketItemAttrId.TotalGrossPrice,
						  BasketItemAttrId.CatalogImage,
						  BasketItemAttrId.GeneratedImage,
						  BasketItemAttrId.ArticleImage );


	////////////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////////////

	private boolean m_disposed;
	private final CallbackAdapter m_callbacks = new CallbackAdapter();
	private final ISession m_session;
	
	// view configuration
	private final ArrayList<BasketViewConfig> m_viewConfigs = new ArrayList<BasketViewConfig>();
	/**
	 * ViewId.NULL means no default view has been chosen yet.
	 */
	private ViewId m_defaultViewId = ViewId.NULL;
	
	// column configuration
	private final HashMap<ColumnId, Column> m_columns = new HashMap<ColumnId, Column>();

	// basket configuration
	private Currency m_currency = Currency.getInstance(Locale.getDefault());
	/**
	 * null until a default price date is set.
	 */
	private LocalDate m_defaultPriceDate;
	private ITaxConfiguration m_taxConfig;
	private boolean m_primLangOnly;
	private RoundingMode m_defRndMode = Money.getDefaultRoundingMode();
	private RoundingInterval m_defRndInterval = RoundingInterval.RI_0_01;
	/**
	 * false until initialize() finds the session property set.
	 */
	private boolean m_swedRndBeginFixed;
	private SwedishRoundingBegin m_swedRndBegin = SwedishRoundingBegin.None;
	private RoundingMode m_swedRndMode = RoundingMode.UNNECESSARY;
	private RoundingInterval m_swedRndInterval = RoundingInterval.Undefined;
	private boolean m_applyRndToExProj;
	
	
	////////////////////////////////////////////////////////////////////////
	// i18n
	////////////////////////////////////////////////////////////////////////
	
	private static String /*SStr*/ i18n_noop( String /*SLit*/ s )
	{
		// Returns the literal unchanged; it only marks strings that are passed to i18n() later.
		return s;
	}
	
	private static MsgStr i18n( String /*SStr*/ key )
	{
		// Translates key using the translations registered for BasketConfig.
		return Translator.i18n(BasketConfig.class, key);
	}
}
