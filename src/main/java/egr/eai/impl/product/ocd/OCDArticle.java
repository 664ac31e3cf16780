/*
 * Models one article of an OCD product database. The database sets its scalar attributes through
 * the underscore setters. Property classes, properties, base values and a property-name-to-class
 * map are loaded lazily on first use by synchronized ensure methods, in that dependency order.
 * getAllProperties(config, class) turns each database property of one class into a configuration
 * Property, choosing default value, edit spec, value list and scope from the property's type,
 * scope, restrictability and the article's base values.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

//
// ####################
// CLASS OCDArticle
// ####################
//
final class OCDArticle
	extends Object
{
// cache key member class code start
static final class CacheKey
	{
	/**
	 * Key identity is the product database by reference plus the article id by value; equals and
	 * hashCode use the same two fields, so they stay consistent.
	 */
	private final OCDProductDb m_prodDb;
	private final String m_articleId;

	CacheKey(OCDProductDb prodDb, String articleId){
		super();
		assert prodDb != null;
		assert articleId != null;
		m_prodDb = prodDb;
		m_articleId = articleId;
		}

	@Override
	public boolean equals(final Object obj){
		if (obj instanceof CacheKey){
			final CacheKey that = (CacheKey)obj;
			return (m_prodDb == that.m_prodDb) && m_articleId.equals(that.m_articleId);
			}
		else {
			return false;
			}
		}

	@Override
	public int hashCode(){
		// Combines both field hashes with the multiplier 89, seeded with 5: hash = (89*5 +
		// h(db))*89 + h(id).
		int hash = 5;
		hash = 89 * hash + m_prodDb.hashCode();
		hash = 89 * hash + m_articleId.hashCode();
		return hash;
		}
	}

// property class class start
private static final class PropClass {
	/**
	 * Ordering key: _insertPropertyClass keeps the list sorted by classPos ascending.
	 */
	private final String name;
	private final int classPos;
	/**
	 * Offset added to each property position of this class; set in ensureAllPropsValid from the
	 * largest positions of the preceding classes.
	 */
	private int propPosBase;
	private final String textId;
	private final int relObjId;
	/**
	 * Filled in ensureAllPropsValid from the database; stays null when the database returned none
	 * for this class.
	 */
	private OCDPropertyClass props;
	/**
	 * Per-language text cache. Entries are never changed in place; setText builds a larger array
	 * and assigns it in one write, so readers always iterate a complete array.
	 */
	private volatile Pair<String, String>[] m_textByLang;

	PropClass(String name, int classPos, String textId, int relObjId){
		super();
		assert name != null;
		assert textId != null;
		this.name = name;
		this.classPos = classPos;
		this.propPosBase = 0;
		this.textId = textId;
		this.relObjId = relObjId;
		}

	@SuppressWarnings({"unchecked", "rawtypes"})
	String getText(final String lang){
		// Linear search over the cached pairs; null means no text is cached for the language,
		// including when nothing was ever cached.
		Pair[] var = m_textByLang;
		if (var != null){
			final int count = var.length;
			for (int i = 0; i < count; i++){
				final Pair<String, String> pair = var[i];
				if (pair.getFirst().equals(lang)) return pair.getSecond();
				}
			}
		return null;
		}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void setText(final String lang, final String text){
		assert IDCheck.isValidISOLanguageCode(lang);
		assert text != null;
		// The first text creates a one-element array. A language already present returns
		// unchanged, and the assert expects the same text. Otherwise the array grows by one, e.g.
		// [de] plus en gives [de, en].
		Pair[] var = m_textByLang;
		if (var == null){
			var = newStringPairArray(1);
			var[0] = new Pair(lang, text);
			}
		else {
			final int count = var.length;
			for (int i = 0; i < count; i++){
				final Pair<String, String> pair = var[i];
				if (pair.getFirst().equals(lang)){
					assert pair.getSecond().equals(text);
					return;
					}
				}
			final Pair[] newVar = newStringPairArray(count + 1);
			System.arraycopy(var, 0, newVar, 0, count);
			newVar[count] = new Pair(lang, text);
			var = newVar;
			}
		m_textByLang = var;
		}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Pair<String, String>[] newStringPairArray(final int length){
		return new Pair[length];
		}
	}

private final OCDProductDb m_prodDb;
private final String m_articleId;
private ArticleType m_articleType;
private String m_manuId;
private String m_seriesId;
private String m_shortTextId;
private String m_longTextId;
private int m_relObjId;
private int m_fastSupply;
private String m_orderUnit;
private String m_schemeId;
/**
 * Each valid flag guards one lazily filled cache; it is set only after its fill completes.
 */
private boolean m_propClassesValid;
private final ArrayList<PropClass> m_propClasses;
private boolean m_allPropsValid;
private final ArrayList<OCDProperty> m_allProps;
private final HashMap<PropId, OCDProperty> m_allPropsMap;
/**
 * Names that occur in more than one property class of this article; filled in ensureAllPropsValid.
 */
private final StringHashSet m_dupPropNames;
private boolean m_baseValuesValid;
/**
 * Base values per property, appended by _addBaseValue; loaded once on the first getBaseValues
 * call.
 */
private final HashMap<PropId, ArrayList<PropValue>> m_baseValues;
private boolean m_prop2classMapValid;
/**
 * Property name to the names of every class containing it, in class order; a list longer than one
 * marks an ambiguous name.
 */
private final HashMap<String, ArrayList<String>> m_prop2classMap;
private CodeScheme m_codeScheme;

/**
 * Manufacturer and series ids may be empty; the article id must not be. Stage-2 caches start empty
 * and invalid, to be filled on demand.
 */
OCDArticle(final OCDProductDb prodDb, final String manuId, final String seriesId, final String articleId){
	super();
	assert prodDb != null;
	assert manuId.isEmpty() || IDCheck.isValidManufacturerId(manuId);
	assert seriesId.isEmpty() || IDCheck.isValidSeriesId(seriesId);
	assert !articleId.isEmpty();
	m_prodDb = prodDb;
	m_articleId = articleId;
	m_articleType = ArticleType.Undefined;
	m_manuId = manuId;
	m_seriesId = seriesId;
	m_shortTextId = "";
	m_longTextId = "";
	m_relObjId = 0;
	m_fastSupply = 0;
	m_orderUnit = "";
	m_schemeId = "";
	// not initialized:
	//	m_codeScheme - initialized in getter method
	// initialize stage 2:
	m_propClassesValid = false;
	m_propClasses = new ArrayList<>(4);
	m_allPropsValid = false;
	m_allProps = new ArrayList<>();
	m_allPropsMap = new HashMap<>();
	m_dupPropNames = new StringHashSet();
	m_baseValuesValid = false;
	m_baseValues = new HashMap<>();
	m_prop2classMapValid = false;
	m_prop2classMap = new HashMap<>();
	}

IApplication getApp(){
	return m_prodDb.getApp();
	}

OCDProductDb getProductDb(){
	return m_prodDb;
	}

String getArticleId(){
	return m_articleId;
	}

ArticleType getArticleType(){
	return m_articleType;
	}

String getManufacturerId(){
	return m_manuId;
	}

String getSeriesId(){
	return m_seriesId;
	}

/**
 * Names come back in classPos order. The empty and single cases return immutable lists; more
 * classes get a fresh ArrayList.
 */
List<String> getPropertyClasses()
	throws DataAccessException
	{
	ensurePropClassesValid();
	final int count = m_propClasses.size();
	switch (count){
		case 0 : return Collections.emptyList();
		case 1 : return Collections.singletonList(m_propClasses.get(0).name);
		default:
			final ArrayList<String> propClasses = new ArrayList<>(count);
			for (final PropClass props : m_propClasses){
				propClasses.add(props.name);
				}
			return propClasses;
		}
	}

boolean hasPropertyClass(final String name)
	throws DataAccessException
	{
	return getPropertyClass(name) != null;
	}

List<OCDProperty> getAllProperties()
	throws DataAccessException
	{
	// return all properties of all property classes, keeping property class order
	ensureAllPropsValid();
	// Unmodifiable view of the cached list, in class order and within each class in database
	// order.
	return Collections.unmodifiableList(m_allProps);
	}

List<OCDProperty> getProperties(final String propClassName)
	throws DataAccessException
	{
	// return all properties within the given class
	ensureAllPropsValid();
	final PropClass propClass = getPropertyClass(propClassName);
	// An unknown class name, or a class whose properties the database did not return, yields an
	// empty list.
	return (propClass != null) && (propClass.props != null) ? propClass.props.getProperties() : Collections.emptyList();
	}

OCDProperty getProperty(final PropId propId)
	throws DataAccessException
	{
	ensureAllPropsValid();
	// Keys are PropId(class name, property name) built in ensureAllPropsValid.
	return m_allPropsMap.get(propId);
	}

synchronized List<PropValue> getBaseValues(final PropId propId)
	throws DataAccessException
	{
	// The flag is set only after the fetch returns, so a DataAccessException leaves it false and
	// the next call fetches again.
	if (!m_baseValuesValid){
		m_prodDb.fetchBaseValues(this);
		m_baseValuesValid = true;
		}
	final ArrayList<PropValue> baseValues = m_baseValues.get(propId);
	return (baseValues != null) ? Collections.unmodifiableList(baseValues) : Collections.<PropValue>emptyList();
	}

String getOrderUnit(){
	// "C62" is returned whenever no order unit was set; _setOrderUnit ignores empty input, so the
	// field stays empty in that case.
	return (m_orderUnit.isEmpty()) ? "C62" : m_orderUnit;
	}

String getSchemeId(){
	return m_schemeId;
	}

synchronized CodeScheme getCodeScheme()
	throws DataAccessException, DataNotFoundException
	{
	// Resolved once and cached. An empty scheme id selects the database's default scheme.
	if (m_codeScheme == null){
		if (m_schemeId.isEmpty()){
			m_codeScheme = m_prodDb.getDefaultCodeScheme();
			}
		else {
			m_codeScheme = m_prodDb.getCodeScheme(m_schemeId);
			}
		}
	return m_codeScheme;
	}

List<String> getArticleText(final String language, final ArticleTextType artTextType){
	// An empty text id means no text is stored, so an empty list is returned without a database
	// lookup; any other text type also yields an empty list.
	if (artTextType == ArticleTextType.Long){
		return !m_longTextId.isEmpty() ? m_prodDb.getArtLongText(m_longTextId, language) : Collections.<String>emptyList();
		}
	else if (artTextType == ArticleTextType.Short){
		return !m_shortTextId.isEmpty() ? m_prodDb.getArtShortText(m_shortTextId, language) : Collections.<String>emptyList();
		}
	else {
		return Collections.emptyList();
		}
	}

/**
 * Returns "" for an unknown class. Otherwise it uses the cached per-language text, then the
 * database text, then a translated fallback. The result is cached per language even when it is
 * empty.
 */
String getPropClassDescription(final String propClassName, final String language)
	throws DataAccessException
	{
	final PropClass propClass = getPropertyClass(propClassName);
	if (propClass == null) return "";
	String desc = propClass.getText(language);
	if (desc != null) return desc;
	desc = "";
	if (!propClass.textId.isEmpty()){
		desc = m_prodDb.getPropClassText(propClass.textId, language);
		}
	// The fallback applies only when the article has at most one property class; with several
	// classes an empty description stays empty.
	if (desc.isEmpty() && (m_propClasses.size() <= 1)){
		desc = i18n("base article-properties").toString();	// use description for base article in case of single property class
		}
	propClass.setText(language, desc);
	return desc;
	}

boolean match(final OCDProductDb prodDb, final String articleId){
	return (m_prodDb == prodDb) && m_articleId.equals(articleId);
	}

/**
 * Builds one Property per database property of the class, in database order. Each property takes
 * the first matching case: the article-id property; a fixed or base-valued property when scope is
 * not Config; a free-entry or undefined property when no values or intervals exist; otherwise a
 * value-list property filtered by base values.
 */
List<Property> getAllProperties(final Configuration config, final String propClassName)
	throws DataAccessException
	{
	ensureAllPropsValid();
	final PropClass propClass = getPropertyClass(propClassName);
	if ((propClass == null) || (propClass.props == null)) return Collections.emptyList();
	@SuppressWarnings("unchecked")
	final List<OCDProperty> ocdProps = propClass.props.getProperties();
	if (ocdProps.isEmpty()) return Collections.emptyList();	// property class with no properties
	// Position offset of this class, so positions stay distinct across classes, e.g. base 10 plus
	// property position 3 gives 13.
	final int basePos = propClass.propPosBase;
	final String artProp = m_prodDb.getArticleProp();
	final ArrayList<Property> props = new ArrayList<>();
	for (final OCDProperty ocdProp : ocdProps){
		final PropId propId = ocdProp.getPropId();
		final String ifaceName = ocdProp.getPropName();
		final int pos = basePos + ocdProp.getPosition();
		ocdProp.getTextId();
		final PropType propType = ocdProp.getType();
		final int digits = ocdProp.getDigits();
		boolean optional = ocdProp.isOptional();
		final boolean addValAllowed = ocdProp.additionalValues();
		final boolean restrictable = ocdProp.isRestrictable();
		PropScope scope = ocdProp.getScope();
		// prepare PropEditSpec mask
		final Decimal64 minVal, maxVal;
		final String mask;
		final String control;
		// Example: Numeric with 5 digits and 2 decimals gives control "f" and mask "%5.2f"; with 0
		// decimals, "i" and "%5d". Length always uses mask "@L". Other types with 20 digits get
		// "%-.20s" and a maximum of 20.
		if ((propType == PropType.Numeric) || (propType == PropType.Length)){
			final int decDigits = ocdProp.getDecDigits();	// may be zero
			minVal = null;
			maxVal = null;
			if (decDigits == 0){
				control = "i";
				mask = (propType == PropType.Length) ? "@L" : "%"+digits+"d";
				}
			else {
				control = "f";
				mask = (propType == PropType.Length) ? "@L" : "%"+digits+"."+decDigits+"f";
				}
			}
		else {
			minVal = null;
			maxVal = Decimal64.valueOf(digits);
			control = "s";
			mask = "%-."+digits+"s";
			}
		// The database's article property, when it is a Char property, is fixed to this article's
		// id and gets no edit spec.
		if ((propType == PropType.Char) && ifaceName.equals(artProp)){
			final PropValue defValue = PropValue.valueOf(m_articleId, ocdProp.getIgnoreCase());
			final Property prop = new Property(config, m_prodDb, this, ocdProp);	// property without edit spec
			prop.setDefaultValue(defValue);
			prop.setPosition(pos);
			prop.setRestrictable(false);
			prop.setOptional(false);
			prop.setHasBaseValues(true);
			props.add(prop);
			continue;
			}
		final List<PropValue> baseValues = getBaseValues(propId);	// fetch if required
		@SuppressWarnings("unchecked")
		final List<OCDPropertyValue> values = ocdProp.getValues();
		@SuppressWarnings("rawtypes")
		final List intervals = ocdProp.getIntervals();
		final boolean noValues = values.isEmpty() && intervals.isEmpty();	// neither values nor intervals defined in db
		// Base values only shape properties whose scope is not Config. RelKnowl with a single base
		// value, or not restrictable, becomes fixed to the first base value. Otherwise the base
		// values are used later to filter the value list. Other scopes with no values or intervals
		// become editable, defaulting to the first base value.
		if ((scope != PropScope.Config) && !baseValues.isEmpty()){
			final PropValue baseVal = baseValues.get(0);
			if (scope == PropScope.RelKnowl){
				if ((baseValues.size() == 1) || !restrictable){
					if ((Constants.OCD_REL_DEBUG != 0) && (baseValues.size() > 1)){
						log()
							.info
								(
								"using first of multiple base values for fix property '%s.%s'",
								propClass.name,
								ifaceName
								);
						}
					final Property prop = new Property(config, m_prodDb, this, ocdProp);	// property without edit spec
					prop.setDefaultValue(baseVal);
					prop.setPosition(pos);
					prop.setRestrictable(false);
					prop.setOptional(false);
					prop.setHasBaseValues(true);
					props.add(prop);
					continue;
					}
				}
			else if (noValues){
				if ((Constants.OCD_REL_DEBUG != 0) && (baseValues.size() > 1)){
					log()
						.info
							(
							"multiple values in article base for property '%s.%s'",
							propClass.name,
							ifaceName
							);
					}
				final Property prop = new Property(config, m_prodDb, this, ocdProp);
				prop.setPropEditSpec(new PropEditSpec(minVal, maxVal, mask, control));
				prop.setDefaultValue(baseVal);
				prop.setPosition(pos);
				prop.setRestrictable(false);
				prop.setOptional(false);
				prop.setHasBaseValues(true);
				props.add(prop);
				continue;
				}
			}
		else if ((scope != PropScope.Config) && !restrictable){
			if (Constants.OCD_REL_DEBUG != 0){
				log()
					.info
						(
						"no value in article base for internal property '%s.%s', article '%s'",
						propClass.name,
						ifaceName,
						m_articleId
						);
				}
			if (scope == PropScope.RelKnowl){
				final Property prop = new Property(config, m_prodDb, this, ocdProp);	// property without edit spec
				prop.setDefaultValue(PropValue.UNDEFINED);
				prop.setPosition(pos);
				prop.setRestrictable(false);
				prop.setOptional(false);
				prop.setHasBaseValues(false);
				props.add(prop);
				continue;
				}
			}
		// No values or intervals in the database. A non-restrictable property accepts free input,
		// defaulting to zero for numeric and length types, or an empty string with the property's
		// case rule otherwise.
		if (noValues){
			if (!restrictable){
				final PropValue defValue;
				if ((propType == PropType.Numeric) || (propType == PropType.Length)){
					defValue = PropValue.ZERO;
					}
				else {
					defValue = PropValue.EMPTY_STRING.setIgnoreCase(ocdProp.getIgnoreCase());
					}
				final Property prop = new Property(config, m_prodDb, this, ocdProp);
				prop.setPropEditSpec(new PropEditSpec(null, maxVal, mask, control));
				prop.setDefaultValue(defValue);
				prop.setPosition(pos);
				prop.setRestrictable(restrictable);
				prop.setOptional(optional);
				prop.setHasBaseValues(false);
				props.add(prop);
				continue;
				}
			if (Constants.OCD_REL_DEBUG != 0){
				log()
					.info
						(
						"no values for restrictable property '%s.%s'",
						propClass.name,
						ifaceName
						);
				}
			// A restrictable Char property in Config scope is moved to RelKnowlVis scope. A
			// numeric or length one in Config scope gets control "u ch" plus its base control,
			// e.g. "u chi".
			if ((propType == PropType.Char) && (scope == PropScope.Config)) scope = PropScope.RelKnowlVis;
			String editControl = control;
			if (((propType == PropType.Numeric) || (propType == PropType.Length)) && (scope == PropScope.Config)){
				editControl = "u ch"+control;
				}
			final Property prop = new Property(config, m_prodDb, this, ocdProp);
			prop.setPropEditSpec(new PropEditSpec(minVal, maxVal, mask, editControl));
			prop.setDefaultValue(PropValue.UNDEFINED);
			prop.setPosition(pos);
			prop.setRestrictable(restrictable);
			prop.setOptional(false);
			prop.setScope(scope);
			prop.setHasBaseValues(false);
			props.add(prop);
			continue;
			}
		final ArrayList<PropValue> allValues = new ArrayList<>(values.size());
		PropValue defVal = PropValue.UNDEFINED;
		// RelKnowlVis properties are never optional. Restrictable ones are not optional when the
		// database disables optional restrictables.
		if (scope == PropScope.RelKnowlVis){
			optional = false;
			}
		else if (restrictable && m_prodDb.getNoOptionalRestrictable()){
			optional = false;
			}
		// Strings are deduplicated through a hash set; other values through a linear search of the
		// kept list, so the first occurrence wins either way.
		final StringHashSet hashSet = new StringHashSet(values.size());
		for (final OCDPropertyValue value : values){
			final PropValue propValue = value.getValue();
			final Predicate<PropValue> predicate = PropValue.equalPredicate(propValue);
			// With base values present, only database values equal to one of them are kept, e.g.
			// values A, B, C with base values B, C keep B and C.
			if (!baseValues.isEmpty() && (Algorithm.gFindIf(baseValues, predicate) == -1)) continue;
			if (propValue.isString()){
				if (!hashSet.insert(propValue.getString())){
					// ignore string value which is already in the value list
					if (Constants.OCD_REL_DEBUG != 0){
						log()
							.info
								(
								"ignoring repeated value '%s' for property '%s.%s'",
								propValue,
								propClass.name,
								ifaceName
								);
						}
					continue;
					}
				}
			else if (Algorithm.gFindIf(allValues, predicate) != -1){
				// ignore non-string value which is already in the value list
				if (Constants.OCD_REL_DEBUG != 0){
					log()
						.info
							(
							"ignoring repeated value '%s' for property '%s.%s'",
							propValue,
							propClass.name,
							ifaceName
							);
					}
				continue;
				}
			allValues.add(propValue);
			// The default is the last kept value flagged as default; if none of the kept values is
			// flagged, it stays UNDEFINED.
			if (value.isDefault()) defVal = propValue;
			}
		String editControl;
		if (allValues.isEmpty()){
			editControl = control;
			}
		else {
			if ((propType == PropType.Numeric) || (propType == PropType.Length)){
				// Numeric and length lists are sorted by PropValue's natural order; other types
				// keep database order.
				Collections.sort(allValues);
				}
			if (propType == PropType.Char){
				editControl = "ch";
				}
			else {
				editControl = "u ch"+control;
				// Example: a Numeric property with 0 decimals in Config scope that allows
				// additional values or has intervals gets "u chi.edit".
				if ((scope == PropScope.Config) && (addValAllowed || !intervals.isEmpty())) editControl += ".edit";	// editable
				}
			}
		String useMask = mask;
		// A non-empty value list clears the display mask, except the length mask "@L", which is
		// kept.
		if (!mask.equals("@L") && !allValues.isEmpty()){
			// value list replaces the view mask
			useMask = "";
			}
		final Property prop = new Property(config, m_prodDb, this, ocdProp);
		// Non-restrictable RelKnowl properties get no edit spec.
		if ((scope != PropScope.RelKnowl) || restrictable){
			prop.setPropEditSpec(new PropEditSpec(minVal, maxVal, useMask, editControl));
			}
		prop.setDefaultValue(defVal);
		prop.setAllValues(allValues);
		prop.setAllIntervals(intervals);
		prop.setPosition(pos);
		prop.setRestrictable(restrictable);
		prop.setOptional(optional);
		prop.setScope(scope);
		prop.setHasBaseValues(!baseValues.isEmpty());
		props.add(prop);
		}
	return props;
	}

boolean isDuplicatePropertyName(final String propName){
	// Requires that ensureAllPropsValid has run; this is only checked by an assert, and otherwise
	// the answer comes from a set that may still be empty.
	assert m_allPropsValid;
	return m_dupPropNames.contains(propName);
	}

String lookupPropClass(final String propName)
	throws DataAccessException
	{
	// Returns the only class containing the name. An ambiguous or unknown name logs a warning and
	// returns "".
	ensureProp2ClassMapValid();
	final ArrayList<String> propClasses = m_prop2classMap.get(propName);
	if ((propClasses != null) && !propClasses.isEmpty()){
		if (propClasses.size() > 1){
			log()
				.warn
					(
					"ambigous property '%s' contained in multiple property classes of article '%s'",
					propName,
					m_articleId
					);
			return "";
			}
		else return propClasses.get(0);
		}
	log()
		.warn
			(
			"property '%s' not contained in property classes of article '%s'",
			propName,
			m_articleId
			);
	return "";
	}

OCDRelationObj getConstraints()
	throws DataAccessException
	{
	// Relation object id 0 means the article has no relation object, so null is returned without a
	// database lookup.
	if (m_relObjId == 0) return null;
	return m_prodDb.getRelationObj(m_relObjId, RelType.Constraint, RelDomain.Config);
	}

OCDRelationObj getRelationObj(final RelType relType, final RelDomain relDomain)
	throws DataAccessException
	{
	if (m_relObjId == 0) return null;
	return m_prodDb.getRelationObj(m_relObjId, relType, relDomain);
	}

OCDRelationObj getPropClassRelObj(final PropClass propClass, final RelType relType, final RelDomain relDomain)
	throws DataAccessException
	{
	if (propClass.relObjId == 0) return null;
	return m_prodDb.getRelationObj(propClass.relObjId, relType, relDomain);
	}

OCDRelationObj getPropClassRelObj(final String propClassName, final RelType relType, final RelDomain relDomain)
	throws DataAccessException
	{
	final PropClass propClass = getPropertyClass(propClassName);
	return (propClass != null) && (propClass.relObjId != 0) ? m_prodDb.getRelationObj(propClass.relObjId, relType, relDomain) : null;
	}

//
// initialization and change methods used by OCDProductDb
//

void _setArticleType(final String typeCode){
	// Maps the database type codes to article types; an unknown code is logged and treated as
	// Plain.
	switch (typeCode){
		case "P"  : m_articleType = ArticleType.Plain; break;
		case "S"  : m_articleType = ArticleType.Set; break;
		case "C"  : m_articleType = ArticleType.Configurable; break;
		case "CS" : m_articleType = ArticleType.Composite; break;
		default:
			log()
				.warn
					(
					"article '%s' of '%s' has invalid article type '%s'", 
					m_articleId,
					getPackageId(),
					typeCode
					);
			m_articleType = ArticleType.Plain;
			break;
		}
	}

void _setManufacturerId(final String manuId){
	// Empty or invalid ids are logged and ignored, so the value given to the constructor is kept.
	if (manuId.isEmpty()){
		log()
			.warn
				(
				"article '%s' of %s has no manufacturer ID",
				m_articleId,
				getPackageId()
				);
		return;
		}
	if (!IDCheck.isValidManufacturerId(manuId)){
		log()
			.warn
				(
				"article '%s' of %s has invalid manufacturer ID '%s'",
				m_articleId,
				getPackageId(),
				manuId
				);
		return;
		}
	m_manuId = manuId;
	}

void _setSeriesId(final String seriesId){
	// Same rule as for the manufacturer id: empty or invalid series ids are logged and leave the
	// current value.
	if (seriesId.isEmpty()){
		log()
			.warn
				(
				"article '%s' of %s has no series ID",
				m_articleId,
				getPackageId()
				);
		return;
		}
	if (!IDCheck.isValidSeriesId(seriesId)){
		log()
			.warn
				(
				"article '%s' of %s has invalid series ID '%s'",
				m_articleId,
				getPackageId(),
				seriesId
				);
		return;
		}
	m_seriesId = seriesId;
	}

void _setShortTextId(final String shortTextId){
	// An empty short text id is logged at info level and leaves the current id, so getArticleText
	// then returns no short text.
	if (shortTextId.isEmpty()){
		log()
			.info
				(
				"article '%s' of '%s' has no short text ID",
				m_articleId,
				getPackageId()
				);
		return;
		}
	m_shortTextId = shortTextId;
	}

void _setLongTextId(final String longTextId){
	assert longTextId != null;
	m_longTextId = longTextId;
	}

void _setRelObjId(final int relObjId){
	m_relObjId = relObjId;
	}

void _setFastSupply(final int fastSupply){
	m_fastSupply = fastSupply;
	}

void _setOrderUnit(final String orderUnit){
	// Empty input is ignored, so getOrderUnit keeps falling back to its default.
	if (!orderUnit.isEmpty()) m_orderUnit = orderUnit;
	}

void _setSchemeId(final String schemeId){
	assert schemeId != null;
	m_schemeId = schemeId;
	}

void _insertPropertyClass(final String propClassName, final int classPos, final String textId, final int relObjId){
	// Insertions are refused once the classes are marked valid. ensurePropClassesValid marks them
	// only after fetchPropertyClasses returns, so inserts made during that fetch are accepted.
	if (m_propClassesValid){
		log().debug("property classes are already valid");
		return;
		}
	final int count = m_propClasses.size();
	int pos = 0;
	// Insertion sort that keeps the list ordered by classPos; equal positions go after existing
	// ones. Example: positions [1, 3] with 3 inserted gives index 2, with 2 inserted gives index
	// 1.
	while ((pos < count) && (classPos >= m_propClasses.get(pos).classPos)){
		if (Constants.OCD_REL_DEBUG != 0){
			if (classPos == m_propClasses.get(pos).classPos){
				log()
					.info
						(
						"property classes '%s' and '%s' of article '%s' in '%s' have same position (%d).",
						m_propClasses.get(pos).name,
						propClassName,
						m_articleId,
						getPackageId(),
						classPos
						);
				}
			}
		pos++;
		}
	final PropClass propClass = new PropClass(propClassName, classPos, textId, relObjId);
	m_propClasses.add(pos, propClass);
	}

void _addBaseValue(final PropId propId, final String strVal)
	throws DataAccessException
	{
	// getProperty loads all properties first if needed; values for properties the article lacks,
	// empty strings and values the property cannot convert are dropped without logging.
	final OCDProperty pty = getProperty(propId);
	if (pty == null){
		// silently ignore properties which are not contained in the article
		return;
		}
	if (strVal.isEmpty()){
		// silently ignore empty string values
		return;
		}
	final PropValue propValue = pty.convertToPropValue(strVal);
	if (propValue == null){
		// silently ignore conversion errors
		return;
		}
	if (!pty.getPropId().equals(propId)){
		// silently ignore base value id not matching property id
		return;
		}
	// Values accumulate in call order per property, and duplicates are kept.
	final ArrayList<PropValue> baseValues = m_baseValues.get(propId);
	if (baseValues != null){
		baseValues.add(propValue);
		}
	else {
		final ArrayList<PropValue> newValues = new ArrayList<>();
		newValues.add(propValue);
		m_baseValues.put(propId, newValues);
		}
	}

//
// private helper methods
//

private ILogger log(){
	return Logger.get(getApp(), LOG_FACILITY.get());
	}

private PackageId getPackageId(){
	return m_prodDb.getPackageId();
	}

private PropClass getPropertyClass(final String propClassName)
	throws DataAccessException
	{
	/*
	 * Return PropertyClass from member m_propClasses (or null)
	 * Ensure that member m_propClasses is filled.
	 */
	ensurePropClassesValid();
	// Linear search by exact name; null when the article has no such class.
	for (final PropClass propClass : m_propClasses){
		if (propClass.name.equals(propClassName)) return propClass;
		}
	return null;
	}

private synchronized void ensurePropClassesValid()
	throws DataAccessException
	{
	// If the fetch throws, the flag stays false and the next call fetches again.
	if (m_propClassesValid) return;
	m_prodDb.fetchPropertyClasses(this);
	m_propClassesValid = true;
	}

private synchronized void ensureAllPropsValid()
	throws DataAccessException
	{
	if (m_allPropsValid) return;
	ensurePropClassesValid();
	// read all associated property classes ordered by position and count total properties
	int estimPropCount = 0;
	// First pass: load each class's properties and sum their counts, used to size the name set.
	for (final PropClass propClass : m_propClasses){
		propClass.props = m_prodDb.getProperties(propClass.name);
		if (propClass.props != null) estimPropCount += propClass.props.getProperties().size();
		}
	// collect all properties and determine duplicate property names
	final StringHashSet hashSet = new StringHashSet(estimPropCount);
	int basePropPos = 0;
	// Second pass: collect properties in class order, record names seen twice, and set each
	// class's position base.
	for (final PropClass propClass : m_propClasses){
		if (propClass.props == null) continue;
		@SuppressWarnings("unchecked")
		final List<OCDProperty> props = propClass.props.getProperties();
		int maxPropPos = 0;
		for (final OCDProperty prop : props){
			final String propName = prop.getPropName();
			if (!hashSet.insert(propName)){
				// The duplicate set is sized to half the estimate only when the first duplicate is
				// found.
				if (m_dupPropNames.isEmpty()) m_dupPropNames.reset(estimPropCount/2);
				m_dupPropNames.insert(propName);
				}
			m_allProps.add(prop);
			m_allPropsMap.put(new PropId(propClass.name, propName), prop);
			maxPropPos = Math.max(maxPropPos, prop.getPosition());
			}
		// Example: a class whose largest property position is 5 gets base 0, and the next class
		// gets base 5. Classes without properties are skipped and keep base 0.
		propClass.propPosBase = basePropPos;
		basePropPos += maxPropPos;
		}
	m_allPropsValid = true;
	}

private synchronized void ensureProp2ClassMapValid()
	throws DataAccessException
	{
	// Depends on all properties being loaded; each name collects every class that contains it, in
	// class order.
	if (m_prop2classMapValid) return;
	ensureAllPropsValid();
	for (final PropClass propClass : m_propClasses){
		if (propClass.props == null) continue;	// properties not fetched
		@SuppressWarnings("unchecked")
		final List<OCDProperty> props = propClass.props.getProperties();
		for (final OCDProperty prop : props){
			final String propName = prop.getPropName();
			final ArrayList<String> propClasses = m_prop2classMap.get(propName);
			if (propClasses != null){
				propClasses.add(propClass.name);
				}
			else {
				final ArrayList<String> newList = new ArrayList<>();
				newList.add(propClass.name);
				m_prop2classMap.put(propName, newList);
				}
			}
		}
	m_prop2classMapValid = true;
	}

//
// static private helper method
//

private static MsgStr i18n(final String resId){
	// Looks up the translated message for the resource id, scoped to this class.
	return Translator.i18n(OCDArticle.class, resId);
	}

} // end of class OCDArticle
