package egr.eai.dsr;

import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageList;

import java.net.URI;

public interface IManufacturerInfo {

	/**
	 * Property keys for manufacturer information. Dotted keys such as address.city group related
	 * entries under a shared prefix.
	 */
	static final String ENCODING = "encoding";
	static final String MANUFACTURER_ID = "manufacturer_id";
	static final String PPR_REGION_ID = "ppr_region_id";
	static final String SUPPLIER_ID = "supplier_id";
	static final String CONCERN_ID = "concern_id";
	static final String MANUFACTURER_NAME = "manufacturer_name";
	static final String DISTRIBUTOR_NAME = "distributor_name";
	static final String COPYRIGHT = "copyright";
	/**
	 * Unlike the other keys, this one ends with a dot, so it acts as a prefix to which a further
	 * key part is appended.
	 */
	static final String SERIES_NAME = "series_name.";
	static final String ADDRESS_NAME = "address.name";
	static final String ADDRESS_STREET = "address.street";
	static final String ADDRESS_CITY = "address.city";
	static final String ADDRESS_STATE = "address.state";
	static final String ADDRESS_POSTBOX = "address.postbox";
	static final String ADDRESS_ZIP = "address.zip";
	static final String ADDRESS_COUNTRY = "address.country";
	static final String ADDRESS_EMAIL = "address.email";
	static final String ADDRESS_TEL = "address.tel";
	static final String ADDRESS_FAX = "address.fax";
	static final String ADDRESS_WWW = "address.www";
	static final String EXTERNAL_CATALOG_URL = "external_catalog.url";
	static final String EXTERNAL_CATALOG_NAME = "external_catalog.name";

	String getManufacturerId();

	String getConcernId();

	/**
	 * Each setter may throw ReadOnlyPropertyException, so callers must be ready for a refused
	 * change.
	 */
	void setConcernId(String concernId) throws ReadOnlyPropertyException;

	String getSupplierId();

	void setSupplierId(String supplierId) throws ReadOnlyPropertyException;

	String getManufacturerName(LanguageList languages);

	TranslationMap getManufacturerName();

	void setManufacturerName(String language, String name) throws ReadOnlyPropertyException;

	String getDistributorName(LanguageList languages);

	TranslationMap getDistributorName();

	void setDistributorName(String language, String name) throws ReadOnlyPropertyException;

	String getCopyright(LanguageList languages);

	TranslationMap getCopyright();

	void setCopyright(String language, String copyright) throws ReadOnlyPropertyException;

	String getPriceProfileRegionId();

	URI getExternalCatalogURL();

	/**
	 * Takes a property key, for example one of the constants above, and returns all of its
	 * translations as a map.
	 */
	TranslationMap getTranslatedValue(String key);
}
