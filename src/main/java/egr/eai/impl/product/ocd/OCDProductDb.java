/*
 * Serves the product data of one package within one catalog: articles, property classes, relation
 * objects, property maps, value-set lookups, prices, table keys and code schemes. Each getter
 * first asks the shared OCDProductDbManager cache, using keys that include this instance. On a
 * miss it calls an abstract fetch method that a subclass implements against its backend, then
 * stores the result through the manager. Per-database settings start at the defaults set in the
 * constructor and are overwritten by fetchOptions. That method merges options from the OFML
 * database with package DSR keys and applies them to the fields and to the default code scheme.
 * The public methods convert property values between OFML and product-data form, resolve property
 * info to qualified OFML names, and create configurations from an article and an optional variant
 * code.
 */
package egr.eai.impl.product.ocd;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.product.InvalidVariantCodeException;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ocd.CodeSchemeException;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.EvalException;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.project.IProject;
import egr.eai.types.Value;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.generic.DateTime;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;
import egr.generic.io.Paths;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the backend through the abstract fetch and text methods, while this class
 * handles caching, fallbacks and option state. The cache of relation objects not found and the
 * table-key cache belong to each instance; every other cache goes through the manager.
 */
abstract class OCDProductDb implements IOCDProductDb {
    /**
     * Assertions check the manager and the package only when they are enabled, and the catalog ID
     * is not checked at all. The default code scheme is built here with a reference to this
     * instance, so it already exists when fetchOptions later changes it.
     */
    OCDProductDb(final OCDProductDbManager pdMng, final CatalogId catId,
                 final IPackage pkg) {
        assert pdMng != null;
        assert pkg != null;
        m_pdMng = pdMng;
        m_catId = catId;
        m_pkg = pkg;
        // These defaults stay in effect until fetchOptions finds a valid value for the matching
        // option. m_allowWrongPropClassRefs is not set here and so starts at the Java default of
        // false.
        m_ignCase = true;
        m_noOptRestr = true;
        m_obligatoryPropCheck = false;
        m_finalArtNrIsComplete = false;
        m_preselMode = PreselectMode.SelectDefault;
        m_symEscMode = SymbolEscapeMode.Compatible;
        m_symPrefix = "S";
        m_varCondMode = VarCondMode.MultipleValues;
        m_multiplyPricingFactors = true;
        // An empty variable name means none has been chosen yet; getVarCondVar derives it from the
        // relation coding on first use.
        m_varCondVar = "";
        // While this scheme is empty, lookupPropertyValueExtraCharges returns no extra charges at
        // all.
        m_propValXChargeVarCondScheme = "";
        m_app = m_pdMng.getApp();
        m_db_dir = "";
        m_ocdVersion = new Version(0);
        // The set is wrapped as synchronized, so single add and contains calls need no outside
        // lock.
        m_unknRelObjs = Collections.synchronizedSet(new HashSet<>());
        // This map is only read or written inside synchronized blocks on the map itself, in
        // getTableKeys.
        m_tableKeys = new HashMap<>();
        m_defCodeScheme = new CodeScheme(this);
    } // OCDProductDb


    public final CatalogId getCatalogId() {
        return m_catId;
    } // getCatalogId

    public final IPackage getPackage() {
        return m_pkg;
    } // getPackage

    public final PackageId getPackageId() {
        return m_pkg.getPackageId();
    } // getPackageId


    /**
     * Only Char properties are converted, and only when the incoming value is a string; numeric
     * and other values come back as passed in. The string is parsed with the property's own
     * ignore-case flag and then rendered by PropValue.toOFMLValue. An unknown article, property
     * class or property raises DataNotFoundException through getOCDProperty.
     */
    public GDRValue getOFMLValue(final String articleNo,
                                 final PropId propId,
                                 final GDRValue gdrValue)
            throws DataAccessException, DataNotFoundException {
        final OCDProperty prop = getOCDProperty(articleNo, propId);
        if (prop.getType() != PropType.Char) return gdrValue;
        final GDRString gdrStr = gdrValue.asString();
        if (gdrStr == null) return gdrValue;
        final PropValue propVal = PropValue.valueOf(
            gdrStr.getString(), prop.getIgnoreCase());
        return propVal.toOFMLValue(prop);
    } // getOFMLValue

    /**
     * Converts in the opposite direction to getOFMLValue: an OFML value becomes a GDR string for
     * Char properties and a GDR number for Numeric and Length properties. A null value is passed
     * through before the property is even looked up. Every other property type yields GDRNull.
     * PropValue.fromOFMLValue may throw PropertyValueException when the value does not fit the
     * property.
     */
    public GDRValue getProdDataValue(final String articleNo,
                                     final PropId propId,
                                     final GDRValue gdrValue)
            throws DataAccessException, DataNotFoundException, PropertyValueException {
        if (gdrValue.isNull()) return gdrValue;
        final OCDProperty prop = getOCDProperty(articleNo, propId);
        final PropValue propVal = PropValue.fromOFMLValue(prop, gdrValue);
        switch (prop.getType()) {
            case Char:    return GDRString.of(propVal.getString());
            case Numeric: return GDRNumber.of(propVal.getNumber());
            case Length:  return GDRNumber.of(propVal.getNumber());
            default: break;
        }
        return GDRNull.INSTANCE;
    } // getProdDataValue

    /**
     * Works in five steps: article, property, property key, formatted value, and finally the
     * backend info string, which must be an OFML qualified name. Each failure after the property
     * lookup returns an empty string instead of throwing. The two cases where a name was found but
     * cannot be used also log a warning.
     */
    public String getPropInfo(final String articleNo,
                              final PropId propId,
                              final GDRValue gdrValue,
                              final String infoType)
            throws DataAccessException, DataNotFoundException, PropertyValueException {
        // Get article (may throw DataNotFoundException):
        final OCDArticle article = getArticle("", "", articleNo);
        // Get property (may throw DataNotFoundException):
        final OCDProperty prop = getOCDProperty(articleNo, propId);
        // Get property key:
        final String propKey = getPropKey(propId, article);
        // An empty key ends the lookup before any backend call; getPropKey returns it when a
        // property map exists but gives no key for this property.
        if (propKey.isEmpty())
            return "";
        final PropValue propVal = PropValue.fromOFMLValue(prop, gdrValue);
        // The value is formatted by the property so that it matches the form in which the backend
        // stores info keys.
        final String propValStr = propVal.format(prop);
        // Fetch property info:
        final String qName = fetchPropInfo(propId, propKey, propValStr, infoType);
        if (qName.isEmpty())
            return "";
        // Verify that qName is in fact an OFML qualified name:
        ORI ori = null;
        // A parse failure and a scheme other than OFML both end with a null ORI, so a single
        // warning branch below covers both.
        try {
            ori = ORI.parse(qName);
            if (ori.getScheme() != ORI.Scheme.OFML)
                ori = null;
        } catch (final ParseException e) {
            ori = null;
        }
        if (ori == null) {
            log().warn("property info for key %s/%s/%s/%s is not a valid (qualified) name: %s",
                       articleNo, propId.propClass(), propId.propName(), propValStr, qName);
            return "";
        }
        // Resolve partial package ID:
        ORI ori2;
        // A relative name is bound to this database's own package. An absolute name carries a
        // possibly partial package ID, which the package manager resolves within this catalog.
        if (ori.isRelative()) {
            ori2 = ORI.newOfmlORI(m_pkg.getPackageId(), ori.getLocalName());
        } else {
            final PackageId ppkgId = ori.getPackageId();
            try {
                final IPackage pkg = m_pdMng.getPackageManager().resolvePartialPackageId(ppkgId, m_catId);
                ori2 = ORI.newOfmlORI(pkg.getPackageId(), ori.getLocalName());
            } catch (final PackageNotFoundException e) {
                log().warn("unable to resolve package of qualified name '%s' fetched as property info for key %s/%s/%s/%s: %s",
                           qName, articleNo, propId.propClass(), propId.propName(), propValStr, e.getMessage());
                return "";
            }
        }
        return ori2.toString();
    } // getPropInfo

    /**
     * Rejects a null or empty article number with IllegalArgumentException; the exception message
     * says "articleId". An empty variant code leaves the new configuration in its initial state
     * and only calls getVariantCode on it. A non-empty code is evaluated into the configuration
     * and may throw InvalidVariantCodeException, CodeSchemeException or EvalException. variantCode
     * must not be null, because isEmpty is called on it.
     */
    public IOCDConfiguration getNewConfiguration(ISession session, IProject project,
                                                 String manufacturerId, String series, String articleNo,
                                                 String variantCode)
            throws DataAccessException, DataNotFoundException,
            InvalidVariantCodeException, CodeSchemeException, EvalException {
        if (Strings.gIsNullOrEmpty(articleNo))
            throw new IllegalArgumentException("articleId");
        final OCDArticle article = getArticle(manufacturerId, series, articleNo);
        final Configuration config = new Configuration(session, project, this, article);
        if (variantCode.isEmpty()) {
            config.getVariantCode();
        } else {
            config.evalVariantCode(variantCode);
        }
        return config;
    } // getNewConfiguration


    /**
     * Lists the articles of a manufacturer and series; implemented by the subclass.
     */
    abstract List<String> getArticles(String manufacturerID, String series) throws DataAccessException;


    final IApplication getApp() {
        return m_app;
    } // getApp

    /**
     * Looks up the logger for the application and this facility on every call rather than holding
     * one.
     */
    final ILogger log() {
        return Logger.get(m_app, LOG_FACILITY.get());
    } // log

    final OCDProductDbManager getProductDbManager() {
        return m_pdMng;
    } // getProductDbManager

    /**
     * The version is checked only by assertion. Its major number selects the price type in
     * lookupPropertyValueExtraCharges.
     */
    final void setOCDVersion(final Version ocdVersion) {
        assert ocdVersion != null;
        m_ocdVersion = ocdVersion;
    } // setOCDVersion

    final Version getOCDVersion() {
        return m_ocdVersion;
    } // getOCDVersion


    /**
     * The cache key holds only the article ID, and an empty manufacturer or series acts as a
     * wildcard when matching a cached entry. For example, a cached article of manufacturer "A"
     * requested with manufacturer "B" counts as a miss and is fetched again. The manager may
     * return an entry cached under the same key. That entry is adopted only if its manufacturer
     * and series equal those of the fresh article; otherwise the fresh article is returned and the
     * cached one stays in place. Errors from fetchArticle propagate unchanged.
     */
    final OCDArticle getArticle(final String manufacturerID, final String seriesID, final String articleID)
            throws DataAccessException, DataNotFoundException {
        final OCDArticle.CacheKey ckey = new OCDArticle.CacheKey(this, articleID);
        OCDArticle article;
        // First check whether the article is already in cache:
        article = m_pdMng.getCachedArticle(ckey);
        // Check if cached article matches manufacturer and series:
        boolean isMatch = true;
        if (article != null) {
            if (!manufacturerID.isEmpty() && !manufacturerID.equals(article.getManufacturerId()))
                isMatch = false;
            if (isMatch && !seriesID.isEmpty() && !seriesID.equals(article.getSeriesId()))
                isMatch = false;
        }
        // If there is no matching cached article, fetch the article now:
        if (article == null || !isMatch) {
            article = fetchArticle(manufacturerID, seriesID, articleID);
            // Cache article (returns the cached one if present):
            final OCDArticle cacheResult = m_pdMng.cacheArticle(ckey, article);
            if (cacheResult.getManufacturerId().equals(article.getManufacturerId()) &&
                    cacheResult.getSeriesId().equals(article.getSeriesId())) {
                article = cacheResult;
            }
        }
        return article;
    } // getArticle


    /**
     * On a miss, the object handed back by the manager's cache call is returned, not the fetched
     * one, so callers end up with whatever instance the manager keeps under this key.
     */
    final OCDPropertyClass getProperties(final String propClass) throws DataAccessException {
        final OCDPropertyClass.CacheKey ckey = new OCDPropertyClass.CacheKey(this, propClass);
        OCDPropertyClass propertyClass = m_pdMng.getCachedPropertyClass(ckey);
        if (propertyClass == null) {
            final OCDPropertyClass fetchResult = fetchProperties(propClass);
            propertyClass = m_pdMng.cachePropertyClass(ckey, fetchResult);
        }
        return propertyClass;
    } // getProperties

    /**
     * ID 0 is treated as "no relation object": it returns null with a debug log and makes no
     * backend call. The key includes type and domain, so the same ID under another type or domain
     * is looked up separately.
     */
    final OCDRelationObj getRelationObj(final int relObjId, final RelType relType,
                                        final RelDomain relDomain) throws DataAccessException {
        if (relObjId == 0) {
            log().debug("relObjId is 0");
            return null;
        }
        final OCDRelationObj.CacheKey ckey = new OCDRelationObj.CacheKey(
            this, relObjId, relType, relDomain);
        OCDRelationObj relObj = m_pdMng.getCachedRelationObj(ckey);
        // IDs for which the backend once returned null are remembered in m_unknRelObjs. Later
        // calls for such a key return null without fetching again, for the lifetime of this
        // instance.
        if (relObj == null && !m_unknRelObjs.contains(ckey)) {
            relObj = fetchRelationObj(relObjId, relType, relDomain);
            if (relObj == null) {
                m_unknRelObjs.add(ckey);
            } else {
                final OCDRelationObj cacheResult = m_pdMng.cacheRelationObj(ckey, relObj);
                relObj = cacheResult;
            }
        }
        return relObj;
    } // getRelationObj


    abstract boolean hasPropertyMap() throws DataAccessException;

    /**
     * The article ID must be non-empty, though this is checked only by assertion. A null fetch
     * result means the article has no map; it is not cached, so the backend is asked again on
     * every call for that article.
     */
    final PropertyMap getPropertyMap(final String articleId) throws DataAccessException {
        assert !Strings.gIsNullOrEmpty(articleId);
        final PropertyMap.CacheKey ckey = new PropertyMap.CacheKey(this, articleId);
        PropertyMap propMap = m_pdMng.getCachedPropertyMap(ckey);
        if (propMap == null) {
            propMap = fetchPropertyMap(articleId);
            if (propMap == null)
                return null;
            propMap = m_pdMng.cachePropertyMap(ckey, propMap);
        }
        return propMap;
    } // getPropertyMap

    /**
     * Same cache-then-fetch pattern as the string variant, but keyed by the article object and
     * fetched through the article overload. A null result is likewise not cached.
     */
    final PropertyMap getPropertyMap(final OCDArticle article) throws DataAccessException {
        final PropertyMap.CacheKey ckey = new PropertyMap.CacheKey(this, article);
        PropertyMap propMap = m_pdMng.getCachedPropertyMap(ckey);
        if (propMap == null) {
            propMap = fetchPropertyMap(article);
            if (propMap == null)
                return null;
            propMap = m_pdMng.cachePropertyMap(ckey, propMap);
        }
        return propMap;
    } // getPropertyMap

    /**
     * Without property maps, the key is derived from the property name. The same happens when the
     * list contains the xOiAnyArticle name, which must match exactly. Otherwise maps are tried in
     * list order and the first non-empty key wins. If at least one map exists but none gives a
     * key, the result is empty; if no listed article has a map at all, the name-derived key is
     * used. Example: for IDs [A, B], where A has a map without this property and B has no map, the
     * result is "".
     */
    final String getPropKey(final PropId propId, final List<String> articleIds) throws DataAccessException {
        if (!hasPropertyMap()) { // keys == names:
            return Property.propNameToPropKey(propId.propName());
        }
        // Instead of returning an empty key if no key is defined by the
        // property map, this should suppress the error, if there is at
        // least one ArticleRel with the name xOiAnyArticle
        if (articleIds.indexOf("::ofml::xoi::xOiAnyArticle") != -1) {
            return Property.propNameToPropKey(propId.propName());
        }
        boolean propMapFound = false;
        for (final String articleId : articleIds) {
            final PropertyMap propMap = getPropertyMap(articleId);
            if (propMap != null) {
                propMapFound = true;
                final String key = propMap.getPropKey(propId);
                if (!key.isEmpty())
                    return key;
            }
        }
        if (propMapFound) {
            return "";
        }
        return Property.propNameToPropKey(propId.propName());
    } // getPropKey

    /**
     * Unlike the list variant, a present map is trusted as it is: its key is returned even when
     * empty, and only a missing map falls back to the name-derived key.
     */
    final String getPropKey(final PropId propId, final OCDArticle article) throws DataAccessException {
        if (!hasPropertyMap()) { // keys == names:
            return Property.propNameToPropKey(propId.propName());
        }
        final PropertyMap propMap = getPropertyMap(article);
        if (propMap == null) {
            return Property.propNameToPropKey(propId.propName());
        }
        return propMap.getPropKey(propId);
    } // getPropKey


    /**
     * Returns the fixed property name MATNR.
     */
    final String getArticleProp() {
        return MATNR;
    } // getArticleProp

    abstract RelCoding getRelCoding();

    /**
     * True only for the four OCD codings. Together with usesSAPRelCoding, a coding outside both
     * groups makes both methods return false.
     */
    final boolean usesOCDRelCoding() {
        switch (getRelCoding()) {
            case OCD_1:
            case OCD_2:
            case OCD_3:
            case OCD_4:
                return true;
            default:
                return false;
        }
    } // usesOCDRelCoding

    /**
     * True only for SAP_3_1 and SAP_4_6.
     */
    final boolean usesSAPRelCoding() {
        switch (getRelCoding()) {
            case SAP_3_1:
            case SAP_4_6:
                return true;
            default:
                return false;
        }
    } // usesSAPRelCoding


    final void setIgnoreCase(boolean b) {
        m_ignCase = b;
    } // setIgnoreCase

    final boolean getIgnoreCase() {
        return m_ignCase;
    } // getIgnoreCase


    final void setNoOptionalRestrictable(final boolean b) {
        m_noOptRestr = b;
    } // setNoOptionalRestrictable

    final boolean getNoOptionalRestrictable() {
        return m_noOptRestr;
    } // getNoOptionalRestrictable


    /**
     * Rejects null and Undefined, so the stored mode is one of the concrete modes.
     */
    final void setSymbolEscapeMode(final SymbolEscapeMode symEscMode) {
        if (symEscMode == null)
            throw new NullArgumentException("symEscMode");
        if (symEscMode == SymbolEscapeMode.Undefined)
            throw new IllegalArgumentException("symEscMode");
        m_symEscMode = symEscMode;
    } // setSymbolEscapeMode

    final SymbolEscapeMode getSymbolEscapeMode() {
        return m_symEscMode;
    } // getSymbolEscapeMode


    /**
     * Rejects only null; an empty prefix is accepted and is not otherwise checked.
     */
    final void setSymbolPrefix(final String symPrefix) {
        if (symPrefix == null)
            throw new NullArgumentException("symPrefix");
        m_symPrefix = symPrefix;
    } // setSymbolPrefix

    final String getSymbolPrefix() {
        return m_symPrefix;
    } // getSymbolPrefix


    /**
     * Like setSymbolEscapeMode, it refuses null and Undefined, so m_varCondMode holds a concrete
     * mode.
     */
    final void setVarCondMode(final VarCondMode varCondMode) {
        if (varCondMode == null)
            throw new NullArgumentException("varCondMode");
        if (varCondMode == VarCondMode.Undefined)
            throw new IllegalArgumentException("varCondMode");
        m_varCondMode = varCondMode;
    } // setVarCondMode

    final VarCondMode getVarCondMode() {
        return m_varCondMode;
    } // getVarCondMode


    final void setMultiplyPricingFactors(final boolean multiply) {
        m_multiplyPricingFactors = multiply;
    } // setMultiplyPricingFactors

    final boolean getMultiplyPricingFactors() {
        return m_multiplyPricingFactors;
    } // getMultiplyPricingFactors


    final void setAllowWrongPropClassRefs(final boolean allowWrongPropClassRefs) {
        m_allowWrongPropClassRefs = allowWrongPropClassRefs;
    } // setAllowWrongPropClassRefs

    final boolean getAllowWrongPropClassRefs() {
        return m_allowWrongPropClassRefs;
    } // getAllowWrongPropClassRefs


    /**
     * Lazily picks VARIANT_CONDITION for SAP relation coding and VARCOND for any other coding,
     * then stores the choice. An explicit setVarCondVar("") clears it, so the next call derives
     * the name again.
     */
    final String getVarCondVar() {
        String varCondVar = m_varCondVar;
        if (varCondVar.isEmpty()) {
            varCondVar = (usesSAPRelCoding() ? VARIANT_CONDITION : VARCOND);
            m_varCondVar = varCondVar;
        }
        return varCondVar;
    } // getVarCondVar

    /**
     * Null is rejected. A non-empty name must be an ANSI C identifier: for example, "MY_COND" is
     * accepted and "1COND" is rejected because it starts with a digit. The empty string is allowed
     * and resets the name to "derive on demand".
     */
    protected final void setVarCondVar(final String varCondVar) {
        if (varCondVar == null)
            throw new NullArgumentException("varCondVar");
        if (!varCondVar.isEmpty() && !Strings.gIsAnsiCIdentifier(varCondVar))
            throw new IllegalArgumentException("varCondVar");
        m_varCondVar = varCondVar;
    } // setVarCondVar


    /**
     * Every '%' must be followed by 'V' (value) or 'P' (property name); any other letter, or a '%'
     * at the end, throws. At least one %V is required. Examples: "XC_%P_%V" is accepted, "XC_%P"
     * is rejected for lacking %V, and "50%" is rejected because the trailing '%' is read as '\0'.
     * Within this class, only fetchOptions calls it, and it turns the exception into a logged
     * warning.
     */
    private void setPropValueExtraChargeVarCondScheme(final String scheme) {
        if (scheme == null)
            throw new NullArgumentException("scheme");
        boolean hasValPlaceholder = false;
        final int len = scheme.length();
        for (int i = 0; i < len; ++i) {
            final char c = scheme.charAt(i);
            if (c == '%') {
                // Advancing i here consumes the placeholder letter, so it is not scanned again as
                // a literal character.
                char c2 = (++i < len ? scheme.charAt(i) : '\0');
                if (c2 == 'V') {
                    hasValPlaceholder = true;
                } else if (c2 == 'P') {
                    // noop
                } else {
                    throw new IllegalArgumentException("scheme contains invalid placeholder");
                }
            }
        }
        if (!hasValPlaceholder) {
            throw new IllegalArgumentException("scheme contains no placeholder for property value");
        }
        m_propValXChargeVarCondScheme = scheme;
    } // setPropValueExtraChargeVarCondScheme

    final String getPropValueExtraChargeVarCondScheme() {
        return m_propValXChargeVarCondScheme;
    } // getPropValueExtraChargeVarCondScheme


    final void setObligatoryPropCheckEnabled(final boolean b) {
        m_obligatoryPropCheck = b;
    } // setObligatoryPropCheckEnabled

    final boolean isObligatoryPropCheckEnabled() {
        return m_obligatoryPropCheck;
    } // isObligatoryPropCheckEnabled


    final void setFinalArtNrIsComplete(final boolean b) {
        m_finalArtNrIsComplete = b;
    } // setFinalArtNrIsComplete

    final boolean getFinalArtNrIsComplete() {
        return m_finalArtNrIsComplete;
    } // getFinalArtNrIsComplete


    /**
     * The cache key covers the article, the value-set code and the value list. A null fetch result
     * is not cached and is reported as an empty array, so the backend is asked again on the next
     * identical call. A non-null result is wrapped and stored, and its line numbers are returned.
     */
    final int[] lookupInValueSet(final String articleNo, final String vsCode,
                                 final List<PropValue> propValues) throws DataAccessException {
        final VSLookupByValueResult.CacheKey ckey = new VSLookupByValueResult.CacheKey(
            this, articleNo, vsCode, propValues);
        VSLookupByValueResult vsLkupResult = m_pdMng.getCachedVSLookupByValueResult(ckey);
        if (vsLkupResult == null) {
            final int[] result = fetchFromValueSet(articleNo, vsCode, propValues);
            if (result != null) {
                vsLkupResult = new VSLookupByValueResult(this, articleNo, vsCode, propValues, result);
                vsLkupResult = m_pdMng.cacheVSLookupByValueResult(vsLkupResult);
            }
        }
        if (vsLkupResult == null)
            return new int[0];
        return vsLkupResult.getLineNumbers();
    } // lookupInValueSet

    /**
     * The key includes PropValue.class, which keeps this cache entry separate from the string-key
     * variant for the same article, code and line. The fetched list is cached even when empty.
     * Values are appended to the caller's list only if an equal value is not already there,
     * keeping the fetched order; each check is a linear indexOf.
     */
    final void lookupInValueSet(final String articleNo, final int lineNo, final String vsCode,
                                final Property prop, final List<PropValue> propValues)
            throws DataAccessException {
        final VSLookupByLineResult.CacheKey ckey = new VSLookupByLineResult.CacheKey(
            this, articleNo, vsCode, lineNo, PropValue.class);
        VSLookupByLineResult vsLkupResult = m_pdMng.getCachedVSLookupByLineResult(ckey);
        if (vsLkupResult == null) {
            final List<PropValue> result = new ArrayList<>(64);
            fetchFromValueSet(articleNo, lineNo, vsCode, prop, result);
            vsLkupResult = new VSLookupByLineResult(this, articleNo, vsCode, lineNo, result);
            vsLkupResult = m_pdMng.cacheVSLookupByLineResult(vsLkupResult);
        }
        final List<PropValue> values = vsLkupResult.getValues();
        for (final PropValue val : values) {
            if (propValues.indexOf(val) == -1) {
                propValues.add(val);
            }
        }
    } // lookupInValueSet

    /**
     * Same lookup as the PropValue variant but keyed with String.class. The cached strings are
     * inserted into the caller's set instead of a list.
     */
    final void lookupInValueSet(final String articleNo, final int lineNo, final String vsCode,
                                final Property prop, final StringHashSet propKeys) throws DataAccessException {
        final VSLookupByLineResult.CacheKey ckey = new VSLookupByLineResult.CacheKey(
            this, articleNo, vsCode, lineNo, String.class);
        VSLookupByLineResult vsLkupResult = m_pdMng.getCachedVSLookupByLineResult(ckey);
        if (vsLkupResult == null) {
            final StringHashSet result = new StringHashSet(64);
            fetchFromValueSet(articleNo, lineNo, vsCode, prop, result);
            vsLkupResult = new VSLookupByLineResult(this, articleNo, vsCode, lineNo, result);
            vsLkupResult = m_pdMng.cacheVSLookupByLineResult(vsLkupResult);
        }
        final List<String> result = vsLkupResult.getStringSet();
        for (final String val : result)
            propKeys.insert(val);
    } // lookupInValueSet (string)


    /**
     * Fetches the prices for the article. Only extra charges and discounts get a retry with the
     * article "*" when nothing matches. Prices lacking either validity bound are dropped; the rest
     * must contain the time, and both ends count as inside. A currency filter then narrows the
     * list, but if no price has the wanted currency, all valid prices stay. The latest remaining
     * price is finally checked against the rules for its price level. Example: a relative Discount
     * with calculation rule None fails that check, logs an error and yields null.
     */
    final OCDPrice lookupPrice(final String articleNo, final String priceKey, final PriceType priceType,
                               final PriceLevel priceLevel, final Currency currency, final DateTime time)
            throws DataAccessException {
        // Price lookup:
        List<OCDPrice> prices = fetchPrices(articleNo, priceKey, priceType, priceLevel);
        if (prices.isEmpty() && (priceLevel == PriceLevel.ExtraCharge || priceLevel == PriceLevel.Discount)) {
            prices = fetchPrices("*", priceKey, priceType, priceLevel); // retry using article '*'
            if (prices == null)
                return null;
        }
        if (prices.isEmpty())
            return null;
        // Filter by validity period:
        final List<OCDPrice> prices2 = new ArrayList<>(prices.size());
        for (final OCDPrice price : prices) {
            final DateTime validFrom = price.getValidFrom();
            final DateTime validTo = price.getValidTo();
            // Both bounds must be present; a price open at either end is never selected here.
            if (validFrom != null && validTo != null) {
                if (time.compareTo(validFrom) >= 0 && time.compareTo(validTo) <= 0) {
                    prices2.add(price);
                }
            }
        }
        if (prices2.isEmpty())
            return null;
        prices = prices2;
        // Filter by currency (if it is known):
        final List<OCDPrice> prices3 = new ArrayList<>(prices.size());
        // Currency instances are shared per currency code, so the identity comparison matches
        // prices by code. A null currency skips this filter.
        if (currency != null) {
            for (final OCDPrice price : prices) {
                if (price.getCurrency() == currency)
                    prices3.add(price);
            }
            if (!prices3.isEmpty())
                prices = prices3;
        }
        // Sort by date:
        Collections.sort(prices, OCDPrice.SORT_BY_DATE);
        final OCDPrice price = prices.get(prices.size() - 1); // get latest price
        // Check absolute flag:
        final boolean absolute = price.isAbsolute();
        // Check calc rule for consistency:
        final PriceCalcRule calcRule = price.getCalcRule();
        // Check price level dependent constraints:
        String msg = null;
        // Base must be absolute with no rule. ExtraCharge may not have a rule. Tax_1 and Tax_2
        // must be relative and may have either no rule or TaxIncluded. An absolute Discount may
        // not have a rule, while a relative one must be based on the base price or on the
        // accumulated price. Other levels pass unchecked.
        switch (priceLevel) {
            case Base:
                if (!absolute)
                    msg = "Base price must be absolute.";
                else if (calcRule != PriceCalcRule.None)
                    msg = "Base price can't have a calculation rule.";
                break;
            case ExtraCharge:
                if (calcRule != PriceCalcRule.None)
                    msg = "Extra charge can't have a calculation rule.";
                break;
            case Tax_1:
            case Tax_2:
                if (absolute)
                    msg = "Taxes must not be absolute.";
                else if (calcRule != PriceCalcRule.None && calcRule != PriceCalcRule.TaxIncluded)
                    msg = "Tax has invalid calculation rule.";
                break;
            case Discount:
                if (absolute) {
                    if (calcRule != PriceCalcRule.None)
                        msg = "Absolute discount can't have a calculation rule.";
                } else if (calcRule != PriceCalcRule.BasedOnBasePrice &&
                    calcRule != PriceCalcRule.BasedOnAccumulatedPrice) {
                    msg = "Relative discount has invalid calculation rule.";
                }
                break;
            default:
                break;
        }
        if (msg != null) {
            log().errp("article '%s': %s", articleNo, msg);
            return null;
        }
        return price;
    } // lookupPrice


    /**
     * Returns one absolute extra charge per currency for a string property value, or an empty
     * list. The scheme's %P becomes the property name and %V the value string: for example,
     * "XC_%P_%V" with COLOR and RED gives "XC_COLOR_RED". The returned list may be the shared
     * immutable empty list, so callers must not add to it.
     */
    List<Value> lookupPropertyValueExtraCharges(final String articleNo, final Property property,
                                                final PropValue propValue, final DateTime time)
            throws DataAccessException {
        if (!propValue.isString())
            return Collections.emptyList();
        final String varCondSch = getPropValueExtraChargeVarCondScheme();
        if (varCondSch.isEmpty())
            return Collections.emptyList();
        final StringBuilder sb = new StringBuilder();
        final int len = varCondSch.length();
        for (int i = 0; i < len; ++i) {
            final char c = varCondSch.charAt(i);
            if (c == '%') {
                final char c2 = (++i < len ? varCondSch.charAt(i) : '\0');
                if (c2 == 'P') {
                    sb.append(property.getPropName());
                } else if (c2 == 'V') {
                    sb.append(propValue.getString());
                } else {
                    // The setter already refuses any other placeholder. This return covers a
                    // scheme that reached the field without passing through that check.
                    return Collections.emptyList();
                }
            } else {
                sb.append(c);
            }
        }
        final String varCondStr = sb.toString();
        // OCD major version 3 or lower starts with GrossSales, and later versions use Sales.
        PriceType priceType = (getOCDVersion().major() <= 3 ? PriceType.GrossSales : PriceType.Sales);
        List<OCDPrice> prices;
        // Each pass tries the article first, then "*". Only when both come back empty under
        // GrossSales is the search repeated with NetSales. The second pass returns the empty list
        // if it also finds nothing, so the loop runs at most twice.
        for (;;) {
            prices = fetchPrices(articleNo, varCondStr, priceType, PriceLevel.ExtraCharge);
            if (!prices.isEmpty()) break;
            prices = fetchPrices("*", varCondStr, priceType, PriceLevel.ExtraCharge);
            if (!prices.isEmpty()) break;
            if (priceType != PriceType.GrossSales) {
                return Collections.emptyList();
            }
            priceType = PriceType.NetSales;
        }
        // Fetch all valid extra charges:
        Collections.sort(prices, OCDPrice.SORT_BY_CURRENCY_AND_DATE);
        final List<Value> xCharges = new ArrayList<>(Math.min(prices.size(), 4));
        OCDPrice lastPrice = null;
        for (final OCDPrice price : prices) {
            // Relative prices and prices outside their validity period are skipped; they do not
            // update lastPrice either.
            if (!price.isAbsolute())
                continue;
            final DateTime validFrom = price.getValidFrom();
            final DateTime validTo = price.getValidTo();
            if (validFrom == null || validTo == null) {
                continue;
            }
            if (time.compareTo(validFrom) < 0 ||
                time.compareTo(validTo) > 0) {
                continue;
            }
            final Value xCharge = price.getValue();
            // Replace previous value if the currency is the same:
            if (lastPrice != null && lastPrice.getCurrency().equals(
                price.getCurrency())) {
                xCharges.set(xCharges.size() - 1, xCharge); // replace last value
            } else {
                xCharges.add(xCharge);
            }
            lastPrice = price;
        }
        return xCharges;
    } // lookupPropertyValueExtraCharges


    /**
     * The cache is checked under the map lock, the backend is called outside it, and the result is
     * stored under the lock again. Two threads can therefore fetch the same code at once. An empty
     * result is stored as the immutable empty list. A non-empty result is copied, and callers
     * receive only an unmodifiable view, so they cannot change the cached list.
     */
    final List<String> getTableKeys(final String vsCode) throws DataAccessException {
        // Get from cache first:
        synchronized (m_tableKeys) {
            final List<String> keys = m_tableKeys.get(vsCode);
            if (keys != null) {
                if (keys.isEmpty())
                    return keys;  // empty list is immutable
                return Collections.unmodifiableList(keys);
            }
        }
        // Fetch from backend:
        List<String> keys = fetchTableKeys(vsCode);
        // Cache, sync by object lock (not harmful if same key is cached twice):
        synchronized (m_tableKeys) {
            if (keys.isEmpty()) {
                keys = Collections.emptyList();
                m_tableKeys.put(vsCode, keys);
                return keys; // empty list
            }
            final List<String> keys2 = new ArrayList<>(keys);
            m_tableKeys.put(vsCode, keys2);
            return Collections.unmodifiableList(keys2);
        }
    } // getTableKeys


    /**
     * Subclass hook that loads the property classes of an article.
     */
    abstract void fetchPropertyClasses(OCDArticle article) throws DataAccessException;

    abstract void fetchBaseValues(OCDArticle article) throws DataAccessException;

    abstract void fetchPropertyValues(OCDProperty property) throws DataAccessException;


    /**
     * This is the same object that fetchOptions changes for the VarCode options, so the options
     * affect every holder of this reference.
     */
    final CodeScheme getDefaultCodeScheme() {
        return m_defCodeScheme;
    } // getDefaultCodeScheme

    /**
     * On a miss the scheme is fetched, which may throw DataNotFoundException, and the instance the
     * manager hands back is returned.
     */
    final CodeScheme getCodeScheme(final String codeType) throws DataAccessException, DataNotFoundException {
        final CodeScheme.CacheKey ckey = new CodeScheme.CacheKey(this, codeType);
        CodeScheme codeScheme = m_pdMng.getCachedCodeScheme(ckey);
        if (codeScheme == null) {
            codeScheme = fetchCodeScheme(codeType);
            codeScheme = m_pdMng.cacheCodeScheme(ckey, codeScheme);
        }
        return codeScheme;
    } // getCodeScheme


    /**
     * The article is not consulted; every article gets 'X'.
     */
    final char getVoidValVarCodeChar(final OCDArticle article) {
        return 'X';
    } // getVoidValVarCodeChar


    final void setPreselectMode(final PreselectMode preselMode) {
        m_preselMode = preselMode;
    } // setPreselectMode

    final PreselectMode getPreselectMode() {
        return m_preselMode;
    } // getPreselectMode


    /**
     * Text accessors implemented by the subclass, taking article, property class or price keys
     * plus a language or value ID.
     */
    abstract List<String> getArtShortText(String articleNo, String langId);

    abstract List<String> getArtLongText(String articleNo, String langId);

    abstract String getPropClassText(String propClass, String langId);

    abstract String getPropertyText(String propClass, String propName);

    abstract String getPropValueText_1(String propClass, String valueId);

    abstract List<String> getPropValueText_N(String propClass, String valueId);

    abstract String getOptPropValueText(String propClass, String valueId);

    abstract List<String> getPriceText(String priceType, String langId);


    /**
     * Builds an "ebase" URI for the file pdata.ebase under the package's data directory and
     * product database path, with the character encoding as a query parameter. Example: a file URI
     * without host whose path is /pkg/db/pdata.ebase, with UTF-8, becomes
     * ebase:/pkg/db/pdata.ebase?encoding=UTF-8. It returns null after logging when either
     * directory is unknown or the URI cannot be built.
     */
    final URI getProductDatabaseURI() {
        Path dataDir = m_pkg.getDataDir();
        if (dataDir == null) {
            log().info("can't get data directory for package '%s'", getPackageId());
            return null;
        }
        final Path dbPath = m_pkg.getProductDbPath();
        if (dbPath == null) {
            log().info("can't get product database path for package '%s'", getPackageId());
            return null;
        }
        final URI dbFile = Paths.gPathToURI(dataDir.resolve(dbPath).resolve("pdata.ebase"));
        // Encoding is a query param:
        Charset encoding = m_pkg.getEncoding();
        // A package without its own encoding uses the package manager's default.
        if (encoding == null) {
            encoding = m_pkg.getPackageManager().getDefaultEncoding();
        }
        String query = "encoding=" + encoding.name();
        // Construct URI:
        try {
            // The host comes from the file URI. When there is no host and the port is -1, no
            // authority part is written, so the URI goes straight from the scheme to the path.
            return new URI("ebase", null, dbFile.getHost(), -1/*no port*/,
                           dbFile.getPath(), query, null);
        } catch (final URISyntaxException e) {
            log().errp(e.toString());
            return null;
        }
    } // getProductDatabaseURI


    /**
     * Returns one or two IDs, ending with this package's own ID, so the list is never empty. A
     * program info package is put first only when the first two segments of its path are a valid
     * manufacturer ID and program ID and that partial ID resolves in this catalog. For example, a
     * path starting "abc/xyz" yields the partial ID abc/xyz. Every failure is logged as a warning,
     * and only the own ID is returned.
     */
    List<PackageId> getProgInfoPackageIds() {
        // Derive package ID of associated program info package or database:
        final List<PackageId> progInfoPackageIds = new ArrayList<>(2);
        final Path progInfoDbPath = m_pkg.getProgInfoDbPath();
        if (progInfoDbPath != null) {
            // Extract manufacturer ID and program ID from path:
            final String[] dirs = Paths.gSplitPath(progInfoDbPath);
            if (dirs.length >= 2 &&
                IDCheck.isValidOFMLManufacturer(dirs[0]) &&
                IDCheck.isValidOFMLProgram(dirs[1])) {
                final PackageId partialPpkgId = PackageId.of(dirs[0], dirs[1]);
                // Resolve partial package ID:
                try {
                    final IPackage pkg = m_pdMng.getPackageManager().resolvePartialPackageId(partialPpkgId, m_catId);
                    progInfoPackageIds.add(pkg.getPackageId());
                } catch (final PackageNotFoundException e) {
                    log().warn("failed to resolve partial package id '%s' derived of proginfodb_path '%s' of package '%s': %s",
                               partialPpkgId, progInfoDbPath, m_pkg.getPackageId(), e.getMessage());
                }
            } else {
                log().warn("failed to derive (partial) package ID from proginfodb_path '%s' of package '%s'",
                           progInfoDbPath, m_pkg.getPackageId());
            }
        }
        // Add product package ID at the end:
        progInfoPackageIds.add(m_pkg.getPackageId());
        return progInfoPackageIds;
    } // getProgInfoPackageIds


    /**
     * Options from the OFML database are collected first and the DSR values overwrite them. They
     * are applied in the enum declaration order of OCDOptionKey, which is EnumMap iteration order,
     * not the order in which they were found. An invalid value logs a warning and leaves that
     * setting unchanged.
     */
    void fetchOptions() {
        // Fetch options from various sources (order is relevant):
        final EnumMap<OCDOptionKey, String> options = new EnumMap<>(OCDOptionKey.class);
        fetchOptionsFromOFMLDb(options);
        fetchOptionsFromDSR(options);
        // Apply options:
        final CodeScheme defCodeScheme = getDefaultCodeScheme();
        for (final Map.Entry<OCDOptionKey, String> option : options.entrySet()) {
            final String optStr = option.getValue();
            // Matching is done on a lower-cased copy with one leading '@' removed, so "@TRUE"
            // matches "true". Options that take free text use the raw string optStr instead.
            String opt = Strings.gToLower(optStr);
            if (!opt.isEmpty() && opt.charAt(0) == '@')
                opt = opt.substring(1);
            boolean error = false;
            switch (option.getKey()) {
                case IgnoreCase:
                    switch (opt) {
                        case "0":
                        case "false":
                            setIgnoreCase(false);
                            break;
                        case "1":
                        case "true":
                            setIgnoreCase(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case NoOptionalRestrictable:
                    switch (opt) {
                        case "0":
                        case "false":
                            setNoOptionalRestrictable(false);
                            break;
                        case "1":
                        case "true":
                            setNoOptionalRestrictable(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                // "0" and "3" both select KeepValues.
                case PreselectRestrictable:
                    switch (opt) {
                        case "0":
                            setPreselectMode(PreselectMode.KeepValues);
                            break;
                        case "1":
                        case "selectdefault":
                            setPreselectMode(PreselectMode.SelectDefault);
                            break;
                        case "2":
                        case "selectdefaultorfirst":
                            setPreselectMode(PreselectMode.SelectDefaultOrFirst);
                            break;
                        case "3":
                        case "keepvalues":
                            setPreselectMode(PreselectMode.KeepValues);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case SymbolEscapeMode:
                    switch (opt) {
                        case "compat":
                            setSymbolEscapeMode(SymbolEscapeMode.Compatible);
                            break;
                        case "safe":
                            setSymbolEscapeMode(SymbolEscapeMode.Safe);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case SymbolPrefix:
                    // The prefix keeps its original case and is only trimmed.
                    setSymbolPrefix(Strings.gTrim(optStr));
                    break;
                case ObligatoryPropCheck:
                    switch (opt) {
                        case "0":
                        case "false":
                            setObligatoryPropCheckEnabled(false);
                            break;
                        case "1":
                        case "true":
                            setObligatoryPropCheckEnabled(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case FinalArtNrIsComplete:
                    switch (opt) {
                        case "0":
                        case "false":
                            setFinalArtNrIsComplete(false);
                            break;
                        case "1":
                        case "true":
                            setFinalArtNrIsComplete(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case VarCondMode:
                    switch (opt) {
                        case "0":
                        case "singlevalue":
                            setVarCondMode(VarCondMode.SingleValue);
                            break;
                        case "1":
                        case "multivalues":
                            setVarCondMode(VarCondMode.MultipleValues);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case MultiplyPricingFactors:
                    switch (opt) {
                        case "0":
                        case "false":
                            setMultiplyPricingFactors(false);
                            break;
                        case "1":
                        case "true":
                            setMultiplyPricingFactors(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                case AllowWrongPropClassRefs:
                    switch (opt) {
                        case "0":
                        case "false":
                            setAllowWrongPropClassRefs(false);
                            break;
                        case "1":
                        case "true":
                            setAllowWrongPropClassRefs(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                // An unknown value is flagged, but a DataAccessException while setting the scheme
                // is swallowed without a warning and leaves the scheme unchanged.
                case VarCodeType:
                    try {
                        switch (opt) {
                            case "valuesonly":
                                defCodeScheme._setScheme("ValueList");
                                break;
                            case "complete":
                                defCodeScheme._setScheme("KeyValueList");
                                break;
                            default:
                                error = true;
                                break;
                        }
                    } catch (DataAccessException e) {
                        // ignored, scheme stays unchanged
                    }
                    break;
                // The separators are passed through raw and untrimmed; no error is flagged for
                // these two options.
                case VarCodeSep:
                    defCodeScheme._setVarCodeSep(optStr);
                    break;
                case VarCodeValueSep:
                    defCodeScheme._setValueSep(optStr);
                    break;
                // Visibility gets the lower-cased value, whereas the two character options below
                // get the raw string. Each one reports a DataAccessException as an invalid value.
                case VarCodeVisibility:
                    try {
                        defCodeScheme._setVisibility(opt);
                    } catch (DataAccessException e) {
                        error = true;
                    }
                    break;
                case VarCodeInvisibleChar:
                    try {
                        defCodeScheme._setInvisibleChar(optStr);
                    } catch (DataAccessException e) {
                        error = true;
                    }
                    break;
                case VarCodeUnselectChar:
                    try {
                        defCodeScheme._setUnselectChar(optStr);
                    } catch (DataAccessException e) {
                        error = true;
                    }
                    break;
                case VarCodeTrim:
                    switch (opt) {
                        case "0":
                        case "false":
                            defCodeScheme._setTrim(false);
                            break;
                        case "1":
                        case "true":
                            defCodeScheme._setTrim(true);
                            break;
                        default:
                            error = true;
                            break;
                    }
                    break;
                // The raw value is validated by setPropValueExtraChargeVarCondScheme, and its
                // IllegalArgumentException marks the option as invalid.
                case ShowExtraCharge4Value:
                    try {
                        setPropValueExtraChargeVarCondScheme(optStr);
                    } catch (IllegalArgumentException e) {
                        error = true;
                    }
                    break;
            }
            if (error) {
                log().warn("OCD option '%s' of '%s' has invalid value '%s'",
                           option.getKey().toString(), getPackageId(), optStr);
            }
        }
    } // fetchOptions

    /**
     * Fills options from the OFML database; entries may be overwritten afterwards by
     * fetchOptionsFromDSR.
     */
    abstract void fetchOptionsFromOFMLDb(EnumMap<OCDOptionKey, String> options);


    /**
     * Loads one article, throwing DataNotFoundException when the backend has none. Empty
     * manufacturer or series arguments come from callers that do not restrict the search.
     */
    abstract OCDArticle fetchArticle(String manufacturerId, String series, String articleId)
            throws DataAccessException, DataNotFoundException;

    abstract OCDPropertyClass fetchProperties(String propClass)
            throws DataAccessException;

    /**
     * Returning null marks the relation object as unknown for the rest of this instance's life;
     * see getRelationObj.
     */
    abstract OCDRelationObj fetchRelationObj(int relObjId, RelType relType, RelDomain relDomain)
            throws DataAccessException;

    /**
     * Returning null means the article has no property map; such results are not cached.
     */
    abstract PropertyMap fetchPropertyMap(String articleId)
            throws DataAccessException;

    abstract PropertyMap fetchPropertyMap(OCDArticle article)
            throws DataAccessException;

    abstract CodeScheme fetchCodeScheme(String codeType)
            throws DataAccessException, DataNotFoundException;

    /**
     * Returning null yields an empty line array, and the result is not cached.
     */
    abstract int[] fetchFromValueSet(String articleNo, String vsCode,
                                     List<PropValue> propValues)
            throws DataAccessException;

    abstract void fetchFromValueSet(String articleNo, int linePos, String vsCode,
                                    Property prop, List<PropValue> propValues)
            throws DataAccessException;

    abstract void fetchFromValueSet(String articleNo, int linePos, String vsCode,
                                    Property prop, StringHashSet propKeys)
            throws DataAccessException;

    /**
     * An empty list triggers the "*" and price-type fallbacks of the callers.
     */
    abstract List<OCDPrice> fetchPrices(String articleNo, String priceKey,
                                        PriceType priceType, PriceLevel priceLevel)
            throws DataAccessException;

    /**
     * An empty result is cached as the immutable empty list.
     */
    abstract List<String> fetchTableKeys(String vsCode)
            throws DataAccessException;

    /**
     * An empty string means no info, and getPropInfo then returns "".
     */
    abstract String fetchPropInfo(PropId propId, String propKey, String propValStr, String infoType)
            throws DataAccessException;


    private void fetchOptionsFromDSR(final EnumMap<OCDOptionKey, String> options) {

        // ocd_options:
        final String allOptStr = m_pkg.getValue(OCD_OPTIONS, LanguageList.DEFAULT);
        String[] allOpts = Strings.gSplit(
            (allOptStr != null ? allOptStr : ""), ';', true);
        for (final String optStr : allOpts) {
            final String optstr = Strings.gTrim(optStr);
            final int pos = optstr.indexOf('=');
            if (pos == -1) {
                log().warn("DSR key '%s' of '%s' has invalid option '%s'",
                           OCD_OPTIONS, getPackageId(), optstr);
                continue;
            }
            // The name is trimmed on the right and the value on the left, after the whole pair was
            // trimmed, so spaces around '=' do not matter.
            final String opt = Strings.gTrimRight(optstr.substring(0, pos));
            String val = Strings.gTrimLeft(optstr.substring(pos + 1));
            String optl = Strings.gToLower(opt);
            if (!optl.isEmpty() && optl.charAt(0) == '@')
                optl = optl.substring(1);
            OCDOptionKey optKey = null;
            switch (optl) {
                case "ignorecase":
                    optKey = OCDOptionKey.IgnoreCase;
                    break;
                case "nooptionalrestrictable":
                    optKey = OCDOptionKey.NoOptionalRestrictable;
                    break;
                case "preselectrestrictable":
                    optKey = OCDOptionKey.PreselectRestrictable;
                    break;
                case "symbolescapemode":
                    optKey = OCDOptionKey.SymbolEscapeMode;
                    break;
                case "symbolprefix":
                    optKey = OCDOptionKey.SymbolPrefix;
                    break;
                case "obligatorypropcheck":
                    optKey = OCDOptionKey.ObligatoryPropCheck;
                    break;
                case "completeean":
                case "finalartnriscomplete":
                    optKey = OCDOptionKey.FinalArtNrIsComplete;
                    break;
                case "varcondmode":
                    optKey = OCDOptionKey.VarCondMode;
                    break;
                case "multiplypricingfactors":
                    optKey = OCDOptionKey.MultiplyPricingFactors;
                    break;
                default:
                    break;
            }
            if (optKey != null) {
                options.put(optKey, val);
            } else {
                log().warn("EPDF option '%s=%s' not supported in '%s'", opt, val, getPackageId());
            }
        }

        // EAI DSR keys (override the EPDF options):
        for (final OCDOptionKey optKey : OCDOptionKey.values()) {
            final String dsrKey = optKey.getDSRKey();
            if (dsrKey.isEmpty()) {
                continue;
            }
            String val = m_pkg.getValue(dsrKey, LanguageList.DEFAULT);
            if (val != null) { // may return null if key is not present
                if (val.isEmpty()) {
                    options.remove(optKey); // value of empty string means "unset"
                } else {
                    options.put(optKey, val);
                }
            }
        }
    } // fetchOptionsFromDSR


    /**
     * When an article number is given, the article must exist and list the property class; with an
     * empty number this check is skipped. Properties are matched by exact, case-sensitive name in
     * a linear scan of the class. DataNotFoundException is thrown if none matches.
     */
    private OCDProperty getOCDProperty(final String articleNo, final PropId propId)
            throws DataAccessException, DataNotFoundException {
        final String propCls = propId.propClass();
        // A given article must exist and have the property class:
        if (!articleNo.isEmpty()) {
            final OCDArticle article = getArticle("", "", articleNo);
            if (!article.hasPropertyClass(propCls)) {
                throw new DataNotFoundException("article '%s' has no property class '%s'",
                                                articleNo, propCls);
            }
        }
        // Fetch property:
        final OCDPropertyClass propCls_ = getProperties(propCls);
        final String propName = propId.propName();
        for (final OCDProperty prop_ : propCls_.getProperties()) {
            if (prop_.getPropName().equals(propName)) {
                return prop_;
            }
        }
        throw new DataNotFoundException("property '%s' not found (article='%s', propClass='%s')",
                                        propName, articleNo, propCls);
    } // getOCDProperty


    /**
     * MATNR is returned by getArticleProp. VARIANT_CONDITION and VARCOND are the two default
     * variant-condition variable names chosen by getVarCondVar.
     */
    private static final String MATNR = "MATNR";
    private static final String VARIANT_CONDITION = "VARIANT_CONDITION";
    private static final String VARCOND = "VARCOND";
    /**
     * The DSR key whose value fetchOptionsFromDSR parses as the option list.
     */
    private static final String OCD_OPTIONS = "ocd_options";


    private final OCDProductDbManager m_pdMng;
    private final CatalogId m_catId;
    private final IPackage m_pkg;

    private boolean m_ignCase;
    private boolean m_noOptRestr;
    private boolean m_obligatoryPropCheck;
    private boolean m_finalArtNrIsComplete;
    private PreselectMode m_preselMode;
    private SymbolEscapeMode m_symEscMode;
    private String m_symPrefix;
    private VarCondMode m_varCondMode;
    private boolean m_multiplyPricingFactors;
    private boolean m_allowWrongPropClassRefs;
    private String m_varCondVar;
    private String m_propValXChargeVarCondScheme;

    private final IApplication m_app;

    private final String m_db_dir;
    private Version m_ocdVersion;

    /**
     * Cache keys of relation objects the backend did not find, so that they are not fetched again.
     */
    private final Set<OCDRelationObj.CacheKey> m_unknRelObjs;
    /**
     * Table keys per value-set code. Empty lists are stored as the immutable empty list and others
     * as private copies, always under the map's own lock.
     */
    private final HashMap<String, List<String>> m_tableKeys;
    /**
     * The code scheme used by default, changed in place by the VarCode options in fetchOptions.
     */
    private final CodeScheme m_defCodeScheme;

} // class OCDProductDb
