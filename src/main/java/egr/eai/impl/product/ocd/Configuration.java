/*
 * Holds the configurable state of one article: a map of cloned Property objects whose values are
 * evaluated against the product database's relation knowledge (constraints, actions, procedures
 * and preconditions) through an EvalContext that lives in m_evalContext only while an evaluation,
 * price lookup or parse runs. Public getters first call ensureEvaluationState, which initializes
 * and evaluates relations on demand. setPropertyValue and evalVariantCode change values inside a
 * saveValues/restoreValues bracket, so a failing evaluation rolls values and state back. Variant
 * codes and final article specs are both built and parsed according to the article's code scheme
 * type. Article prices are collected per price level from lookups keyed by variant conditions and
 * cached per currency until relations are next evaluated.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.ofml.oi.PropState;
import egr.eai.product.IPriceItem;
import egr.eai.product.InvalidFinalArticleSpecException;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ReadOnlyPropertyException;
import egr.eai.product.SetPropValueFlag;
import egr.eai.product.UnknownPropertyException;
import egr.eai.product.ocd.CodeSchemeException;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.EvalException;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.ofml.IPropDef;
import egr.eai.project.IProject;
import egr.eai.types.Money;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.Flags;
import egr.generic.IntHolder;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Tuple;
import egr.generic.gdr.GDRValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Configuration implements IOCDConfiguration
{
	public
	IOCDProductDb getProductDatabase()
	{
		return m_prodDb;
	}
	
	public
	String getManufacturerId()
	{
		return m_article.getManufacturerId();
	}

	public
	String getSeriesId()
	{
		return m_article.getSeriesId();
	}

	public
	String getArticleId()
	{
		return m_article.getArticleId();
	}
	
	/**
	 * Plain articles return the bare article ID without any evaluation. Otherwise relations are
	 * evaluated first so the formatted values are current. Without a scheme ID the article ID is
	 * returned. A user-defined scheme builds the whole spec from its fields. Any other scheme
	 * appends the separator and the variant code and right-trims the result, e.g. article "A1",
	 * separator "-" and code "RED" give "A1-RED".
	 */
	public
	String getFinalArticleSpec()
		throws DataAccessException,
		       DataNotFoundException,
		       CodeSchemeException,
		       EvalException
	{
		if (m_article.getArticleType() == ArticleType.Plain) {
			return getArticleId();
		}
		
		ensureEvaluationState(EvalState.Evaluated);
		
		final CodeScheme codeScheme = m_article.getCodeScheme();
		
		if (codeScheme.getSchemeId().isEmpty()) {
			return getArticleId();
		}
		
		if (codeScheme.getType() == CodeSchemeType.UserDefined) {
			return userDefinedFinalArticleSpec(codeScheme);
		}
		else {
			return Strings.gTrimRight(getArticleId() + codeScheme.getVarCodeSep() + getVariantCode());
		}
	}
	
	/**
	 * Standard schemes format the configurable properties with buildStandardVarCode. For a
	 * user-defined scheme the result is the user-defined spec; when the product database says
	 * final article numbers are not complete, '@' and a values-only code are appended, e.g. "X10"
	 * and "RED,2" give "X10@RED,2", which is the form parseUserDefinedVariantCode splits at '@'.
	 */
	public
	String getVariantCode()
		throws DataAccessException,
		       DataNotFoundException,
		       CodeSchemeException,
		       EvalException
	{
		ensureEvaluationState(EvalState.Evaluated);
		
		String varCode;
		final CodeScheme codeScheme = m_article.getCodeScheme();
		if (codeScheme.getType() != CodeSchemeType.UserDefined) {
			varCode = buildStandardVarCode(prepareValues4VarCode(codeScheme), codeScheme);
		}
		else {
			varCode = userDefinedFinalArticleSpec(codeScheme);
			
			if (!varCode.isEmpty() && !m_prodDb.getFinalArtNrIsComplete()) {
				// A clone is switched to values-only, so the article's shared code scheme keeps
				// its user-defined type.
				final CodeScheme schemeClone = codeScheme.clone();
				schemeClone._setValuesOnly();
				
				varCode += '@' + buildStandardVarCode(prepareValues4VarCode(schemeClone), schemeClone);
			}
		}
		
		return varCode;
	}
	
	/**
	 * Uses the product database's default code scheme instead of the article's own one, so the
	 * result does not depend on the article's scheme type.
	 */
	public
	String getOFMLVariantCode()
		throws DataAccessException,
		       EvalException
	{
		ensureEvaluationState(EvalState.Evaluated);
		
		final CodeScheme codeScheme = m_prodDb.getDefaultCodeScheme();
		
		return buildStandardVarCode(prepareValues4VarCode(codeScheme), codeScheme);
	}
	
	/**
	 * The article's short text lines are joined with single spaces; an article without short text
	 * yields "".
	 */
	public
	String getShortText(final String lang)
	{
		return concat(m_article.getArticleText(lang, ArticleTextType.Short), ' ');
	}
	
	/**
	 * Long text lines are joined with newlines, keeping one output line per text line.
	 */
	public
	String getLongText(final String lang)
	{
		return concat(m_article.getArticleText(lang, ArticleTextType.Long), '\n');
	}
	
	/**
	 * Emits one line per PropDescr from getPropDescription in Description mode, in property
	 * position order.
	 */
	public
	String getFeatureDescription(final String lang)
	{
		try {
			List<PropDescr> descr = getPropDescription(PropDescrMode.Description, lang);
			
			final StringBuilder sb = new StringBuilder();
			for (PropDescr pd : descr) {
				if (sb.length() != 0) {
					sb.append('\n');
				}
				pd.appendTo(sb);
			}
			
			return sb.toString();
		}
		catch (DataAccessException|EvalException e) {
			log().warnp(e, "failed to get feature description");
			return "";
		}
	}
	
	/**
	 * Returns the total price item paired with the individual items, or null when no price can be
	 * given. Results, null included, are cached per currency until evaluateRelations clears the
	 * cache.
	 */
	public
	Pair<IPriceItem,List<? extends IPriceItem>>
		getArticlePrice(final Currency cy)
		throws DataAccessException, EvalException
	{
		if (cy == null) {
			throw new NullArgumentException("cy");
		}
		
		ensureEvaluationState(EvalState.Evaluated);
		// A cached entry only counts when the currency it was stored under equals the requested
		// one.
		if (m_articlePriceValid && Objects.equals(m_articlePriceCurrency, cy)) {
			return m_articlePrice;
		}
		
		final List<VarCond> priceVarConds;
		
		try {
			// The External read-only context lets price relations run without writing back into
			// the configuration; the helpers called below read m_evalContext, so it is set here
			// and cleared in the finally block.
			m_evalContext = getMultiLevelContext(ReadOnlyMode.External);
			
			m_evalContext.reset(true);
			// If any configurable restrictable property that is not optional still has no value,
			// the configuration is incomplete and a null price is cached for this currency.
			if (!checkRestrictableProps().isEmpty()) {
				m_articlePriceValid = true;
				m_articlePriceCurrency = cy;
				m_articlePrice = null;
				return null;
			}
			
			// Variant condition collection is enabled only now, so the conditions recorded by
			// price relations in getVarConds are the ones passed on to PriceData.
			m_evalContext.enableVariantConditions();
			priceVarConds = getVarConds();
			
			if (Constants.OCD_REL_DEBUG >= 2) {
				final StringBuilder msg = new StringBuilder(64);
				msg.append("variant conditions: ");
				
				boolean first = true;
				for (final VarCond varCond : priceVarConds) {
					if (!first) {
						msg.append(", ");
					}
					else {
						first = false;
					}
					msg.append(varCond.toString());
				}
				log().info(msg.toString());
			}
		}
		finally {
			m_evalContext = null;
		}

		Currency curCy = cy;
		
		// Runs at most twice: first with the requested currency, then with null, which lets
		// addPriceItem take the currency from the first absolute price it finds. A result found on
		// the second pass is cached under the null currency.
		do {
			final PriceData prices = new PriceData(this, curCy, priceVarConds);
			// The base level is collected and setupBasePrice is called before the extra-charge and
			// discount levels are added.
			getPricesForLevel(prices, PriceLevel.Base);
			prices.setupBasePrice();
			getPricesForLevel(prices, PriceLevel.ExtraCharge);
			getPricesForLevel(prices, PriceLevel.Discount);
			
			if (prices.hasPriceItems()) {
				final PriceItem totalPrice = prices.getTotalPrice();
				
				final List<PriceItem> priceItems = prices.getPriceItems();
				
				final Pair<IPriceItem, List<? extends IPriceItem>> price = new Pair<>(totalPrice, priceItems);
				m_articlePriceValid = true;
				m_articlePriceCurrency = curCy;
				m_articlePrice = price;
				
				return price;
			}
			
			if (curCy == null) {
				break;
			}
			
			// retry without a currency restriction
			curCy = null;
		}
		while (true);
		
		// Neither pass found any price item; the null result is cached with a null currency.
		m_articlePriceValid = true;
		m_articlePriceCurrency = null;
		m_articlePrice = null;
		
		return null;
	}
	
	/**
	 * Returns one (class ID, description in lang) pair per property class, in the article's class
	 * order.
	 */
	public
	List<Pair<String,String>> getPropertyClasses(final String lang)
		throws DataAccessException
	{
		final List<String> propClasses = m_article.getPropertyClasses();
		
		List<Pair<String,String>> pclist = new ArrayList<>(propClasses.size());
		for (String classId : propClasses) {
			String description = m_article.getPropClassDescription(classId, lang);
			
			pclist.add(new Pair<>(classId, description));
		}
		
		return pclist;
	}
	
	/**
	 * Looks the property up by ID and delegates; the result is null for properties that are
	 * neither visible nor graphical.
	 */
	public
	IPropDef getPropertyDefinition(
		final PropId propId, final String lang, final Currency cy, final int order
	) throws UnknownPropertyException, DataAccessException, EvalException {
		if (propId == null) {
			throw new NullArgumentException("propId");
		}
		
		final Property prop = m_props.get(propId);
		if (prop == null) {
			throw new UnknownPropertyException(propId);
		}
		
		return getPropertyDefinition(prop, lang, cy, order);
	}
	
	/**
	 * Walks properties in position order; null definitions are left out, so the list can be
	 * shorter than the property count.
	 */
	public
	List<? extends IPropDef> getPropertyDefinitions(final String lang, final Currency cy, final int order)
		throws DataAccessException, EvalException
	{
		final List<Property> props = getSortedProperties();
		
		List<OFMLPropDef> pdefs = new ArrayList<>(props.size());
		
		for (final Property prop : props) {
			final OFMLPropDef pdef = getPropertyDefinition(prop, lang, cy, order);
			if (pdef != null)
				pdefs.add(pdef);
		}
		
		return pdefs;
	}
	
	/**
	 * Only configurable, non-hidden properties can be set. The value is converted from its GDR
	 * form, validated, stored, and relations are evaluated again; change flags are then computed
	 * against the values saved before the change.
	 */
	public
	Flags<PropChangeFlag> setPropertyValue(
		final PropId propId, final GDRValue val, Flags<SetPropValueFlag> flags
	)
		throws UnknownPropertyException,
		       ReadOnlyPropertyException,
		       PropertyValueException,
		       DataAccessException,
		       EvalException
	{
		if (propId == null) {
			throw new NullArgumentException("propId");
		}
		
		ensureEvaluationState(EvalState.Evaluated);
		
		final Property prop = m_props.get(propId);
		if (prop == null) {
			throw new UnknownPropertyException(propId);
		}
		if (prop.getScope() != PropScope.Config) {
			throw new ReadOnlyPropertyException(propId, "not configurable");
		}
		if (prop.hasBeenHidden()) {
			throw new ReadOnlyPropertyException(propId, "hidden");
		}
		
		// The raw GDR value is converted using the property's OCD definition before validation.
		final PropValue pval = PropValue.fromOFMLValue(prop.getOCDProperty(), val);
		
		// A null result from validateValue means the value is not acceptable for this property;
		// nothing has been changed yet at this point.
		final PropValue validVal = prop.validateValue(pval, true);
		if (validVal == null) {
			throw new PropertyValueException(propId, "can't set value to %s", pval);
		}
		
		// Snapshot of all values and the evaluation state; if anything below throws, the finally
		// block restores them, so a rejected value leaves the configuration as before.
		boolean restore = saveValues();
		try {
			prop.setCurrentValue(validVal);
			// Changed makes ensureEvaluationState evaluate relations without calling initialize,
			// which would reset values and discard the value just set.
			m_evalState = EvalState.Changed;
			ensureEvaluationState(EvalState.Evaluated);
			
			// From here on the new values are kept; restoreValues(false) only closes the save.
			restore = false;
			
			// Runs while the save is still open, because computeChangeFlags throws when no saved
			// base values exist.
			return computeChangeFlags(propId, flags, pval);
		}
		finally {
			restoreValues(restore);
		}
	}
	
	/**
	 * Writes each property's current string or numeric value into the caller's odbValues map under
	 * its property key and returns (property name, value) pairs. It does not evaluate relations
	 * first, so it reports the values as stored.
	 */
	public
	List<Pair<String,?>> updateODBParameters(final Map<String,GDRValue> odbValues)
		throws DataAccessException
	{
		final List<Pair<String,?>> odbFeatures = new ArrayList<>();
		
		for (final Property prop : getSortedProperties()) {
			if (prop.getScope() == PropScope.RelKnowl) {
				continue;
			}
			
			final PropValue pval = prop.getCurrentValue();
			
			// Properties that are undefined or neither strings nor numbers are left out of both
			// the map and the returned list.
			final boolean isChar = pval.isString();
			if (!isChar && !pval.isNumber()) {
				continue;
			}
			
			// RelKnowl properties were skipped above, and initialize gives that scope to
			// configurable properties without a key, so no Config property is written here with an
			// empty key.
			odbValues.put(prop.getPropKey(), pval.toODBValue(prop.getOCDProperty()));
			
			final String propName = prop.getPropId().propName();
			if (isChar) {
				odbFeatures.add(Tuple.create(propName, pval.getString()));
			}
			else {
				odbFeatures.add(Tuple.create(propName, pval.getNumber()));
			}
		}
		
		return odbFeatures;
	}
	
	/**
	 * The session, product database and article must be non-null; the project may be null and
	 * getProject then falls back to the session. Construction ends in the Initialized state, and
	 * relations are first evaluated by a later getter.
	 */
	Configuration(
		final ISession session,
		final IProject project,
		final OCDProductDb prodDb,
		final OCDArticle article
	) throws DataAccessException {
		assert session != null;
		assert  prodDb != null;
		assert  article != null;
		
		m_session = session;
		m_project = project;
		m_prodDb  = prodDb;
		m_article = article;
		
		// Capacity is twice the article's property count with load factor 0.5, e.g. 20 properties
		// give capacity 40 and a resize threshold of 20.
		m_props = new HashMap<>(m_article.getAllProperties().size() * 2, 0.5f);
		
		m_evalState = EvalState.Undefined;
		m_savedEvalState = EvalState.Undefined;
		m_articlePriceCurrency = null;
		
		initialize();
	}
	
	ISession getSession()
	{
		return m_session;
	}
	
	/**
	 * Returns the project given at construction or else the session's current project, which may
	 * be null.
	 */
	IProject getProject()
	{
		return m_project != null ? m_project : m_session.getProjectManager().tryGetCurrentProject();
	}
	
	OCDProductDb getProductDb()
	{
		return m_prodDb;
	}
	
	OCDArticle getArticle()
	{
		return m_article;
	}
	
	/**
	 * The unmodifiable view is live: it reflects later value and property changes.
	 */
	Map<PropId, Property> getProperties()
	{
		return Collections.unmodifiableMap(m_props);
	}
	
	/**
	 * Parses the variant code according to the article's scheme type, applies the parsed values
	 * strictly through updatePropDefHash, then evaluates relations. All of this runs inside one
	 * save, so any exception restores values and state.
	 */
	void evalVariantCode(final String varCode)
		throws DataAccessException,
		       DataNotFoundException,
		       InvalidVariantCodeException,
		       CodeSchemeException,
		       EvalException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("*** evaluate variant code ***");
		}
		
		final CodeScheme codeScheme = m_article.getCodeScheme();
		final CodeSchemeType codeSchemeType = codeScheme.getType();

		List<ObjectProp> props;
		
		boolean restore = saveValues();
		try {
			// Each parser returns ObjectProp entries; parse errors arrive as
			// InvalidVariantCodeException or CodeSchemeException and trigger the restore in the
			// finally block.
			switch (codeSchemeType) {
			case Complete:
				props = parseCompleteVariantCode(varCode);
				break;
				
			case ValuesOnly:
				props = parseValuesOnlyVariantCode(varCode, codeScheme);
				break;
				
			case UserDefined:
				props = parseUserDefinedVariantCode(varCode, codeScheme);
				break;
				
			// An unsupported scheme type only logs; returning here with restore still true makes
			// the finally block put back the saved values and state.
			default:
				log().warn("article '%s' of '%s' has undefined or unsupported code scheme type", getArticleId(), m_prodDb.getPackageId());
				return;
			}

			// strict is true, so a non-configurable property missing from the parsed list keeps
			// its current hidden state.
			updatePropDefHash(props, null, true);
			
			ensureEvaluationState(EvalState.Evaluated);
			restore = false;
		}
		finally {
			restoreValues(restore);
		}
	}
	
	// implementation
	private ILogger log() { return Logger.get(m_session, LOG_FACILITY.get()); }
	
	/**
	 * Rebuilds m_props from the article's properties, class by class, as clones, so edit spec,
	 * scope and key changes stay local to this configuration. Values are then reset to defaults
	 * and the state becomes Initialized.
	 */
	private
	void initialize()
		throws DataAccessException
	{
		m_props.clear();
		
		final List<String> propClasses = m_article.getPropertyClasses();
		
		final ArrayList<Property> allProps = new ArrayList<>();
		// Properties from all classes are gathered first, so every class is read before m_props is
		// filled.
		for (final String propClass : propClasses) {
			final List<Property> props = m_article.getAllProperties(this, propClass);
			allProps.ensureCapacity(allProps.size() + props.size());
			
			for (final Property prop : props) {
				allProps.add(prop);
			}
		}
		
		for (final Property prop : allProps) {
			final PropId propId = prop.getPropId();
			
			PropEditSpec pes = prop.getPropEditSpec();
			
			PropScope scope = prop.getScope();
			
			final String propKey = m_prodDb.getPropKey(propId, m_article);
			
			// configurable properties without a property key become relation knowledge only
			if (scope == PropScope.Config && propKey.isEmpty()) {
				pes = null;
				scope = PropScope.RelKnowl;
			}

			// The clone gets the possibly adjusted edit spec and scope plus the key, leaving the
			// article's property untouched.
			final Property p = prop.clone();
			p.setPropEditSpec(pes);
			p.setScope(scope);
			p.setPropKey(propKey);
			m_props.put(prop.getPropId(), p);
		}
		
		sortByGUIDesign();
		
		// Values start from their defaults; relations are not evaluated yet.
		resetValues();
		
		m_evalState = EvalState.Initialized;
	}
	
	/**
	 * Brings the configuration to the requested state; only Initialized and Evaluated are valid
	 * targets. The work runs inside a save, so on failure the finally block restores the values
	 * and state from before the call; when called inside another save, restoration is left to that
	 * outer save.
	 */
	private
	void ensureEvaluationState(final EvalState reqState)
		throws DataAccessException, EvalException
	{
		boolean restore = saveValues();
		
		try {
			switch (reqState) {
				case Undefined:
				case Changed:
					throw new IllegalArgumentException("reqState");
					
				case Initialized:
					if (m_evalState != EvalState.Initialized)
						initialize();
					// the values saved above are restored by the finally block
					return;
					
				// Changed and Initialized states still hold usable values, so only relations are
				// evaluated; from Undefined the properties are built first.
				case Evaluated:
					if (m_evalState != EvalState.Evaluated) {
						if (m_evalState != EvalState.Changed && m_evalState != EvalState.Initialized)
							initialize();
						
						evaluateRelations(true);
					}
					break;
			}
			
			restore = false;
		}
		finally {
			restoreValues(restore);
		}
	}

	/**
	 * Resets every property's values to their defaults and marks the configuration Initialized.
	 */
	private
	void resetValues()
		throws DataAccessException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("*** reset values ***");
		}
		
		for (final Property prop : m_props.values()) {
			prop.resetValues();
		}
		
		m_evalState = EvalState.Initialized;
	}
	
	/**
	 * Only the outermost call snapshots property values and the state, and returns true; nested
	 * calls only count and return false. Example: setPropertyValue saves (0 to 1, true), the
	 * nested ensureEvaluationState saves (1 to 2, false), its restoreValues(false) goes back to 1,
	 * and the outer restoreValues ends at 0.
	 */
	private 
	boolean saveValues()
	{
		if (m_nestedSaves != 0) {
			++m_nestedSaves;
			return false;
		}
		
		for (final Property prop : m_props.values()) {
			prop.saveValues();
		}
		
		m_savedEvalState = m_evalState;
		
		++m_nestedSaves;
		return true;
	}
	
	/**
	 * Each saveValues call must be paired with exactly one restoreValues call, which the finally
	 * blocks guarantee; a mismatch would leave the counter wrong for every later save.
	 */
	private
	void restoreValues(final boolean restore)
	{
		// only the outermost save (which returned true) restores the values
		--m_nestedSaves;
		
		if (restore) {
	        for (final Property prop : m_props.values()) {
				prop.restoreValues();
			}
			
			// The saved state is consumed here; it is only meaningful while an outermost save is
			// open.
			m_evalState = m_savedEvalState;
			m_savedEvalState = EvalState.Undefined;
		}
	}
	
	/**
	 * Returns the OR of every property's change flags when COMPUTE_ALL_CHANGE_FLAGS is set and
	 * empty flags otherwise. It requires an open save, because the properties compare against
	 * their saved values.
	 */
	private
	Flags<PropChangeFlag> computeChangeFlags(
		final PropId setFlagsForProp,
		final Flags<SetPropValueFlag> flags,
		final PropValue  pval
	) {
		if (m_nestedSaves == 0) {
			throw new IllegalStateException("no base values available");
		}
		
		Flags<PropChangeFlag> changeFlags;
		changeFlags = Flags.empty();
		
		if (flags.test(SetPropValueFlag.COMPUTE_ALL_CHANGE_FLAGS)) {
			for (final Property prop : m_props.values()) {
				final Flags<PropChangeFlag> cflags = prop.computeChangeFlags(setFlagsForProp, flags, pval);
				changeFlags = changeFlags.or(cflags);
			}
		}
	
		return changeFlags;
	}
	
	/**
	 * Keeps the entries that resolve to a property of this configuration; an empty class is looked
	 * up by name in the article, and entries that still do not resolve are dropped.
	 */
	private
	List<ObjectProp> checkObjProps(final List<ObjectProp> props)
		throws DataAccessException
	{
		final List<ObjectProp> vprops = new ArrayList<>(props.size());
		
		for (final ObjectProp prop : props) {
			String propClass = prop.getPropClass();
			String propName  = prop.getPropName();
			
			PropId propId;
			
			if (propClass.isEmpty()) {
				propClass = m_article.lookupPropClass(propName);
			}
			
			if (!propClass.isEmpty()) {
				propId = new PropId(propClass, propName);
				if (m_props.containsKey(propId)) {
					vprops.add(prop);
				}
			}
		}
		
		return vprops;
	}
	
	/**
	 * Applies parsed entries to the properties: hidden state for properties that preconditions can
	 * hide, then values for editable ones; any change marks the state Changed. An empty list
	 * returns at once, before the defaults step.
	 */
	private
	void updatePropDefHash(
		final List<ObjectProp> props,
		final ChangedProp cprop,
		final boolean strict
	) throws DataAccessException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("*** update values from object properties ***");
		}
		
		if (props.isEmpty()) {
			return;
		}
		
		for (final Property prop : m_props.values()) {
			final PropId propId = prop.getPropId();
			final PropScope scope = prop.getScope();
			
			final ObjectProp objProp = getDataFromPropValues(props, propId);
			
			// In strict mode only configurable properties, or ones present in the list, get their
			// hidden state from the list; otherwise every hideable property does.
			if (prop.mayBeHiddenByPreCond()) {
				if (objProp != null || !strict || scope == PropScope.Config) {
					// Prop state -1 is the hidden marker written by prepareValues4VarCode and by
					// the parsers for invisible-character fields.
					final boolean hide = objProp == null || objProp.getPropState() == -1;
					if (prop.hasBeenHidden() != hide) {
						prop.setHidden(hide);
						m_evalState = EvalState.Changed;
					}
				}
			}
			
			// Values are applied only to properties with an edit spec that appear in the list.
			if (objProp == null || prop.getPropEditSpec() == null)
				continue;
			
			// Undefined values are applied without validation; defined values that fail validation
			// are skipped.
			PropValue pval = objProp.getValue(prop);
			if (!pval.isUndefined()) {
				pval = prop.validateValue(pval);
				if (pval == null)
					continue;
			}
			
			if (pval.equals(prop._getCurrentValue())) {
				continue;
			}
			
			prop.setCurrentValue(pval);
			m_evalState = EvalState.Changed;
		}
		
		// An Evaluated state means nothing above changed and the relation results are still valid,
		// so defaults are not reapplied.
		if (m_evalState == EvalState.Evaluated) {
			return;
		}
		
		// Non-configurable properties are set back to their defaults over all values and
		// intervals, so relation knowledge starts from defaults in the next evaluation.
		for (final Property prop : m_props.values()) {
			if (prop.getScope() == PropScope.Config) {
				continue;
			}
			
			final PropValue pval = prop
				.getDefaultValue(prop.getAllValues(), prop.getAllIntervals())
			;
			
			// set default value
			prop.setCurrentValue(pval);
		}
	}
	
	/**
	 * Read-only counterpart of updatePropDefHash: true only if each property's hidden state and
	 * value already match the list. Here the hidden check applies to every hideable property,
	 * regardless of scope.
	 */
	private
	boolean checkPropDefHash(final List<ObjectProp> props)
		throws DataAccessException
	{
		for (final Property prop : m_props.values()) {
			final ObjectProp objProp = getDataFromPropValues(props, prop.getPropId());
			
			if (prop.mayBeHiddenByPreCond()) {
				final boolean hidden = objProp == null || objProp.getPropState() == -1;
				
				if (prop.hasBeenHidden() != hidden) {
					return false;
				}
			}
			
			if (objProp == null || prop.getPropEditSpec() == null) {
				continue;
			}
			
			final PropValue pval1 = objProp.getValue(prop);
			if (!pval1.equals(prop._getCurrentValue()))
				return false;
		}
		
		return true;
	}
	
	/**
	 * User-defined schemes parse the whole spec and apply it. For other schemes the spec must
	 * start with the article ID and then the separator; the rest is the variant code. Example: ID
	 * "A1", separator "-", spec "A1-RED" give code "RED", starting at index 2 + 1 = 3.
	 */
	private
	void evalFinalArticleSpec(final String spec)
		throws DataAccessException,
		       DataNotFoundException,
		       InvalidFinalArticleSpecException,
		       CodeSchemeException,
		       EvalException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("*** evaluate final article spec ***");
		}
		
		final CodeScheme codeScheme = m_article.getCodeScheme();
		
		if (codeScheme.getType() == CodeSchemeType.UserDefined) {
			final List<ObjectProp> props = 
				parseUserDefinedFinalArticleSpec(spec, codeScheme);
			updatePropDefHash(props, null, true);
			return;
		}
		
		final String articleId = getArticleId();
		final int    articleIdLen = articleId.length();
		
		if (!spec.startsWith(articleId)) {
			throw new InvalidFinalArticleSpecException(
				"final article spec '%s' doesn't start with article ID '%s'", spec, articleId
			);
		}
		
		// With no scheme ID, or a spec equal to the bare article ID, no values are applied.
		if (codeScheme.getSchemeId().isEmpty() || spec.equals(articleId)) {
			// plain article or no variant code given
			return;
		}
		
		final String varCodeSep = codeScheme.getVarCodeSep();
		final int    varCodeSepLen = varCodeSep.length();
		
		// An empty separator means the variant code follows the article ID directly.
		if (varCodeSepLen != 0) {
			if (!spec.regionMatches(articleIdLen, varCodeSep, 0, varCodeSepLen)) {
				throw new InvalidFinalArticleSpecException(
					"VarCodeSep '%s' not found after article ID in final article spec '%s'",
					varCodeSep, spec
				);
			}
		}
		
		// A variant code error is rethrown as an article spec error that keeps the cause.
		final String varCode = spec.substring(articleIdLen + varCodeSepLen);
		try {
			evalVariantCode(varCode);
		}
		catch (InvalidVariantCodeException e) {
			throw new InvalidFinalArticleSpecException(e,
				"invalid variant code part '%s' of final article spec", spec
			);
		}
	}
	
	/**
	 * Runs the full relation evaluation with a writable context, copies the results into the
	 * properties and marks the state Evaluated. The price cache is cleared first, because values
	 * may change. Invalid constraints are only logged; they do not fail the evaluation.
	 */
	private
	void evaluateRelations(final boolean silent)
		throws DataAccessException, EvalException
	{
		m_articlePriceValid = false;
		m_articlePriceCurrency = null;
		m_articlePrice = null;
		
		try {
			// create evaluation context
			m_evalContext = getMultiLevelContext(ReadOnlyMode.None);
	
			// ERF_INIT makes the first cycle fully reset the context.
			int rflags = ERF_INIT;
			if (silent) {
				rflags |= ERF_SILENT;
			}
			
			final List<String> invalidConstr = evalRelations(rflags);
			
			updatePropDefsFromContext();
			
			if (Constants.OCD_REL_DEBUG >= 2) {
				if (!invalidConstr.isEmpty()) {
					final StringBuilder sb = new StringBuilder(128);
					sb.append("invalid constraints for article ").append(getArticleId());
					sb.append(": ");
					
					boolean first = true;
					for (final String constrId: invalidConstr) {
						if (first) {
							first = false;
						}
						else {
							sb.append(", ");
						}
						sb.append(constrId);
					}
					
					log().info(sb.toString());
				}
			}
			
			// Reached only without an exception, so a failed evaluation never reports Evaluated.
			m_evalState = EvalState.Evaluated;
		}
		finally {
			m_evalContext = null;
		}
	}
	
	/**
	 * Returns the article ID, a space and a standard code over every property, hidden and
	 * non-configurable ones included; a user-defined scheme is swapped for a values-only clone, so
	 * the code can be built field by field.
	 */
	@SuppressWarnings("unused")
	private
	String getExtFinalArticleSpec()
		throws DataAccessException, DataNotFoundException
	{
		final List<ObjectProp> props = prepareValues4VarCode(null);
		
		CodeScheme cs = m_article.getCodeScheme();
		if (cs.getType() == CodeSchemeType.UserDefined) {
			cs = cs.clone();
			cs._setValuesOnly();
		}
		
		return m_article.getArticleId() + ' ' + buildStandardVarCode(props, cs);
	}
	
	/**
	 * Builds descriptions for visible and configurable properties in position order, skipping
	 * hidden ones and repeated names. mode decides which texts appear: Identifier leaves out
	 * undefined values, IdentDescr_1 uses only the first value text, and Description and
	 * IdentDescr_N follow each property's text control.
	 */
	private
	List<PropDescr> getPropDescription(final PropDescrMode mode, String language)
		throws DataAccessException, EvalException
	{
	    ensureEvaluationState(EvalState.Evaluated);
		
		final List<PropDescr> propDescrList;
		
		final List<Property> sorted = getSortedProperties();
		propDescrList = new ArrayList<>(sorted.size());
		
		// Language codes that are not two characters long, such as "" or "de_DE", are replaced by
		// the primary language, except in Identifier mode.
		if (mode != PropDescrMode.Identifier && language.length() != 2) {
			language = getPrimaryLanguage();
		}
		
		// properties with duplicate names are described only once
		final StringHashSet ignoreList = new StringHashSet(sorted.size());
		
	    for (final Property prop : sorted) {
	    	if (prop.hasBeenHidden()) {
				continue;
			}
			
			// ignoreList.insert fails for a name already seen, so the first property in position
			// order that has a duplicate name is the one described.
			if (prop.hasDuplicatePropName()) {
		        if (!ignoreList.insert(prop.getPropName())) {
		       	  continue;
				}
			}
			
			final PropScope scope = prop.getScope();
			
			if (scope != PropScope.Config && scope != PropScope.RelKnowlVis) {
				// only variant selectable or visible properties
				continue;
			}
			
			final TextControl textControl;
	
			// Identifier and IdentDescr_1 ignore the property's text control and always pair
			// description with value.
			if (mode == PropDescrMode.Description || mode == PropDescrMode.IdentDescr_N) {
				textControl = prop.getTextControl();
				if (textControl == TextControl.NoDescrNoValue) {
					continue;
				}
			}
			else {
				// PropDescrMode.Identifier || PropDescrMode.IdentDescr_1
				textControl = TextControl.DescrAndValue;
			}
			
			final OCDProperty ocdprop = prop.getOCDProperty();
			final PropValue pval = prop.getCurrentValue();
	
			// An undefined value is described only for optional properties that have a non-empty
			// not-selected text.
			if (pval.isUndefined()) {
				if (mode == PropDescrMode.Identifier) {
					continue;
				}
				
				if (!prop.isOptional()) {
					continue;
				}
				
				final String notSelText = ocdprop.getNotSelectedText(language);
				if (notSelText.isEmpty())
					continue;
				
				final PropDescr descr = new PropDescr(prop, pval);
				descr.addDescription(ocdprop.getText(language), notSelText);
				propDescrList.add(descr);
			}
			else {
				final String propText = ocdprop.getText(language);
				List<String> textList = Collections.emptyList();
				
				// A product value marked to suppress its text removes the whole property from the
				// description; otherwise its multi-line text is used.
				final OCDPropertyValue ocdPropVal = ocdprop.findValue(pval);
				if (ocdPropVal != null) {
					if (ocdPropVal.suppressText()) {
						continue;
					}
					
					textList = ocdPropVal.getText_N(this, language);
				}
				
				// Without value texts, the formatted value text is used; if that text cannot be
				// read, the property is logged and left out.
				if (textList.isEmpty()) {
					try {
						String valTxt = prop.getValueText(pval, language);
						
						final PropDescr descr = new PropDescr(prop, pval);
						descr.addDescription(propText, valTxt);
						propDescrList.add(descr);
					}
					catch (DataAccessException|DataNotFoundException e) {
						log().warn(
							"failed to get text for property value '%s' of property '%s' in '%s': %s",
							pval, prop.getPropId(), m_prodDb.getPackageId(), e.getMessage()
						);
					}
				}
				else {
					PropDescr descr = new PropDescr(prop, pval);
					
					// Example for Description or IdentDescr_N with DescrAndValue and texts ["Oak",
					// "oiled"]: entries ("Colour", "Oak") then ("oiled", ""). Under OnlyValue_2_N
					// the first text matches no case and is not added, so texts [a, b] yield only
					// (b, "").
					switch (mode) {
						case IdentDescr_1:
							descr.addDescription(propText, textList.get(0));
							break;
							
						case Description:
							// OnlyValue_2_N with a single value text leaves the property out
							// entirely; continue skips adding descr.
							if (textControl == TextControl.OnlyValue_2_N && textList.size() == 1) {
								continue;
							}
							// fall through
						case IdentDescr_N: {
							boolean firstText = true;
							for (final String text : textList) {
								if (!firstText) {
									descr.addDescription(text, "");
									continue;
								}
									
								firstText = false;
								switch (textControl) {
									case OnlyValue_1_N:
										descr.addDescription(text, "");
										break;
									case DescrAndValue_2_N:
										descr.addDescription(propText, "");
										break;
									case DescrAndValue:
										descr.addDescription(propText, text);
										break;
									default:
										break;
								}
							}
							break;
						}
						
						default:
							break;
					}
					
					propDescrList.add(descr);
				}
			}
		}

	    return propDescrList;
	}
	
	/**
	 * Describes all non-hidden properties, including invisible ones, together with their visibility.
	 */
	private List<PropDescr> getAllPropDescriptions(String language) {
		// Unlike getPropDescription it does not evaluate relations, ignores scope and text
		// control, and always replaces language codes that are not two characters long.
		if (language.length() != 2) {
			language = getPrimaryLanguage();
		}
		
		final List<Property> sorted = getSortedProperties();
		final StringHashSet ignoreList = new StringHashSet(sorted.size());
		final List<PropDescr> descrList = new ArrayList<>(sorted.size());
		
		for (final Property prop : sorted) {
	    	if (prop.hasBeenHidden()) {
				continue;
			}
			
			if (prop.hasDuplicatePropName()) {
		        if (!ignoreList.insert(prop.getPropName())) {
		       	  continue;
				}
			}
			
			final boolean visible = prop.isVisible();
			final PropValue pval = prop.getCurrentValue();
			
			final OCDProperty ocdprop = prop.getOCDProperty();
			
			// Undefined restrictable properties are skipped; other undefined ones appear only if
			// optional and with not-selected text.
			if (pval.isUndefined()) {
				if (prop.isRestrictable()) {
					continue;
				}

				if (!prop.isOptional()) {
					continue;
				}
				
				final String notSelText = ocdprop.getNotSelectedText(language);
				if (notSelText.isEmpty()) {
					continue;
				}
				
				final PropDescr descr = new PropDescr(prop, pval);
				descr.addDescription(ocdprop.getText(language), notSelText);
				descr.setVisible(visible);
				descrList.add(descr);
			}
			else {
				String valTxt = "";
				
				String propTxt = ocdprop.getText(language);
				// A failing value text skips this property instead of adding it with an empty
				// value.
				try {
					valTxt = prop.getValueText(pval, language);
				} catch (DataAccessException|DataNotFoundException e) {
					log().warn(
						"failed to get text for property value '%s' of property '%s' in '%s': %s",
						pval, prop.getPropId(), m_prodDb.getPackageId(), e.getMessage()
					);
					continue;
				}
				
				final PropDescr descr = new PropDescr(prop, pval);
				descr.addDescription(propTxt, valTxt);
				descr.setVisible(visible);
				descrList.add(descr);
			}
		}
		
		return descrList;
	}
	
	private
	List<String> checkConsistency(final List<ObjectProp> props, final String invalPropValText)
	{
		throw new UnsupportedOperationException();
	}
	
	private
	void sortByGUIDesign()
	{
	}
	
	/**
	 * Builds the UI definition for a property after evaluating relations: the value shown, the
	 * offered choices with their texts, the edit spec and the edit flags. It returns null for
	 * invisible properties that are not graphical.
	 */
	private
	OFMLPropDef getPropertyDefinition(
		final Property prop, final String lang, final Currency cy, final int order
	) throws DataAccessException, EvalException {
		ensureEvaluationState(EvalState.Evaluated);
		
		final PropScope scope = prop.getScope();
	    final boolean visible = prop.isVisible();
	    final boolean hidden  = prop.hasBeenHidden();
	    
	    if (!visible && !(scope == PropScope.RelKnowlGraph)) {
	    	// only visible properties and 'graphical' properties are defined
	    	return null;
	    }
	    
	    PropEditSpec pes = prop.getPropEditSpec();
	    
	    PropValue pval = prop.getCurrentValue();
	    List<PropValue> vlist = prop.getCurrentValues();
	    List<PropValue> evlist;

	    final List<PropValue> values = prop.getAllValues();
	    final boolean mayBeRestricted = prop.isRestrictable();
	    final boolean mayBeBlank = prop.isOptional();
	      
	    // A visible Char property with no value but with defined values shows VOID if optional,
	    // UNSPECIFIED if restrictable, and otherwise NOVALUE as its only choice with a "ch" edit
	    // spec.
	    if (pval.isUndefined() && visible && prop.getType() == PropType.Char) {
	    	if (!values.isEmpty() ) {
		        if (mayBeBlank) {
		        	pval = PropValue.VOID;
		        }
		        else if (mayBeRestricted) {
		        	pval = PropValue.UNSPECIFIED;
		        }
		        else {
		        	pval = PropValue.NOVALUE;
		        	vlist = Collections.singletonList(PropValue.NOVALUE);
		        	
		        	pes = new PropEditSpec();
		        	pes.setType("ch");
		        }
	    	}
	    }
	    
	    // RelKnowl properties never get an edit spec; hidden properties lose theirs and all
	    // current values.
	    if (scope == PropScope.RelKnowl) {
	    	pes = null;
		}
		
		if (pes != null && hidden) {
			pes = null;
			vlist = Collections.emptyList();
		}
		
	    // Without defined values or without an edit spec nothing is offered as a choice.
	    if (values.isEmpty()) {
	    	evlist = Collections.emptyList();
	    }
	    else {
	    	if (pes == null || hidden) {
	    		evlist = Collections.emptyList();
			}
	    	else {
	    		// Non-configurable properties offer only their current value.
	    		if (scope != PropScope.Config) {
				  vlist = Collections.singletonList(pval);
				}
	    		
	    		evlist = new ArrayList<>(vlist.size() + 1);
				
	    		// A leading blank choice: VOID when the property may be void, otherwise VOID or
	    		// UNSPECIFIED for restrictable properties with more than one current value that
	    		// are not subject to preselection.
	    		if (prop.mayBeVoid()) {
					evlist.add(PropValue.VOID);
				}
	    		else if (mayBeRestricted && vlist.size() > 1 && !prop.isSubjectToPreselection()) {
	    			evlist.add(mayBeBlank ? PropValue.VOID : PropValue.UNSPECIFIED);
				}
	    		
	        	// Interval checking during validation is requested only for product data before
	        	// major version 4 when current intervals exist; values failing validation are
	        	// dropped from the choices.
	        	boolean hasIntervals = m_prodDb.getOCDVersion().major() < 4 && !prop.getCurrentIntervals().isEmpty();
	        	
	    		for (final PropValue val : vlist) {
	    			final PropValue pv = prop.validateValue(val, hasIntervals);
	    			if (pv != null) {
	    				evlist.add(pv);
	    			}
	    		}
	    	}
	    }
	    
	    final OCDProperty xprop   = prop.getOCDProperty();
	    final List<String>  evtxtlist;
	    
	    // Choice texts come from the product value text with any surcharge; choices without a
	    // product value use their not-selected text, a translated NOVALUE text, an "@UNSPECIFIED"
	    // marker or the formatted value.
	    if (lang.isEmpty() || evlist.isEmpty()) {
	    	evtxtlist = Collections.emptyList();
	    }
	    else {
	    	evtxtlist = new ArrayList<>(evlist.size());
	    	
	    	for (final PropValue val : evlist) {
	    		final OCDPropertyValue xval = xprop.findValue(val);
	    		
	    		if (xval != null) {
	    			evtxtlist.add(getPropertyValueChoiceText(prop, lang, cy, xval));
	    			continue;
	    		}
	    		
	    		if (val == PropValue.VOID) {
	    			final String valtxt = xprop.getNotSelectedText(lang);
	    			evtxtlist.add(valtxt.isEmpty() ? "@VOID" : valtxt);
	    		}
	    		else if (val == PropValue.NOVALUE) {
	    			evtxtlist.add(i18n("no value available").toString());
	    		}
	    		else if (val == PropValue.UNSPECIFIED) {
	    			evtxtlist.add("@UNSPECIFIED");
	    		}
	    		else {
	    			evtxtlist.add(val.format(xprop));
	    		}
	    	}
	    }
	    
	    final Flags<PropState> editflags;

	    // Edit flags: RelKnowlVis is visible only, RelKnowlGraph gets none, more than one choice
	    // gives DEFAULT, and a single choice is editable only through direct input or an editable
	    // edit spec.
	    if (scope == PropScope.RelKnowlVis) {
	    	editflags = PropState.Visible.flags();
	    }
	    else if (scope == PropScope.RelKnowlGraph) {
	    	editflags = Flags.empty();
	    }
	    else if (evlist.size() > 1) {
	    	editflags = PropState.DEFAULT;
	    }
	    else { // evlist.size() <= 1
		  if (pes == null) {
		     editflags = PropState.Visible.flags();
		  }
		  else {
			  if (pes.isDirectInputType() || pes.isEditable()) {
			     editflags = PropState.DEFAULT;
			  }
			  else {
				  editflags = PropState.Visible.flags();
			  }
		  }
	    }

	    if (pes != null && !pes.getType().equals("i")) {
			if (pes.getType().equals("f")) {
			}
		}

	    // The property label stays empty when no language is given.
	    final String PL = !lang.isEmpty() ? xprop.getText(lang) : "";
	    
	    // Position is offset by the caller's order, e.g. order 1000 and position 5 give 1005.
	    final int definitionIdx = order + prop.getPosition();
	      
    	return new OFMLPropDef(prop, PL, pes, pval, evlist, evtxtlist, definitionIdx, editflags);
	}

	/**
	 * Returns the value text with its extra charge in parentheses; a charge in the unknown
	 * currency returns the text alone.
	 */
	private String getPropertyValueChoiceText(
		final Property prop, final String lang, final Currency cy, final OCDPropertyValue val
	) throws DataAccessException {
		final String textid = val.getText_1(this, lang);
		
		final Money acharge = prop.getValueExtraCharge(val.getValue(), cy);
		final Currency chargeCy = acharge.getCurrency();
		if (chargeCy == Money.UNKNOWN_CURRENCY)
			return textid;
		
		// Charges with more decimals than the currency usually shows switch to the ".1" format.
		// Example for EUR with 2 digits: 12.345 scaled by 10^2 is 1234.5, whose round-down 1234
		// differs, while 12.30 gives 1230 unchanged.
		String formatSpec = "%s (%#s)";
		final Decimal64 price = acharge.getValue();
		if (price.isFinite()) {
			final Decimal64 cprice = price.scaleB(chargeCy.getDefaultFractionDigits());
			if (!cprice.roundDown().equals(cprice)) {
				formatSpec = "%s (%#.1s)";
			}
		}
		
		return String.format(m_session.getLocale().getJavaLocale(), 
				formatSpec,
			textid,
			acharge
		);
	}
	
	/**
	 * Linear search for the entry matching propId; entries with an empty class are resolved
	 * through the article by propId's name, and those not found in this article are skipped.
	 * Returns null when none matches.
	 */
	private 
	ObjectProp getDataFromPropValues(final List<ObjectProp> props, final PropId propId)
		throws DataAccessException
	{
	    for (final ObjectProp prop : props) {
	    	String propClass = prop.getPropClass();
	    	
	    	if (propClass.isEmpty()) {
	    		propClass = m_article.lookupPropClass(propId.propName());
	    		if (propClass.isEmpty()) {
				    // not in *this* article
				    continue;
				}
	    	}
	    	
		    if (propClass.equals(propId.propClass()) && prop.getPropName().equals(propId.propName()))
		    {
		        return prop;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds an evaluation context over all properties.
	 */
	private EvalContext getMultiLevelContext(final ReadOnlyMode readonly)
			throws DataAccessException
	{
		// One VarDef per property in position order.
		final List<Property> props = getSortedProperties();
		
		List<VarDef> vlist = new ArrayList<>(props.size());
		
		for (final Property prop : props) {
			vlist.add(new VarDef(this, prop));
		}
		
		// Each list passed to the context is its own copy, so changes to one do not show in the
		// others.
		List<VarDef> vlistValid = new ArrayList<>(vlist);
		List<VarDef> vlistChanged = new ArrayList<>(vlist);
		
		EvalContext ctx = new EvalContext(m_session, this, vlistValid, vlistChanged, vlist);
		
	    ctx.setReadOnly(readonly);

		return ctx;
	}

	/**
	 * Copies the evaluation results back into the properties: value, value list and intervals, or
	 * undefined and empty lists when the context marks the variable invalid.
	 */
	private
	void updatePropDefsFromContext()
	{
		final String articleProp = m_prodDb.getArticleProp();
		
		for (final Property prop : m_props.values()) {
			final PropId propId = prop.getPropId();
			
			// The property named by the product database's article property is never overwritten
			// from the context.
			if (propId.propName().equals(articleProp)) {
				continue;
			}
			
			final int index = m_evalContext._getPropIdx(propId);
			if (index < 0) {
				continue;
			}
			
		    final boolean valid = m_evalContext.isVarValid(index);
		    
			// Invalid variables become undefined and, for precondition-hideable properties,
			// hidden, so both states stay in step.
			if (!valid) {
				prop.setCurrentValue(PropValue.UNDEFINED);
				prop.setCurrentValues(EMPTY_VALUE_LIST);
				prop.setCurrentIntervals(EMPTY_INTERVAL_LIST);
			}
			else {
				prop.setCurrentValue(m_evalContext._getVarValue(index));
				prop.setCurrentValues(m_evalContext.getVarValues(index));
				prop.setCurrentIntervals(m_evalContext.getVarIntervals(index));
			}
			
			if (prop.mayBeHiddenByPreCond()) {
				prop.setHidden(!valid);
			}
		}
	}
	
	/**
	 * Evaluates relations in cycles until one changes nothing, and returns the invalid constraint
	 * IDs of the final cycle merged with those from preselection. Each cycle runs constraints,
	 * actions, procedures (with actions again if procedures changed something), property
	 * preconditions, value preconditions and preselection. Any EvalException, including the
	 * too-many-cycles one, is wrapped, and a user warning is shown unless ERF_SILENT is set.
	 */
	private
	List<String> evalRelations(int rflags)
		throws DataAccessException, EvalException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("*** evaluate relations ***");
		}
		
		final List<String> propClasses = m_evalContext.getPropClasses();
		OCDRelationObj constraints = null;
		
		if ((rflags & ERF_NO_CONSTRAINTS) == 0) {
			constraints = m_article.getConstraints();
		}
		
		try {
	        // At most six passes. Each pass resets the context, with full initialisation only on
	        // the first pass and only if ERF_INIT is set. The loop ends once a pass changed
	        // nothing. ERF_NO_CONSTRAINTS skips constraints, ERF_NO_PROP_VALUE_PRE_CONDS skips value
	        // preconditions, and ERF_SILENT suppresses the user warning on failure.
	        int cycles = 1;
			while (cycles <= 6)
		    {
		      if (Constants.OCD_REL_DEBUG >= 2)
		         log().info("*** cycle %d ***", cycles);
		
		      m_evalContext.reset(cycles == 1 && (rflags & ERF_INIT) != 0);
		
		      List<String> invalConstraints;
		      Map<Integer, PropValue> preselValues;
		      
		      // Without relations there are no invalid constraints and no remembered preselection
		      // values.
		      if (constraints != null && constraints.hasRelations()) {
		    	  Pair<List<String>, Map<Integer, PropValue>> p = evalConstraints(constraints);		    	  
		    	  invalConstraints = p.getFirst();
		    	  preselValues = p.getSecond();
		      } else {
		         invalConstraints = Collections.emptyList();
		         preselValues = Collections.emptyMap();
		      }
		
		      evalActionProcs(RelType.Action, propClasses);
		      
		      if (evalActionProcs(RelType.Procedure, propClasses))
		         evalActionProcs(RelType.Action, propClasses);
		
		      evalPropPreConds();
		
		      // another cycle is needed if anything has changed
		      boolean changed = false;
		      
		      // A false result means a restrictable property has no allowed value left, which
		      // forces another cycle.
		      if ((rflags & ERF_NO_PROP_VALUE_PRE_CONDS) == 0 && !evalPropValuePreConds())
		         changed = true;
		
		      List<String> invalPreselConstraints = preselectRestrictableProps(constraints, preselValues);
		      if (m_evalContext.isChanged())
		         changed = true;

		      if (!changed)
		         return mergeLists(invalConstraints, invalPreselConstraints);
		
		      cycles++;
		    }

		   // Reached after six cycles that each changed something; the catch below wraps this
		   // exception too.
		   throw new EvalException("article %s(%s): too many evaluation cycles!", getArticleId(), m_prodDb.getPackageId());
		}
		catch (EvalException e) {
			if ((rflags & ERF_SILENT) == 0) {
				MsgStr str = i18n("Product relation knowledge could not be evaluated.");
				Notification.warning(log(), e, str);
			}
			throw new EvalException(e, "article %s(%s): failed to evaluate relation knowledge", getArticleId(), m_prodDb.getPackageId());
		}
	}

	/**
	 * Merges two ordered ID lists without duplicating common entries: list1's order is kept, list2
	 * entries go in front of the next entry shared with the result, and the rest is appended.
	 * Trace for [a, c] and [b, c, d]: c is found, b is inserted before it giving [a, b, c], and d
	 * is appended giving [a, b, c, d]. If one list is empty, the other is returned as it is.
	 */
	private static
	List<String> mergeLists(final List<String> list1, final List<String> list2)
	{
		if (list1.isEmpty()) {
			return list2;
		}
		if (list2.isEmpty()) {
			return list1;
		}
		
		final int n2 = list2.size();
		
		final ArrayList<String> result = new ArrayList<>(list1.size() + n2);
		result.addAll(list1);
		
		int i1 = 0, i2 = 0;
		do {
			// i1 marks the first list2 entry not yet placed; entries from i1 up to i2 are pending
			// until a common entry fixes their position.
			int rpos = result.indexOf(list2.get(i2));
			if (rpos != -1) {
				// insert the pending elements in front of the common one
				while (i1 != i2) {
					result.add(rpos++, list2.get(i1++));
				}

				// skip current element
				i1++;
			}
		}
		while (++i2 != n2);
		
		// Pending entries after the last common entry are appended at the end.
		while (i1 != i2) {
			result.add(list2.get(i1++));
		}
		
		return result;
	}
	
	/**
	 * Returns the invalid constraint IDs and, in writable mode, the values that preselectable
	 * properties held before evaluation, keyed by context index. A read-only context evaluates
	 * once and returns an empty map.
	 */
	private
	Pair<List<String>, Map<Integer, PropValue>> evalConstraints(final OCDRelationObj constraints)
		throws EvalException, DataAccessException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("** evaluating constraints **");
		}
		
		final AbapProcessor abapp = new AbapProcessor(this);
		
		List<String>   invalidConstr;
		final Map<Integer, PropValue>  preselectVarValues;
		
		if (m_evalContext.isReadOnly()) {
			invalidConstr = abapp.evalConstraints(constraints, m_evalContext);
			preselectVarValues = Collections.emptyMap();
		}
		else {
			// hasVarValue records whether any preselectable property already had a defined value;
			// only then is a second attempt worth making.
			boolean hasVarValue = false;
			preselectVarValues = new HashMap<>();
			
			for (Property prop : m_evalContext.getValidProperties()) {
				int index = m_evalContext._getPropIdx(prop.getPropId());
				boolean isVarValid = m_evalContext.isVarValid(index);
				
				if (prop.isSubjectToPreselection(isVarValid)) {
					// we have a preselectable here
					PropValue curvval = m_evalContext._getVarValue(index);
					preselectVarValues.put(index, curvval);
					if (!curvval.isUndefined()) {
						hasVarValue = true;
					}
				}
			}

			invalidConstr = abapp.evalConstraints(constraints, m_evalContext);
			
			// After the reset, the second evaluation's result is the one returned; the map still
			// holds the values from before, for preselectRestrictableProps.
			if (!invalidConstr.isEmpty() && hasVarValue) {
				if (Constants.OCD_REL_DEBUG >= 2) {
					log().info("** reset all preselectable properties to %%UNDEF due to invalid constraints");
				}
				
				// a preselectable property had a defined value and the constraints failed
				// -> reset all preselectable values to undefined and evaluate the constraints again
				
				for (Integer index : preselectVarValues.keySet()) {
					final int idx = index;
					m_evalContext.setVarValueToUndefined(idx);
				}
				
				invalidConstr = abapp.evalConstraints(constraints, m_evalContext);
			}
			
			if (Constants.OCD_REL_DEBUG >= 2) {
				if (invalidConstr.isEmpty()) {
					log().info("** constraint evaluation done **");
				}
				else {
					log().info("** constraint evaluation failed with invalid constraints **");
				}
			}
		}
		
		return Tuple.create(invalidConstr, preselectVarValues);
	}
	
	/**
	 * For each preselectable property still undefined in the context, prefers its remembered value
	 * if still valid against the current values and intervals, else takes the default, then checks
	 * constraints. On failure, later preselectable properties are reset and constraints checked
	 * once more; if still invalid, those IDs are returned and the remaining properties are not
	 * preselected.
	 */
	List<String> preselectRestrictableProps(
		final OCDRelationObj constraints,
		final Map<Integer, PropValue> preselected
	) throws DataAccessException, EvalException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("** preselecting restrictable properties **");
		}
		
		final AbapProcessor abapp = new AbapProcessor(this);
		final List<Property> props = m_evalContext.getValidProperties();
		
		for (final Property prop : props) {
			final PropId propId = prop.getPropId();
			final int propIdx = m_evalContext._getPropIdx(propId);
			
			final boolean isVarValid = m_evalContext.isVarValid(propIdx);

			// Preselection only touches properties subject to it at their current validity, and
			// never overrides a defined value.
			if (!prop.isSubjectToPreselection(isVarValid))
				continue;
			
			if (Constants.OCD_REL_DEBUG >= 2) {
				log().info("*  preselecting %s", propId);
			}
			
			final PropValue curvval = m_evalContext._getVarValue(propIdx);
			if (!curvval.isUndefined()) {
				if (Constants.OCD_REL_DEBUG >= 2) {
					log().info("*  skipping this property (already defined as %s)", curvval);
				}
				
				continue;
			}
			
			//
			// Select default value
			//
			PropValue pval = preselected.get(propIdx);
			if (pval == null) {
				pval = PropValue.UNDEFINED;
			}
			
			final List<PropValue>         valueList = m_evalContext.getVarValues(propIdx);
			final List<OCDPropInterval> intervalList = m_evalContext.getVarIntervals(propIdx);
			
			boolean defaultNeeded;
			
			// A remembered value that fails validation falls back to the default just like a
			// missing one.
			if (pval.isUndefined()) {
				defaultNeeded = true;
			} else {
				pval = prop.validateValue(pval, valueList, intervalList);
				defaultNeeded = pval == null;
			}
			
			if (defaultNeeded) { 
				pval = prop.getDefaultValue(valueList, intervalList, true);
			}
			
			assert pval != null;
			
			if (pval.isUndefined()) {
				if (Constants.OCD_REL_DEBUG >= 2)
					log().info("*  skipping this property (remains %s)", pval);
				continue;
			}
			
			// The value is written into the context only; updatePropDefsFromContext copies it into
			// the property later.
			m_evalContext.setVarValue(propIdx, pval);
			
			//
			// Check preselection
			//
			List<String> invalConstraints = Collections.emptyList();
			
			// Without constraints every preselected value is accepted without checking.
			if (constraints != null && constraints.hasRelations()) {
				invalConstraints = abapp.evalConstraints(constraints, m_evalContext);
				if (!invalConstraints.isEmpty()) {
					// The second check runs only if some later property was actually reset;
					// otherwise the result would not change.
					if (setSubsequentPreselectablePropertiesToUndefined(props, prop)) {
						invalConstraints = abapp.evalConstraints(constraints, m_evalContext);
					}
				}
			
				if (!invalConstraints.isEmpty()) {
					if (Constants.OCD_REL_DEBUG >= 2)
						log().info("** preselection failed with invalid constraint(s)");
					
					return invalConstraints;
				}
			}
	    }
		
		if (Constants.OCD_REL_DEBUG >= 2)
			log().info("** preselection done **");
		
		return Collections.emptyList();
	}
	
	/**
	 * Sets every preselectable property that comes after currentProp in the list to undefined,
	 * leaving currentProp and earlier ones as they are. Returns whether any was reset.
	 */
	private boolean setSubsequentPreselectablePropertiesToUndefined(
		final List<Property> props,
		final Property currentProp
	) { 
		boolean currentPropReached = false;
		boolean anyReset           = false;
		
		for (final Property prop : props) {
			if (!currentPropReached) {
				currentPropReached = prop == currentProp;
				continue;
			}
			
			final int idx = m_evalContext._getPropIdx(prop.getPropId());
			final boolean isVarValid = m_evalContext.isVarValid(idx);
			
			if (prop.isSubjectToPreselection(isVarValid)) {
				if (Constants.OCD_REL_DEBUG >= 2 && !anyReset) {
					log().info("*  preselection of %s failed with invalid constraint(s)", prop.getPropId());
					log().info("*  resetting subsequent preselectable properties to %%UNDEF and trying again");
				}
				
				m_evalContext.setVarValueToUndefined(idx);
				anyReset = true;
			}
		}
		
		return anyReset;
	}
	
	/**
	 * Runs the relations of one type at each level: article, then per class the class, property
	 * and property value relations. Actions repeat while a pass changes something, up to 10
	 * passes, and a 10th pass that still changes throws; procedures run once. Returns whether any
	 * pass changed something.
	 */
	private
	boolean evalActionProcs(final RelType relType, final List<String> propClasses)
		throws EvalException, DataAccessException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("evaluating actions");
		}
		
		final AbapProcessor abapp = new AbapProcessor(this);
		
		boolean changed = false;
		boolean loop;
		
		final ChangeSet cs = new ChangeSet(m_evalContext);
		
		try {
			// The change set is registered for the whole loop and unregistered in finally, so
			// context changes are recorded only while this method runs.
			m_evalContext._registerChangeSet(cs);
			int loopCount = 0;
			
			// actions are repeated until nothing changes, procedures run once
			do {
				loop = false;
				cs.reset();
				
				evalArticleActionProcs(abapp, relType);
				for (final String propClass : propClasses) {
			        evalPropClassActionProcs(abapp, relType, propClass);
			        evalPropertyActionProcs(abapp, relType, propClass);
			        evalPropValueActionProcs(abapp, relType, propClass);
				}
				
				// cs.reset at the start of each pass makes hasChanges report only that pass's
				// changes.
				if (cs.hasChanges()) {
					loop = true;
					changed = true;
				}
			}
			while (loop && ++loopCount < 10 && relType == RelType.Action);
			
			if (loop && relType == RelType.Action) {
				throw new EvalException("article %s(%s): too many action proc evaluation cycles", getArticleId(), m_prodDb.getPackageId());
			}
			
			return changed;
		}
		finally {
			m_evalContext._unregisterChangeSet(cs);
		}
	}
	
	/**
	 * Evaluates the article's configuration relations of the given type with an empty property
	 * class; a failing relation is logged and the rest still run.
	 */
	private void evalArticleActionProcs(
		final AbapProcessor abapp,
		final RelType relType
	) throws DataAccessException {
		final OCDRelationObj relObj = m_article.getRelationObj(relType, RelDomain.Config);
		if (relObj == null) {
			return;
		}
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("evaluating article %s(s)",
				relType == RelType.Procedure ? "procedure" : "action"
			);
		}
		
		for (final OCDRelation rel : relObj.getRelations()) {
			try {
				abapp.eval(rel, m_evalContext, "", relType);
			}
			catch (EvalException e) {
				log().warn(e.getMessage());
			}
		}
	}
	
	/**
	 * Same as the article level for one property class's relation object.
	 */
	private void evalPropClassActionProcs(
		final AbapProcessor abapp,
		final RelType relType,
		final String propClass
	) throws DataAccessException {
		final OCDRelationObj relObj = m_article.getPropClassRelObj(propClass, relType, RelDomain.Config);
		if (relObj == null) {
			return;
		}
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("%s: evaluating property class %s(s)",
				propClass, relType == RelType.Procedure ? "procedure" : "action"
			);
		}
		
		for (final OCDRelation rel : relObj.getRelations()) {
			try {
				abapp.eval(rel, m_evalContext, "", relType);
			}
			catch (EvalException e) {
				log().warn(e.getMessage());
			}
		}
	}
	
	/**
	 * Runs each valid property's own relations of this class; properties without an OCD definition
	 * or relation object are skipped, and a failing relation is logged.
	 */
	private void evalPropertyActionProcs(
		final AbapProcessor abapp,
		final RelType relType,
		final String propClass
	) throws DataAccessException {
		for (final Property prop : m_evalContext.getValidProperties()) {
			if (!prop.getPropClass().equals(propClass)) {
				continue;
			}
			
			final OCDProperty ocdProp = prop.getOCDProperty();
			if (ocdProp == null) {
				log().debug("ocdProp is null");
				continue;
			}
			
			final OCDRelationObj relObj = ocdProp.getRelationObj(relType, RelDomain.Config);
			if (relObj == null) {
				continue;
			}
			if (Constants.OCD_REL_DEBUG >= 2) {
				log().info("%s: evaluating property %s(s)",
					prop.getPropId(),
					relType == RelType.Procedure ? "procedure" : "action"
				);
			}
			
			for (final OCDRelation rel : relObj.getRelations()) {
				try {
					abapp.eval(rel, m_evalContext, propClass, relType);
				}
				catch (EvalException e) {
					log().warn(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Runs the relations attached to each valid property's current value in the context; undefined
	 * values and values unknown to the OCD definition contribute nothing.
	 */
	private void evalPropValueActionProcs(
		final AbapProcessor abapp,
		final RelType relType,
		final String propClass
	) throws DataAccessException {
		for (final Property prop : m_evalContext.getValidProperties()) {
			if (!prop.getPropClass().equals(propClass)) {
				continue;
			}
			
			final OCDProperty ocdProp = prop.getOCDProperty();
			if (ocdProp == null) {
				log().debug("ocdProp is null");
				continue;
			}
			
			final PropValue varval = m_evalContext.getVarValue(ocdProp.getPropId());
			if (varval.isUndefined()) {
				continue;
			}
			
			final OCDPropertyValue ocdPropVal = ocdProp.findValue(varval);
			if (ocdPropVal == null)
				continue;
			
			final OCDRelationObj relObj = ocdPropVal.getRelationObj(relType, RelDomain.Config);
			if (relObj == null)
				continue;
			
			if (Constants.OCD_REL_DEBUG >= 2) {
				log().info("%s: %s: evaluating prop value %s(s)",
					ocdProp.getPropId(), varval,
					relType == RelType.Procedure ? "procedure" : "action"
				);
			}
			
			for (OCDRelation rel : relObj.getRelations()) {
				try {
					abapp.eval(rel, m_evalContext, propClass, relType);
				}
				catch (EvalException e) {
					log().warn(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Sets each precondition-hideable property's validity in the context, together with the
	 * relation object that decided it.
	 */
	private void evalPropPreConds()
		throws DataAccessException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("evaluating property preconds");
		}
		
		for (final Property prop : getSortedProperties()) {
			if (!prop.mayBeHiddenByPreCond()) {
				continue;
			}
			
			final Pair<Boolean,OCDRelationObj> ret = checkPropPreConds(prop);
			final boolean valid = ret.getFirst();
			final OCDRelationObj relObj = ret.getSecond();
			
			m_evalContext.setVarValid(prop.getPropId(), valid, relObj);
		}
	}
	
	/**
	 * A property without a precondition object is valid. Otherwise every relation must hold; the
	 * first false one ends the check, while a relation that throws is logged and counts as not
	 * failing.
	 */
	private
	Pair<Boolean, OCDRelationObj> checkPropPreConds(final Property prop)
		throws DataAccessException
	{
		final OCDProperty ocdProp = prop.getOCDProperty();
		
		final OCDRelationObj relObj = 
			ocdProp.getRelationObj(RelType.Precondition, RelDomain.Config);
		
		if (relObj == null) {
			return new Pair<Boolean, OCDRelationObj>(true, null);
		}
		
		boolean valid = true;
		
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("%s: evaluating property precond", prop.getPropId());
		}
		
		final String propClass = prop.getPropClass();
		
		final AbapProcessor abapProc = new AbapProcessor(this);
		
		for (final OCDRelation rel : relObj.getRelations()) {
			try {
				final boolean v = abapProc.eval(
					rel, m_evalContext, propClass, RelType.Precondition
				);
				if (Constants.OCD_REL_DEBUG >= 3) {
					log().info("precondition for %s: %s", prop.getPropId(), v);
				}
				
				if (!v) {
					valid = false;
					break;
				}
			}
			catch (EvalException e) {
				log().warn(e.getMessage());
			}
		}
		
		return new Pair<Boolean, OCDRelationObj>(valid, relObj);
	}

	/**
	 * Narrows each eligible property's context values and intervals to those whose preconditions
	 * hold. Returns false when a restrictable property would be left with no value; its context
	 * values are then left unchanged.
	 */
	private
	boolean evalPropValuePreConds()
		throws DataAccessException
	{
		if (Constants.OCD_REL_DEBUG >= 2) {
		  log().info("evaluating property value preconds");
		}
		
		boolean ok = true;
		
		for (final Property prop : getSortedProperties()) {
			// Properties without values or intervals, invalid context variables, and restrictable
			// properties that preconditions cannot hide are skipped.
			if (prop.getAllValues().isEmpty() && prop.getAllIntervals().isEmpty()) {
				continue;
			}
			
		    final int propIdx = m_evalContext._getPropIdx(prop.getPropId());
		    if (!m_evalContext.isVarValid(propIdx)) {
				continue;
			}
		    
		    if (prop.isRestrictable() && !prop.mayBeHiddenByPreCond()) {
				continue;
			}
		    
			final List<PropValue>         vlist = checkPropValuePreConds(prop, propIdx);
			final List<OCDPropInterval> ilist = evalIntervalPreConds(prop);
			
			// restrictable properties require at least one value
			if (prop.isRestrictable() && vlist.isEmpty()) {
				if (Constants.OCD_REL_DEBUG >= 2) {
					log().info(
					"got empty value set for restrictable property '" +
					"%s' of article '%s' in '%s",
					prop.getPropId(), getArticleId(), m_prodDb.getPackageId()
					);
				}
				ok = false;
			}
			else {
				m_evalContext.setVarValues(propIdx, vlist, ilist);
			}
		}
		
		return ok;
	}

	/**
	 * Returns the values whose preconditions hold. Restrictable properties start from a copy of
	 * the context's current values, others from all defined values.
	 */
	private
	List<PropValue> checkPropValuePreConds(
		final Property prop, final int propIdx
	) throws DataAccessException {
		if (prop.getAllValues().isEmpty()) {
			return Collections.emptyList();
		}
		
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("%s: evaluating property value preconds", prop.getPropId());
		}
		
		final List<PropValue> values;
		
		if (!prop.isRestrictable()) {
			values = prop.getAllValues();
		}
		else {
			values = new ArrayList<>(m_evalContext.getVarValues(propIdx));
		}
		
		if (values.isEmpty()) {
			return Collections.emptyList();
		}
		
		final List<PropValue> vlist = new ArrayList<>(values.size());
		
		final OCDProperty ocdProp = prop.getOCDProperty();
		final String propClass = ocdProp.getPropClass();
		
		final AbapProcessor abapProc = new AbapProcessor(this);
		final IntHolder idx = new IntHolder(0);
		
		for (final PropValue val : values) {
			final OCDPropertyValue ocdPropVal = ocdProp.findValue(val, idx);
			// Values without a product entry or without a precondition always stay.
			if (ocdPropVal == null) {
				vlist.add(val);
				continue;
			}

			final OCDRelationObj relObj = ocdPropVal.getRelationObj(
				RelType.Precondition, RelDomain.Config
			);
			if (relObj == null) {
				vlist.add(val);
				continue;
			}
			
			// A value stays only if every relation holds; a throwing relation is logged and does
			// not remove it.
			boolean valid = true;
	    	for (final OCDRelation rel : relObj.getRelations()) {
				try {
					final boolean v = abapProc.eval(rel, m_evalContext, propClass, RelType.Precondition);
					if (Constants.OCD_REL_DEBUG >= 3) {
						log().info("value precondition for %s, %s: %s",
							ocdProp.getPropId(), val, v
						);
					}
					
					if (!v) {
						valid = false;
						break;
					}
				}
				catch (EvalException e) {
					log().warn(e.getMessage());
				}
			}
			
			if (valid) {
				vlist.add(val);
			}
		}
		
		return vlist;
	}
	
	/**
	 * Lists configurable restrictable properties that are neither optional nor valued; those with
	 * other scopes are only logged when debugging is on. It checks the properties' stored values,
	 * not the context.
	 */
	private List<Property> checkRestrictableProps()
	{
		final List<Property> props = m_evalContext.getValidProperties();
		final ArrayList<Property> unspecProps = new ArrayList<>();
		
		for (Property prop : props) {
			if (!prop.isRestrictable()) {
				continue;
			}

			if (!prop.isOptional()
					&& prop.getCurrentValue().isUndefined()
			) {
				if (prop.getScope() == PropScope.Config) {
					unspecProps.add(prop);
				}
				else {
					if (Constants.OCD_REL_DEBUG != 0) {
						log().info("property '%s' of article '%s' in '%s' is not specified.",
							prop.getPropId(), getArticleId(), m_prodDb.getPackageId()
						);
					}
				}
			}
		}
		return unspecProps;
	}

	private List<Property> checkObligatoryProps()
	{
		throw new UnsupportedOperationException();
	}

	private void checkPropSelectCond(final Property prop)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Collects variant conditions from the price-domain relations in a fixed order: article, each
	 * property class, each valued property, then each valued property's value entry.
	 */
	private List<VarCond> getVarConds()
		throws DataAccessException, EvalException
	{
		final List<VarCond> varconds = new ArrayList<>();
		final AbapProcessor abapProc = new AbapProcessor(this);
		
		OCDRelationObj articleActionProcs    = m_article.getRelationObj(RelType.Action, RelDomain.Price);
		OCDRelationObj articleProcedureProcs = m_article.getRelationObj(RelType.Procedure, RelDomain.Price);
		
		getVarConds(abapProc, articleActionProcs, articleProcedureProcs, "", varconds);
		
		for (final String propClass : m_article.getPropertyClasses())
		{
	        OCDRelationObj propClassActionProcs    = m_article.getPropClassRelObj(propClass, RelType.Action, RelDomain.Price);
	        OCDRelationObj propClassProcedureProcs = m_article.getPropClassRelObj(propClass, RelType.Procedure, RelDomain.Price);

	       // relation objects shared with the article are evaluated only once
	       if (articleActionProcs != null && propClassActionProcs != null)
	       {
	          // A class whose relation object has the same ID as the article's is skipped, so
	          // those relations are not evaluated twice and do not add their conditions twice.
	          if (articleActionProcs.getRelObjId() == propClassActionProcs.getRelObjId())
	          {
	             if (Constants.OCD_REL_DEBUG >= 1) {
	                log().info("property class %s has same relation obj %s as article!",
	                   propClass, articleActionProcs.getRelObjId()
	                );
	             }
	             propClassActionProcs = null;
	          }
	       }

	       if (articleProcedureProcs != null && propClassProcedureProcs != null)
	       {
	          if (articleProcedureProcs.getRelObjId() == propClassProcedureProcs.getRelObjId())
	          {
	             if (Constants.OCD_REL_DEBUG >= 1) {
	                log().info("property class %s has same relation obj %s as article!",
	                   propClass, articleProcedureProcs.getRelObjId()
	                );
	             }
	             propClassProcedureProcs = null;
	          }
	       }

	       getVarConds(abapProc, propClassActionProcs, propClassProcedureProcs, propClass, varconds);
		}
		
		// Properties with undefined values contribute no price relations.
		final List<Property> props = getSortedProperties();
		for (final Property prop : props) {
			  PropValue var_value = prop.getCurrentValue();
		      if (var_value.isUndefined())
		         continue;

		      OCDProperty prop_def = prop.getOCDProperty();

		      OCDRelationObj action_procs    = prop_def.getRelationObj(RelType.Action, RelDomain.Price);
		      OCDRelationObj procedure_procs = prop_def.getRelationObj(RelType.Procedure, RelDomain.Price);


		      getVarConds(abapProc, action_procs, procedure_procs, prop_def.getPropClass(), varconds);
		}
		
		for (final Property prop : props) {
			final PropValue var_value = prop.getCurrentValue();
			if (var_value.isUndefined()) {
				continue;
			}
			
		    final OCDProperty     prop_def = prop.getOCDProperty();
		    final OCDPropertyValue prop_value = prop_def.findValue(var_value);
		    if (prop_value == null) {
				continue;
			}
		    
	      OCDRelationObj action_procs    = prop_value.getRelationObj(RelType.Action, RelDomain.Price);
	      OCDRelationObj procedure_procs = prop_value.getRelationObj(RelType.Procedure, RelDomain.Price);


	      getVarConds(abapProc, action_procs, procedure_procs, prop_def.getPropClass(), varconds);
		}
		
		return varconds;
	}
	
	/**
	 * Actions are evaluated before procedures; either object may be null.
	 */
	private
	void getVarConds(
		final AbapProcessor abapProc,
		final OCDRelationObj action_procs,
		final OCDRelationObj procedure_procs,
		final String prop_class,
		final List<VarCond> varconds
	) throws EvalException, DataAccessException
	{
	    if (action_procs != null) {
	    	evalPriceRelations(abapProc, action_procs, prop_class, RelType.Action, varconds);
		}
		
		if (procedure_procs != null) {
			evalPriceRelations(abapProc, procedure_procs, prop_class, RelType.Procedure, varconds);
		}
	}
	
	/**
	 * The context's condition list is reset before each relation, so only that relation's
	 * conditions are appended. Unlike configuration actions, an EvalException here propagates to
	 * the caller.
	 */
	private
	void evalPriceRelations(
	    final AbapProcessor abapProc,
		final OCDRelationObj relobj,
		final String prop_class,
		final RelType    relType,
		final List<VarCond> varcond_list
	) throws EvalException, DataAccessException
	{
		for (final OCDRelation rel : relobj.getRelations()) { 
	        m_evalContext.resetVariantConditions();
	        abapProc.eval(rel, m_evalContext, prop_class, relType);
	      
	        List<VarCond> rel_varconds = m_evalContext.getVariantConditions();
	        varcond_list.addAll(rel_varconds);
		}
	}
	
	/**
	 * Keeps intervals without a precondition and those whose preconditions all hold. Two or more
	 * valid intervals are treated as invalid, e.g. three intervals with two valid give an empty
	 * list.
	 */
	private List<OCDPropInterval> evalIntervalPreConds(final Property prop)
		throws DataAccessException
	{
		final List<OCDPropInterval> ivlist = prop.getAllIntervals();
		if (ivlist.isEmpty()) {
			return Collections.emptyList();
		}
		
		if (Constants.OCD_REL_DEBUG >= 2) {
			log().info("%s: evaluating interval precond(s)", prop.getPropId());
		}
		
		final List<OCDPropInterval> result = new ArrayList<>(ivlist.size());
		
		for (final OCDPropInterval interval : ivlist) {
			final OCDRelationObj relobj = interval.getPrecondition();
			if (relobj == null) {
				result.add(interval);
				continue;
			}
			
			if (checkIntervalPreConds(prop, relobj)) {
				result.add(interval);
			}
		}
		
		if (result.size() >= 2) {
			log().info("multiple valid intervals for '%s' in '%s' (treating them all as invalid)",
				prop.getPropId(), m_prodDb.getPackageId()
			);
			result.clear();
		}
		
		return result;
	}
	
	/**
	 * True unless a relation evaluates false; a throwing relation is logged and does not make the
	 * interval invalid.
	 */
	private boolean checkIntervalPreConds(final Property prop, final OCDRelationObj relobj)
		throws DataAccessException
	{
	    boolean valid = true;

	    final String propClass = prop.getPropClass();
		
		final AbapProcessor abapProc = new AbapProcessor(this);
		
		for (final OCDRelation rel : relobj.getRelations()) {
			try {
				boolean v = abapProc.eval(rel, m_evalContext, propClass, RelType.Precondition);
				if (Constants.OCD_REL_DEBUG >= 3) {
					log().info("precondition for %s: %s", prop.getPropId(), v);
				}
		        if (!v) {
		        	valid = false;
		        	break;
		        }
			}
			catch (EvalException e) {
				log().warn(e.getMessage());
			}
		}
		
		return valid;
	}
	
	private void getPricesForLevel(final PriceData prices, final PriceLevel level) 
		throws DataAccessException
	{
	    // base price
	    VarCond basePrice = new VarCond();
	    // An empty VarCond looks up the unconditioned price of this level.
	    addPriceItem(prices, level, basePrice);
	      
	    // additional price for variant conditions
	    final List<VarCond> varconditions = prices.getVariantConditions();
		
		// Then one lookup per collected variant condition, in collection order.
		for (final VarCond varcondition : varconditions) {
			addPriceItem(prices, level, varcondition);
		}
	}
	
	/**
	 * Looks up today's prices for one variant condition and level, and adds or fills price items.
	 * OCD 4 and later use sales and purchase prices; older data use gross, net and purchase
	 * prices.
	 */
	private
	void addPriceItem(final PriceData prices, final PriceLevel level, final VarCond vc)
		throws DataAccessException
	{
		final boolean isOCD4 = 
			m_prodDb.getOCDVersion().compare(4, 0) >= 0;
		
		final String articleId = m_article.getArticleId();
		final String varCondId = vc.getVarCondId();
		final DateTime today = DateTime.today();
		
		Currency cy = prices.getCurrency();
		
		final OCDPrice grossPrice;
		final OCDPrice netPrice;
		final OCDPrice salesPrice;
		
		if (isOCD4) {
			grossPrice = netPrice = null;
			salesPrice = m_prodDb.lookupPrice(articleId, varCondId, PriceType.Sales, level, cy, today);
			
			// When no currency is set yet, the first absolute price found fixes it for PriceData
			// and for the later lookups, e.g. an absolute gross price in CHF makes the net and
			// purchase lookups use CHF.
			if (cy == null) {
				if (salesPrice != null && salesPrice.isAbsolute()) {
					cy = salesPrice.getCurrency();
					prices.setCurrency(cy);
				}
			}
		}
		else {
			salesPrice = null;
			grossPrice = m_prodDb.lookupPrice(articleId, varCondId, PriceType.GrossSales, level, cy, today);
			
			if (cy == null) {
				if (grossPrice != null && grossPrice.isAbsolute()) {
					cy = grossPrice.getCurrency();
					prices.setCurrency(cy);
				}
			}
			
			netPrice = m_prodDb.lookupPrice(articleId, varCondId, PriceType.NetSales, level, cy, today);

			if (cy == null) {
				if (netPrice != null && netPrice.isAbsolute()) {
					cy = netPrice.getCurrency();
					prices.setCurrency(cy);
				}
			}
		}
		
		final OCDPrice purchasePrice = 
			m_prodDb.lookupPrice(articleId, varCondId, PriceType.Purchase, level, cy, today);
		
		if (cy == null) {
			if (purchasePrice != null && purchasePrice.isAbsolute()) {
				prices.setCurrency(purchasePrice.getCurrency());
			}
		}
		
		// With no price of any type this condition adds no item.
		if (salesPrice == null && grossPrice == null && netPrice == null && purchasePrice == null)
		{
			if (Constants.OCD_REL_DEBUG >= 2) {
				if (vc.getVarCondId().isEmpty())
					log().info("no unconditioned price found at level %s",
						OCDPrice.levelToString(level)
					);
				else
					log().info("no price found for VARCOND '%s' at level %s",
						vc.getVarCondId(),
						OCDPrice.levelToString(level)
					);
			}
			
			// neither sales nor purchase price found -> no items
			return;
		}
		
		// OCD 4 data has two price types to handle, older data three, which bounds the loop below.
		final int numPriceTypes = isOCD4 ? 2 : 3;
		final ArrayList<PriceItem> units = new ArrayList<>(numPriceTypes);
		
		// Purchase is handled first, then sales or gross, then net.
		for (int i = 0; i < numPriceTypes; ++i) {
			final OCDPrice ocdprice;
			
			switch (i) {
				case 0:
					ocdprice = purchasePrice;
					break;
				case 1:
					ocdprice = isOCD4 ? salesPrice : grossPrice;
					break;
				case 2:
					ocdprice = netPrice;
					break;
				default:
					ocdprice = null;
			}
			
			if (ocdprice == null) {
				continue;
			}
			
			if (Constants.OCD_REL_DEBUG != 0) {
				String msg;
				if (vc.getVarCondId().isEmpty()) {
					msg = "unconditioned price: ";
				}
				else {
					msg = String.format("price for VARCOND '%s': ", vc.getVarCondId());
				}
				msg += String.format("level=%s, type = %s, rule=%s, value=%s",
					OCDPrice.levelToString(ocdprice.getLevel()),
					OCDPrice.typeToString (ocdprice.getType()),
					OCDPrice.calcRuleToString(ocdprice.getCalcRule()),
					ocdprice.getValue().toString()
				);
				log().info(msg);
			}
			
			// find or create item
			final String textId = ocdprice.getTextId();
			// Prices sharing a text ID fill the same PriceItem, e.g. a purchase and a sales price
			// with one text ID end in one item.
			PriceItem item = null;
			
			for (final PriceItem u : units) {
				if (u.getTextId().equals(textId)) {
					item = u;
					break;
				}
			}
			
			if (item == null) {
				 item = new PriceItem(m_prodDb, vc, level, textId);
				 units.add(item);
				 prices.addPriceItem(item);
			}
			
			// handle prices
			switch (i) {
				// Each price is stored in its item through the setter for its type, with PriceData
				// passed along.
				case 0:
					item.setPurchase(prices, ocdprice);
					break;
				case 1:
					if (isOCD4) {
						item.setSales(prices, ocdprice);
					}
					else {
						item.setGrossSales(prices, ocdprice);
					}
					break;
				case 2:
					item.setNetSales(prices, ocdprice);
					break;
			}
		}
	}
	
	/**
	 * Turns properties in position order into ObjectProp entries: hidden ones as undefined with
	 * state -1, others with their current value and state 1. A null scheme includes every property
	 * and hidden ones.
	 */
	private
	List<ObjectProp> prepareValues4VarCode(final CodeScheme codeScheme)
	{
		final List<Property> sortedProps = getSortedProperties();
		ArrayList<ObjectProp> result = new ArrayList<>(sortedProps.size());
		
		boolean all = false;
		boolean showHidden;
		
		if (codeScheme == null) {
			// all properties, hidden ones included
			all = true;
			showHidden = true;
		}
		else
		{
			// Complete schemes never include hidden properties; other schemes follow the scheme's
			// show-hidden setting.
			showHidden = codeScheme.getType() == CodeSchemeType.Complete
			                ? false
			                : codeScheme.getShowHidden();
		}
		
		for (final Property prop : sortedProps) {
			if (!all && prop.getScope() != PropScope.Config) {
				continue;
			}
			
			if (!showHidden && prop.hasBeenHidden()) {
				continue;
			}
			
			final PropId propId = prop.getPropId();
			final ObjectProp objProp;
			
			if (prop.hasBeenHidden()) {
				objProp = new ObjectProp(propId, PropValue.UNDEFINED, -1);
			}
			else {
				final PropValue pval = prop.getCurrentValue();
				objProp = new ObjectProp(propId, pval, 1);
			}
			
			result.add(objProp);
		}
		
		return result;
	}
	
	/**
	 * Complete schemes write "Class.Name=Value" entries joined by ';', with undefined values as
	 * VOID. Other schemes write only the values, joined by the value separator. Hidden entries
	 * become a run of invisible characters as wide as the property.
	 */
	private
	String buildStandardVarCode(final List<ObjectProp> props, final CodeScheme codeScheme)
	{
	    final CodeSchemeType codeSchemeType = codeScheme.getType();
		
		final String valueSep = codeScheme.getValueSep();
		final char invisChar = codeScheme.getInvisibleChar();
		
		final StringBuilder sb = new StringBuilder(128);
		
		boolean firstItem = true;

		String valueText;
		
		for (final ObjectProp prop : props) {
			final PropId propId = prop.getPropId();
			final Property impl = m_props.get(propId);
			if (impl == null) {
				continue;
			}
			
			// Width-long invisible characters keep the positions of later fixed-width values
			// intact.
			if (prop.getPropState() == -1) {
				char[] whitespace = new char[impl.getWidth()];
				Arrays.fill(whitespace, invisChar);
				
				valueText = new String(whitespace);
			}
			else {
				PropValue val = prop.getValue(impl);
				
				if (codeSchemeType == CodeSchemeType.Complete && val.isUndefined()) {
					valueText = "VOID";
				}
				else {
					valueText = val.format(impl.getOCDProperty(), codeScheme);
				}
			}
			
			if (firstItem) {
				firstItem = false;
			}
			else if (codeSchemeType == CodeSchemeType.Complete) {
				sb.append(';');
			}
			else {
				sb.append(valueSep);
			}
			
			if (codeSchemeType != CodeSchemeType.Complete) {
				sb.append(valueText);
				continue;
			}
			
			sb
				.append(propId.propClass())
				.append('.')
				.append(propId.propName())
				.append('=')
			;

			// Values containing '"' or ';' are quoted with inner quotes doubled, e.g. a"b;c
			// becomes "a""b;c", which parseCompleteVariantCode reads back.
			if (Strings.gFindFirstOf(valueText, "\";") == -1) {
				sb.append(valueText);
				continue;
			}
			
			// quote the value, doubling contained quotes
			sb.append('"');
			final int repCount = valueText.length();
			
			for (int i = 0; i < repCount; ++i) {
				final char c = valueText.charAt(i);
				
				if (c == '"') {
					sb.append('"');
				}
				
				sb.append(c);
			}
			sb.append('"');
		}
		
		return sb.toString();
	}
	
	/**
	 * Concatenates the scheme's fields: delimiters as they are, property fields formatted through
	 * the scheme, or as invisible characters of the property's width when hidden.
	 */
	private
	String userDefinedFinalArticleSpec(final CodeScheme codeScheme)
		throws CodeSchemeException
	{
		final List<CodeScheme.Field> fields = codeScheme.parseScheme(this);
		final char invisChar = codeScheme.getInvisibleChar();
		final StringBuilder sb = new StringBuilder(128);
		
		for (final CodeScheme.Field field : fields) {
			if (field.isDelimiter()) {
				sb.append(field.getDelimiter());
			}
			else {
				final Property prop = field.getProperty();
				final PropId   propId = prop.getPropId();
				final String valtxt;
				
				if (prop.hasBeenHidden()) {
					final char[] whitespace = new char[prop.getWidth()];
					Arrays.fill(whitespace, invisChar);
					
					valtxt = new String(whitespace);
				}
				else {
					valtxt = prop.getCurrentValue().format(
						prop.getOCDProperty(), codeScheme
					);
				}
				
				sb.append(valtxt);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Parses a complete variant code of the form PropClass.PropName=Value;...
	 */
	private
	List<ObjectProp> parseCompleteVariantCode(final String varCode)
		throws InvalidVariantCodeException
	{
		final ArrayList<ObjectProp> props = new ArrayList<>(16);
		
		boolean error = false;
		final int maxIdx = varCode.length();
		
		int markIdx, pos, nextpos = -1;
		
		// Each pass consumes one "Class.Name=Value" entry; nextpos points after its ';' or at the
		// end. An empty code yields an empty list.
		for (pos = 0; pos < maxIdx; pos = nextpos) {
			String propText;
			String valueText;
			final PropId propId;
			
			// search for PropClass
			markIdx = varCode.indexOf('.', pos);
			// A missing '.' or an empty class name ends parsing with an error.
			if (markIdx == -1 || markIdx == pos) {
				error = true;
				break;
			}
			
			propText = varCode.substring(pos, markIdx);
			// skip '.'
			pos = markIdx + 1;
			
			// search for PropertyName
			markIdx = varCode.indexOf('=', pos);
			if (markIdx == -1 || markIdx == pos) {
				error = true;
				break;
			}
			
			propId = new PropId(propText, varCode.substring(pos, markIdx));
			// skip '='
			pos = markIdx + 1;
			
			// search PropertyValue
			if (pos == maxIdx || varCode.charAt(pos) != '"') {
				// Unquoted values run up to the next ';' or the end of the code.
				markIdx = varCode.indexOf(';', pos);
				if (markIdx != -1) {
					// skip ';'
					nextpos = markIdx + 1;
				}
				else {
					markIdx = maxIdx;
			        nextpos = maxIdx;
				}
				
				valueText = varCode.substring(pos, markIdx);
			}
			else {
				// PropValue surrounded by doublequotes
				valueText = "";
				// skip '"'
				++pos;
				
				// Example: the value "a""b" is read as a, then the doubled quote adds a single
				// '"', then b up to the closing quote, giving a"b.
				do {
					markIdx = varCode.indexOf('"', pos);
					if (markIdx == -1) {
						// no terminating quote for PropValue
						error = true;
						break;
					}
					
					nextpos = markIdx + 1;
					
					if (nextpos >= maxIdx || varCode.charAt(nextpos) != '"') {
						// we have a termination quote here
						break;
					}
					
					// doubled quote: append chars including one '"'
					valueText += varCode.substring(pos, nextpos);
					
					// skip second '"'
					pos = nextpos + 1;
				}
				while (true);
				
				if (error) {
					break;
				}
				
				valueText += varCode.substring(pos, markIdx);
				pos = nextpos;
				
				// After a closing quote only ';' or the end may follow; anything else sets error.
				if (
						pos < maxIdx &&
				        (error = varCode.charAt(pos) != ';')
				) {
						break;
				}
				
				nextpos = pos + 1;
			}

			// unknown properties are skipped
			final Property prop = m_props.get(propId);
			// Unknown properties and unconvertible values are logged and skipped without failing
			// the code.
			if (prop == null) {
				log().warn(
					"unknown property '%s' in variant code of article '%s' in '%s'",
					propId, getArticleId(), m_prodDb.getPackageId()
				);
				continue;
			}
			
			OCDProperty ocdProp = prop.getOCDProperty();
			// The literal VOID, quoted or not, means an undefined value.
			if (valueText.equals("VOID")) {
				props.add(new ObjectProp(propId, PropValue.UNDEFINED, 1));
			}
			else {
				PropValue value = ocdProp.convertToPropValue(valueText);
				if (value == null) {
					log().warn(
						"invalid property value '%s' for property '%s' in variant code of article '%s' in '%s'",
						valueText, propId,
						getArticleId(), m_prodDb.getPackageId()
					);
					continue;
				}
				
				props.add(new ObjectProp(propId, value, 1));
			}
		}
		
		// Any syntax error rejects the whole code; entries parsed before it are discarded.
		if (error) {
			throw new InvalidVariantCodeException(
				"invalid complete variant code '%s'", varCode
			);
		}
		
		return props;
	}
	
	/**
	 * Reads each configurable property's value in position order, at a fixed width or, when
	 * trimmed, up to the separator. All invisible or all unselect characters mark hidden or
	 * undefined. Incomplete codes are logged and parsing stops; misplaced separators or leftover
	 * characters throw.
	 */
	private
	List<ObjectProp> parseValuesOnlyVariantCode(
		final String          varCode,
		final CodeScheme      codeScheme
	) throws CodeSchemeException,
		     InvalidVariantCodeException,
		     DataAccessException,
		     EvalException
	{
		final ArrayList<ObjectProp> props = new ArrayList<>(16);
		
		final String  valueSep = codeScheme.getValueSep();
		final boolean showHidden  = codeScheme.getShowHidden();
		
		final char    invisChar  = codeScheme.getInvisibleChar();
		final char    unselChar  = codeScheme.getUnselectChar();
		final boolean trim       = codeScheme.getTrim();
		
		// Trimmed values are found by searching for the separator, which needs one.
		if (trim && valueSep.isEmpty()) {
			throw new CodeSchemeException(
					"code scheme of article '%s' uses empty value separator and " +
					"trimmed property values", getArticleId()
			);
		}
		
		try {
			// hidden properties are not part of the variant code, so their hidden state
			// has to be re-evaluated while parsing
			final boolean revalidHiddenProps = !showHidden;
			
			// The context is only needed when hidden properties have to be recomputed; the finally
			// block clears it in any case.
			if (revalidHiddenProps) {
				m_evalContext = getMultiLevelContext(ReadOnlyMode.None);
			}
			
			final List<Property> sortedProps = getSortedProperties();
			
			boolean error = false;
			
			// set whenever a value changes, so the relations are evaluated again on demand
			boolean needReval = true;
			boolean evalToggle = true;

			int pos = 0;
			
			final int maxIdx = varCode.length();
			
			for (final Property prop : sortedProps) {
				if (prop.getScope() != PropScope.Config) {
					continue;
				}
				
				final OCDProperty prop_def = prop.getOCDProperty();
				final PropId      propId   = prop_def.getPropId();
				
				// When a value changed since the last pass, relations are re-evaluated silently
				// without constraints or value preconditions, with a full reset only the first
				// time. Properties then invalid are skipped and consume no characters.
				if (revalidHiddenProps && prop.mayBeHiddenByPreCond()) {
					if (needReval) {
						needReval = false;
						
						int rflags = ERF_SILENT;
						
						if (evalToggle) {
							rflags |= ERF_INIT;
							evalToggle = false;
						}
						rflags |= ERF_NO_CONSTRAINTS;
						rflags |= ERF_NO_PROP_VALUE_PRE_CONDS;
						
						evalRelations(rflags);
					}
					
					if (!m_evalContext.isVarValid(propId)) {
						continue;
					}
				}

				final int width = prop.getWidth();
				
				final boolean preAndAppendedVoid = 
						prop.getType() == PropType.Char 
					 && prop.additionalValues();

				int markPos;
				
				// An exhausted code leaves an empty value for Char properties with additional
				// values; otherwise a warning is logged and the remaining properties stay
				// unparsed.
				if (pos == maxIdx) {
					if (!preAndAppendedVoid) {
						incompleteVariantCode(varCode);
						break;
					}
					markPos = pos;
				}
				else if (!trim) {
					// Example: width 3, separator "," and code "RD ,12" give "RD " for this
					// property; the separator at index 3 is checked and parsing moves on at index
					// 4.
					markPos = pos + width;
					if (markPos > maxIdx) {
						markPos = maxIdx;
					}
				}
				else { /* if (trim) */ 
					markPos = varCode.indexOf(valueSep, pos);
					if (markPos == -1) {
						markPos = maxIdx;
					}
					
					// An empty trimmed value is an error unless the property accepts additional
					// values.
					if (markPos == pos && !preAndAppendedVoid) {
			            error = true;
			            break;
			        }
				}
				
				String pvtext = varCode.substring(pos, markPos);
				pos = markPos;
				
				// Untrimmed codes must have the separator exactly at the end of the fixed-width
				// field.
				if (markPos < maxIdx && !valueSep.isEmpty()) {
					if (!trim && !varCode.regionMatches(pos, valueSep, 0, valueSep.length())) {
						error = true;
						break;
					}
					pos += valueSep.length();
				}
				
				// A field made only of invisible characters means hidden (state -1), and only when
				// the scheme shows hidden properties; all unselect characters mean undefined.
				// Either case is dropped when the characters form a known value.
				if (pvtext.length() == width) {
			    	if (showHidden && Strings.gFindFirstNotOf(pvtext, invisChar) == -1
			    			&& !isInvisibleCharConflict(prop_def, pvtext, invisChar)) {
						props.add(new ObjectProp(propId, PropValue.UNDEFINED, -1));
						continue;
					}
			    	
			    	if (Strings.gFindFirstNotOf(pvtext, unselChar) == -1
			    			&& !isUnselectCharConflict(prop_def, pvtext, unselChar)) {
				        props.add(new ObjectProp(propId, PropValue.UNDEFINED, 1));

				        // Clearing the context value keeps later precondition checks consistent
				        // with the parsed code.
				        if (revalidHiddenProps && !m_evalContext._getVarValue(propId).isUndefined()) {
				            m_evalContext.setVarValueToUndefined(propId);
				            needReval = true;
				        }
				        continue;
					}
				}
				
				// Fixed-width fields are padded with spaces, which are dropped before conversion;
				// an all-space field becomes "".
				if (!trim) {
					// remove trailing whitespace
					int len = Strings.gFindLastNotOf(pvtext, ' ');
					
					if (len == -1) {
						pvtext = "";
					}
					else {
						pvtext = pvtext.substring(0, len + 1);
					}
				}
				
				// Unconvertible values are logged and skipped; their characters are already
				// consumed.
				final PropValue pval = prop_def.convertToPropValue(pvtext);
				if (pval == null) {
					log().warn(
						"invalid property value '%s' for property '%s' in variant code of article '%s' in '%s'",
						pvtext, propId,
						getArticleId(), m_prodDb.getPackageId()
					);
					continue;
				}
				
				props.add(new ObjectProp(propId, pval, 1));

				// The context gets the parsed value, so preconditions of later properties see it.
				if (revalidHiddenProps && !m_evalContext._getVarValue(propId).equals(pval)) {
					m_evalContext.setVarValue(propId, pval);
					needReval = true;
				}
			} // end for
			
			// Characters left after the last property, like separator errors, end in
			// InvalidVariantCodeException.
			if (pos != maxIdx) {
				// invalid characters at end of variant code
				error = true;
			}
			
			if (error) {
				invalidVariantCode(varCode);
			}
			
			return props;
		}
		finally {
			m_evalContext = null;
		}
	}
	
	/**
	 * When final article numbers are complete, the code is parsed as a user-defined spec.
	 * Otherwise only the values-only part after the first '@' is parsed, and the part before it is
	 * ignored. A missing '@' logs and falls back to the whole-spec parse.
	 */
	private List<ObjectProp> parseUserDefinedVariantCode(
		final String     varCode,
		final CodeScheme codeScheme
	) throws CodeSchemeException, 
	         InvalidVariantCodeException,
	         DataAccessException,
	         EvalException
	{
		try {
            if (m_prodDb.getFinalArtNrIsComplete()) {
              return parseUserDefinedFinalArticleSpec(varCode, codeScheme);
            }

            int markIdx = varCode.indexOf('@');
            if (markIdx == -1) {
            	log().warn(
            		"appended standard variant code missing in user defined " +
            		"variant code of article '%s' in '%s'",
            		getArticleId(), m_prodDb.getPackageId()
            	);
               return parseUserDefinedFinalArticleSpec(varCode, codeScheme);
            }

            String stdFormVariantCode = varCode.substring(markIdx + 1);

            CodeScheme stdCodeScheme = codeScheme.clone();
            stdCodeScheme._setValuesOnly();

            return parseValuesOnlyVariantCode(stdFormVariantCode, stdCodeScheme);
          }
          catch (final InvalidFinalArticleSpecException e) {
              // Spec errors from the user-defined parse are reported as variant code errors that
              // keep the cause.
              throw new InvalidVariantCodeException(e,
            	  "invalid user defined variant code"
              );
          }
	}
	
	/**
	 * Walks the scheme's fields in order: delimiters must match literally, and property fields are
	 * read at a fixed width or, when trimmed, up to the next delimiter. Example with fields COL
	 * (width 3), "-" and SIZE (width 2), untrimmed: "RED-12" gives COL "RED" and SIZE "12", ending
	 * at index 6, the full length.
	 */
	private
	List<ObjectProp> parseUserDefinedFinalArticleSpec(
			final String finalArtNr,
			final CodeScheme codeScheme
	) throws CodeSchemeException, InvalidFinalArticleSpecException, DataAccessException
	{
	    // parse final article spec string
	    List<CodeScheme.Field> fields = codeScheme.parseScheme(this);
	    final char invisChar = codeScheme.getInvisibleChar();
	    final char unselChar = codeScheme.getUnselectChar();
	    final boolean trim = codeScheme.getTrim();
	    
	    int pos = 0;
	    
	    final int maxIdx  = finalArtNr.length();
	    final int maxIter = fields.size();
		
	    final ArrayList<ObjectProp> list = new ArrayList<>(16);
		for (int i = 0; i < maxIter; ++i) {
			final CodeScheme.Field field = fields.get(i);
			
			// A mismatched delimiter throws InvalidFinalArticleSpecException through
			// invalidFinalArticleSpec.
			if (field.isDelimiter()) {
				String delim = field.getDelimiter();
				if (!finalArtNr.regionMatches(pos, delim, 0, delim.length())) {
					invalidFinalArticleSpec(finalArtNr);
				}
				pos += delim.length();
			}
			else {
				final Property prop = field.getProperty();
				final OCDProperty ocd = prop.getOCDProperty();
				final PropId  propId = ocd.getPropId();
				final int width = ocd.getWidth();
				boolean preAndAppendedVoid = 
					prop.getType() == PropType.Char 
				  && prop.additionalValues();

				int markPos;
				
				// Running out of characters is only logged, and parsing stops, unless the property
				// accepts additional values.
				if (pos == maxIdx) {
					if (!preAndAppendedVoid) {
						incompleteFinalArticleSpec(finalArtNr);
						break;
					}
					markPos = pos;
				}
				else if (!trim) {
					markPos = pos + width;
					if (markPos > maxIdx) {
						markPos = maxIdx;
					}
				}
				else if (i + 1 == maxIter) {
					// A trimmed last field takes the rest of the spec.
					markPos = maxIdx;
				}
				else { /* if (trim) */
					// Trimmed fields need a delimiter after them to find their end; two property
					// fields in a row cannot be split and throw CodeSchemeException.
					final CodeScheme.Field nextField = fields.get(i + 1);
					if (!nextField.isDelimiter()) {
						throw new CodeSchemeException(
								"unable to parse final article spec of article " +
								"'%s' with trimming enabled and two consecutive " +
								"property value fields.",
							getArticleId()
						);
					}
					
					markPos = finalArtNr.indexOf(nextField.getDelimiter(), pos);
					if (markPos == -1) {
						invalidFinalArticleSpec(finalArtNr);
					}
					
					if (markPos == pos && !preAndAppendedVoid) {
						invalidFinalArticleSpec(finalArtNr);
			        }
				}
				
			    String pvtext = finalArtNr.substring(pos, markPos);
				pos = markPos;
				
				// Unlike the values-only parser, invisible characters mark a hidden property here
				// regardless of any show-hidden setting.
				if (pvtext.length() == width) {
					if (Strings.gFindFirstNotOf(pvtext, invisChar) == -1
							&& !isInvisibleCharConflict(ocd, pvtext, invisChar)) {
						list.add(new ObjectProp(propId, PropValue.UNDEFINED, -1));
						continue;
			        }
					
					if (Strings.gFindFirstNotOf(pvtext, unselChar) == -1
							&& !isUnselectCharConflict(ocd, pvtext, unselChar)) {
					    list.add(new ObjectProp(propId, PropValue.UNDEFINED, 1));
					    continue;
					}
				}
				
				if (!trim) {
					// remove trailing whitespace
					int len = Strings.gFindLastNotOf(pvtext, ' ');
					
					if (len == -1) {
						pvtext = "";
					}
					else {
						pvtext = pvtext.substring(0, len + 1);
					}
				}

				PropValue pval = ocd.convertToPropValue(pvtext);
			    if (pval == null) {
			    	log().warn(
			    		"invalid property value '%s' for property '%s' in final article spec of article '%s' in '%s'",
			    		pvtext, propId,
			    		getArticleId(), m_prodDb.getPackageId()
			    	);
			    	continue;
			    }
				
				list.add(new ObjectProp(propId, pval, 1));
			}
		} // end for
		
		// Characters left after the last field make the spec invalid.
		if (pos != maxIdx) {
			invalidFinalArticleSpec(finalArtNr);
		}
		
		return list;
	}

	/**
	 * Logs the incomplete code; parsing continues with what was read.
	 */
	private
	void incompleteVariantCode(final String varCode)
	{
		log().warn(
			"article '%s' in '%s' has incomplete variant code '%s'",
			getArticleId(), m_prodDb.getPackageId(),
			varCode
		);
	}
	
	/**
	 * Always throws; callers use it to reject the whole variant code.
	 */
	private
	void invalidVariantCode(final String varCode) throws InvalidVariantCodeException
	{
		throw new InvalidVariantCodeException(
			"article '%s' in '%s' has invalid variant code '%s'",
			getArticleId(), m_prodDb.getPackageId(),
			varCode
		);
	}
	
	/**
	 * Logs only; the caller keeps the fields parsed so far.
	 */
	private
	void incompleteFinalArticleSpec(final String finalArticleSpec)
	{
		log().warn(
			"article '%s' in '%s' has incomplete final article spec '%s'",
			getArticleId(), m_prodDb.getPackageId(),
			finalArticleSpec
		);
	}
	
	/**
	 * Always throws, so code after a call is reached only when the spec is valid.
	 */
	private
	void invalidFinalArticleSpec(final String finalArticleSpec)
		throws InvalidFinalArticleSpecException
	{
		throw new InvalidFinalArticleSpecException(
			"article '%s' in '%s' has invalid final article spec '%s'",
			getArticleId(), m_prodDb.getPackageId(),
			finalArticleSpec
		);
	}
	
	/**
	 * A run of invisible characters can only be a real value when the character is an ASCII
	 * letter, digit or '_'. Then a known value such as "XXX" with invisible char 'X' is treated as
	 * a value, and the conflict is logged.
	 */
	private
	boolean isInvisibleCharConflict(
		final OCDProperty prop, final String value, final char invisChar
	) throws DataAccessException {
		if (CType.isAsciiAlNum(invisChar) || invisChar == '_') {
			if (prop.isKnownValue(value)) {
				log().warn(
					"InvisibleChar='%c' for article '%s' in '%s' conflicts with " +
						"valid value '%s' of property '%s'",
					invisChar, getArticleId(), m_prodDb.getPackageId(),
					value, prop.getPropId()
				);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Same check as for the invisible character, applied to the unselect character.
	 */
	private
	boolean isUnselectCharConflict(
		final OCDProperty prop, final String value, final char unselectChar
	) throws DataAccessException {
		if (CType.isAsciiAlNum(unselectChar) || unselectChar == '_') {
			if (prop.isKnownValue(value)) {
				log().warn(
					"UnselectChar='%c' for article '%s' in '%s' conflicts with " +
						"valid value '%s' of property '%s'",
					unselectChar, getArticleId(), m_prodDb.getPackageId(),
					value, prop.getPropId()
				);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns a new list sorted by position on each call, so callers may change it without
	 * touching m_props.
	 */
	private List<Property> getSortedProperties()
	{
		final List<Property> props = new ArrayList<>(m_props.values());
		Collections.sort(props, Property.COMP_POS);
		return props;
	}
	
	/**
	 * Logs the header, then one line per property, e.g. "C.COL RED [ <4 values> ] BLUE [BLUE, RED]
	 * restr !opt", where '!' marks a flag that is false.
	 */
	private 
	void printPropDefHash(final String header)
	{
		log().info(header);

		final StringBuilder sb = new StringBuilder(80);
		for (final Property prop : m_props.values()) {
			
			sb.setLength(0);
			sb.append(prop.getPropId()).append(' ').append(prop._getDefaultValue());
			
			sb
				.append(" [ <")
				.append(prop.getAllValues().size())
				.append(" values> ]")
			;
			
			sb.append(' ').append(prop._getCurrentValue());
			sb.append(" [");
			
			boolean first = true;
			for (PropValue val : prop.getCurrentValues()) {
				if (first) {
					first = false;
				}
				else {
					sb.append(", ");
				}
				sb.append(val);
			}
			
			sb.append(']');
			
			sb
				.append(prop.isRestrictable() ? " " : " !")
				.append("restr")
			;
			
			sb
				.append(prop.isOptional() ? " " : " !")
				.append("opt")
			;
			
			log().info(sb.toString());
		}
	}
	
	/**
	 * First effective language of the project, or of the session locale when no project exists; an
	 * empty list makes get(0) throw.
	 */
	private String getPrimaryLanguage() 
	{
		final IProject proj = getProject();
		final List<String> langList = proj != null
			  ? proj.getEffectiveLanguages()
			  : m_session.getLocale().getEffectiveProductDataLanguages();
		return langList.get(0);
	}
	
	/**
	 * No items give "", a single item is returned as it is, and more items are joined with c.
	 */
	private static String concat(final List<String> list, final char c) {
		final int n = list.size();
		
		if (n == 0) {
			return "";
		}
		if (n == 1) {
			return list.get(0);
		}
		
		final StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < n; ++i) {
			if (i != 0) {
				sb.append(c);
			}
			
			sb.append(list.get(i));
		}

		return sb.toString();
	}
	
	/**
	 * Message texts are translated in the scope of this class.
	 */
	private static MsgStr i18n(String text) { return Translator.i18n(Configuration.class, text); }
	
	/**
	 * Bit flags for evalRelations that combine with |, e.g. ERF_INIT | ERF_SILENT is 0x3.
	 */
	private static final int ERF_INIT = 0x0001;
	private static final int ERF_SILENT = 0x0002;
	private static final int ERF_NO_CONSTRAINTS = 0x0004;
	private static final int ERF_NO_PROP_VALUE_PRE_CONDS = 0x0008;
	
	/**
	 * Shared immutable empty lists set on properties whose context variable is invalid.
	 */
	private static final List<PropValue> EMPTY_VALUE_LIST
		= Collections.emptyList();
	private static final List<OCDPropInterval> EMPTY_INTERVAL_LIST
		= Collections.emptyList();
	
	private static final class PreselPropData
	{
		final Property prop;
		final int      propIdx;
		final PropValue      value;
		
		PreselPropData(final Property prop, final int propIdx, final PropValue value)
		{
			this.prop = prop;
			this.propIdx = propIdx;
			this.value = value;
		}
	}
	
	/**
	 * Initialized means values are at defaults, Changed means values changed since the last
	 * evaluation, and Evaluated means relation results are current; Undefined is the state before
	 * initialization and after a consumed save.
	 */
	enum EvalState {
		Undefined,
		Initialized,
		Evaluated,
		Changed
	}
	
	private final ISession   m_session;
	/**
	 * May be null; getProject then uses the session's current project.
	 */
	private final IProject     m_project;
	private final OCDProductDb     m_prodDb;
	private final OCDArticle       m_article;
	/**
	 * Holds this configuration's clones of the article properties, keyed by PropId and filled by
	 * initialize.
	 */
	private final HashMap<PropId, Property> m_props;
	private EvalState              m_evalState;
	/**
	 * Valid only while an outermost save is open; restoreValues puts it back into m_evalState.
	 */
	private EvalState              m_savedEvalState;
	/**
	 * Depth of open saves; only the outermost save holds snapshots.
	 */
	private int m_nestedSaves;
	/**
	 * Non-null only during evaluation, price lookup or values-only parsing; each user sets it and
	 * clears it in a finally block.
	 */
	private EvalContext       m_evalContext;
	/**
	 * Price cache flag, currency and result; evaluateRelations clears all three, and
	 * getArticlePrice fills them, null results included.
	 */
	private boolean            m_articlePriceValid;
	private Currency m_articlePriceCurrency;
	private Pair<IPriceItem,List<? extends IPriceItem>> m_articlePrice;
	
}
