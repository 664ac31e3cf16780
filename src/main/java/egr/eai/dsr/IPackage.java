/*
 * Read-only description of one registered data package, built from properties whose names are the
 * string constants below. It covers the package's identity (manufacturer, program, version,
 * package id), release data, languages and currencies, file locations, product database and
 * catalog formats, dependencies, features, visibility and the class path for JRT code. Localized
 * texts come either as a String chosen by a LanguageList or as the full TranslationMap, and
 * several name getters take a useDefault flag. Each package links back to its package manager and
 * to the package and catalog profiles that hold it.
 */
package egr.eai.dsr;

import egr.eai.types.Version;
import egr.eai.util.PackageId;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageList;
import egr.generic.LanguageTags;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

public interface IPackage {

	/**
	 * Property names for package data. getValue accepts a name from this list together with a
	 * LanguageList for values that have translations.
	 */
	static final String BLOCK_PROGID_2D = "block_progid_2d";
	static final String BLOCK_PROGID_3D = "block_progid_3d";
	static final String CATEGORY = "category";
	static final String CAT_TYPE = "cat_type";
	static final String CATALOGS = "catalogs";
	static final String COPYRIGHT = "copyright";
	static final String DEPEND = "depend";
	static final String DESCRIPTION = "description";
	static final String DISTRIBUTION_REGION = "distribution_region";
	static final String DISTRIBUTOR_NAME = "distributor_name";
	static final String ENCODING = "encoding";
	static final String FEATURES = "features";
	static final String GF_VERSION = "gf_version";
	static final String GTIN_ID = "gtin_id";
	static final String LANGUAGES = "languages";
	static final String LAYER_PROGID_2D = "layer_progid_2d";
	static final String LAYER_PROGID_3D = "layer_progid_3d";
	static final String MANUFACTURER = "manufacturer";
	static final String MANUFACTURER_ID = "manufacturer_id";
	static final String MANUFACTURER_NAME = "manufacturer_name";
	static final String MASKED_CATALOGS = "masked_catalogs";
	static final String META_TYPE = "meta_type";
	static final String PD_FORMAT = "pd_format";
	static final String PPR_REGION_ID = "ppr_region_id";
	static final String PROGID_3D = "progid_3d";
	static final String PROGRAM = "program";
	static final String PROGRAM_ID = "program_id";
	static final String PROGRAM_NAME = "program_name";
	static final String PROGINFO = "proginfo";
	static final String PROGINFODB_PATH = "proginfodb_path";
	static final String PRODUCTDB = "productdb";
	static final String PRODUCTDB_PATH = "productdb_path";
	static final String PURCHASE_CURRENCY = "purchase_currency";
	static final String RELEASE_DATE = "release_date";
	static final String RELEASE_STATE = "release_state";
	static final String RELEASE_TEXT = "release_text";
	static final String RELEASE_TIMESTAMP = "release_timestamp";
	static final String RELEASE_VERSION = "release_version";
	static final String SELLING_CURRENCY = "selling_currency";
	static final String SERIES_TYPE = "series_type";
	static final String SPECIAL_ARTICLE_SCHEME = "special_article_scheme";
	static final String SUPPLIER_ID = "supplier_id";
	static final String TYPE = "type";
	static final String VERSION = "version";
	static final String VISIBILITY = "visibility";
	static final String XCF_FORMAT = "xcf_format";
	static final String JRT_CLASSPATH = "jrt_classpath";
	static final String JRT_LIBTYPE = "jrt_libtype";

	// Features
	static final String FEAT_FREE_ARTICLES = "freeArticles";
	/**
	 * Feature names as tested by hasFeature and returned in the set from getFeatures.
	 */
	static final String FEAT_INIT_PROGRESS_DLG = "showInitProgressDlg";
	static final String FEAT_DENY_FREE_POS = "denyFreePos";
	static final String FEAT_DENY_3DFDB_MOVE = "deny3DFdbMove";
	static final String FEAT_EDITABLE_CATALOG = "editableCatalog";

	// Visibility
	static final int VIS_ACCOUNTING = 1;
	/**
	 * Visibility values are distinct bits (1, 2 and 4), so they combine with OR; for example,
	 * accounting plus CAD is 1 | 4 = 5. VIS_ALL, 0xFFFF, sets all of the low 16 bits and so
	 * contains each of the three.
	 */
	static final int VIS_PLANNING = 2;
	static final int VIS_CAD = 4;
	static final int VIS_ALL = 0xFFFF;

	IPackageManager getPackageManager();

	List<? extends IPackageProfile> getPackageProfiles();

	List<? extends ICatalogProfile> getCatalogProfiles();

	/**
	 * Reads a single property by name; the LanguageList chooses the translation when the property
	 * has more than one.
	 */
	String getValue(String property, LanguageList languages);

	boolean isDefaultPkg();

	boolean isUsingVersion();

    boolean isEditable();

	Charset getEncoding();

	String getManufacturer();

	String getProgram();

	String getManufacturerId();

	String getSupplierId();

	List<String> getSeriesIds();

	Version getVersion();

	String getDistributionRegion();

	String getProgId();

	String getPackageName();

	String getVersionedName();

	PackageId getPackageId();

	PackageType getPackageType();

	SeriesType getSeriesType();

	String getMetaType();

	Version getGFVersion();

	LocalDate getReleaseDate();

	String getReleaseState();

	Instant getReleaseTimestamp();

	String getReleaseText(LanguageList languages);

	TranslationMap getReleaseText();

	LanguageList getLanguages();

	LanguageTags getLanguageTags();

	String getPurchaseCurrency();

	String getSellingCurrency();

	Path getProductDataPath();

	Path getOfmlPath();

	Path getOfmlPathRel();

	Path getDataDir();

	Path getManufacturerDir();

	Path getPackageDir();

	String getProductDb();

	Path getProductDbPath();

	String getProgInfo();

	Path getProgInfoDbPath();

	ProductDbType getProductDbType();

	String getProductDataFormat();

	PackageCategory getCategory();

	CatalogType getCatalogType();

	CatalogFormat getCatalogFormat();

	Version getCatalogVersion();

	/**
	 * Each Dependency has a non-null package id and version, because its constructor enforces
	 * both.
	 */
	List<Dependency> getDependencies();

	List<PackageId> getCatalogs();

	/**
	 * Takes one of the FEAT_ names above; getFeatures returns the whole set at once.
	 */
	boolean hasFeature(String feature);

	Set<String> getFeatures();

	List<MaskedCatalog> getMaskedCatalogs();

	boolean isVisible();

	String getProgId3D();

	String getLayerProgId2D();

	String getLayerProgId3D();

	String getBlockProgId2D();

	String getBlockProgId3D();

	/**
	 * Shorthand for the two-argument overload with useDefault set to true; getDistributorName and
	 * getCopyright below follow the same pattern.
	 */
	default String getManufacturerName(LanguageList languages) {
		return getManufacturerName(languages, true);
	}

	String getManufacturerName(LanguageList languages, boolean useDefault);

	/**
	 * Map form of the manufacturer name, taking the same useDefault flag as the String form.
	 */
	TranslationMap getManufacturerName(boolean useDefault);

	String getProgramName(LanguageList languages);

	TranslationMap getProgramName();

	default String getDistributorName(LanguageList languages) {
		return getDistributorName(languages, true);
	}

	String getDistributorName(LanguageList languages, boolean useDefault);

	TranslationMap getDistributorName(boolean useDefault);

	default String getCopyright(LanguageList languages) {
		return getCopyright(languages, true);
	}

	String getCopyright(LanguageList languages, boolean useDefault);

	TranslationMap getCopyright(boolean useDefault);

	String getDescription(LanguageList languages);

	TranslationMap getDescription();

	String getPriceProfileRegionId();

	String getSpecialArticleScheme();

	String getGlobalTradeItemNumber();

	Path getManufacturerResourceDir();

	Path getManufacturerLogo(boolean silent);

	/**
	 * Class path for the package's JRT code; getJRTLibType tells which class loader, as described
	 * by JRTLibType, is meant to hold those classes.
	 */
	List<Path> getJRTClassPath();

	JRTLibType getJRTLibType();
}
