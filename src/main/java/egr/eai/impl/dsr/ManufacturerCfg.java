/*
 * Exposes one manufacturer's configuration as read-only manufacturer info and address data. The
 * constructor obtains a ManufacturerData either from the package manager's DSR cache or, when the
 * manager has no cache, by loading it for the given manufacturer ID and catalog directory. Every
 * getter then reads from that object. Address fields map to fixed keys looked up with the default
 * language list, and fields with no key return empty strings. Every setter throws
 * ReadOnlyPropertyException, which agrees with isEditable returning false.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IManufacturerInfo;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IAddressData;
import egr.eai.fw.IAddressDataChangeListener;
import egr.eai.util.IDCheck;
import egr.eai.util.TranslationMap;
import egr.generic.ConfigFile;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Set;

final class ManufacturerCfg implements IManufacturerInfo, IAddressData
{
    /**
     * The single source for all values, set once in the constructor and never replaced.
     */
    private final ManufacturerData m_manuData;


    ManufacturerCfg(PackageManager manager, String manuId, Path catDir)
        throws IOException, ConfigFile.FormatException
    {
        // The cache path is taken whenever the manager returns a cache; only a null cache falls
        // back to a direct load through the manager's application object.
        DSRCache cache = manager.getDSRCache();

        if (cache != null)
        {
            m_manuData = cache.getManufacturerData(manuId, catDir);
        }
        else
        {
            m_manuData = ManufacturerData.load(manager.getApp(), manuId, catDir);
        }
    }


    public String getManufacturerId() {
        return m_manuData.getManufacturerId();
    }


    @Override
    public String getConcernId() {
        return m_manuData.getConcernId();
    }


    /**
     * Like every setter in this class, it always throws and names the property in the exception,
     * so callers should check isEditable rather than expect a silent no-op.
     */
    public void setConcernId(String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "concernId");
    }


    public String getSupplierId() {
        return m_manuData.getSupplierId();
    }


    public void setSupplierId(String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "supplierId");
    }


    /**
     * Resolves one string by key lookup with the caller's language list, whereas the no-argument
     * overload below returns the whole translation map from the data object.
     */
    public String getManufacturerName(LanguageList langs) {
        return Strings.gEnsureNonNull(
            getValue("manufacturer_name", langs)
        );
    }


    public TranslationMap getManufacturerName() {
        return m_manuData.getManufacturerName();
    }


    public void setManufacturerName(String lang, String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "manufacturerName");
    }


    /**
     * Same pattern as getManufacturerName, using the distributor_name key.
     */
    public String getDistributorName(LanguageList langs) {
        return Strings.gEnsureNonNull(
            getValue("distributor_name", langs)
        );
    }


    public TranslationMap getDistributorName() {
        return m_manuData.getDistributorName();
    }


    public void setDistributorName(String lang, String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "distributorName");
    }


    public String getCopyright(LanguageList langs) {
        return Strings.gEnsureNonNull(
            getValue("copyright", langs)
        );
    }


    public TranslationMap getCopyright() {
        return m_manuData.getCopyright();
    }


    public void setCopyright(String lang, String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "copyright");
    }


    public String getPriceProfileRegionId() {
        return m_manuData.getPriceProfileRegionId();
    }


    public URI getExternalCatalogURL() {
        return m_manuData.getExternalCatalogURL();
    }


    /**
     * Returns every language's value for a key, whereas getValue picks one string by means of a
     * language list.
     */
    @Override
    public TranslationMap getTranslatedValue(String key) {
        return m_manuData.getTranslatedValue(key);
    }


    /**
     * Returns {@code true} if the address data can be modified;
     * {@code false} if the data is read-only.
     *
     * @return whether address data can be modified
     */
    public boolean isEditable() {
        return false;
    }


    /**
     * Add a listener to an address data object.
     *
     * Attaching a listener has no effect
     * on address data that cannot be changed.
     *
     * @param listener listener to add
     */
    public void addChangeListener(IAddressDataChangeListener listener) {}


    /**
     * Remove a listener from an address data object.
     *
     * Removing a listener has no effect
     * on address data that cannot be changed.
     *
     * @param listener listener to remove
     */
    public void removeChangeListener(IAddressDataChangeListener listener) {}


    public void setSalutation(String salutation)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "salutation");
    }


    /**
     * Personal-name fields have no source in the manufacturer data, so their getters return an
     * empty string.
     */
    public String getSalutation() {
        return "";
    }


    public void setFirstName(String firstName)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "firstName");
    }


    public String getFirstName() {
        return "";
    }


    public void setSecondName(String secondName)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "secondName");
    }


    public String getSecondName() {
        return "";
    }


    public void setLastName(String lastName)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "lastName");
    }


    public String getLastName() {
        return "";
    }


    public void setCompany(String company)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "company");
    }


    /**
     * The company name is stored under address.name. Address getters use LanguageList.DEFAULT, not
     * a caller's list.
     */
    public String getCompany() {
        return Strings.gEnsureNonNull(
            getValue("address.name", LanguageList.DEFAULT)
        );
    }


    public void setJobFunction(String jobFunction)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "jobFunction");
    }


    /**
     * Job function and organization likewise have no source and return empty.
     */
    public String getJobFunction() {
        return "";
    }


    public void setOrganization(String organization)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "organization");
    }


    public String getOrganization() {
        return "";
    }


    public void setStreetAddress(String street)
        throws ReadOnlyPropertyException
    {
        // The exception names this property street, not streetAddress.
        throw new ReadOnlyPropertyException(this, "street");
    }


    /**
     * Street, city, state, post box, zip, email, phone, fax and web page each read an address.*
     * key with the same default language list.
     */
    public String getStreetAddress() {
        return Strings.gEnsureNonNull(
            getValue("address.street", LanguageList.DEFAULT)
        );
    }


    public void setCity(String city)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "city");
    }


    public String getCity() {
        return Strings.gEnsureNonNull(
            getValue("address.city", LanguageList.DEFAULT)
        );
    }


    public void setStateOrProvince(String stateOrProvince)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "stateOrProvince");
    }


    public String getStateOrProvince() {
        return Strings.gEnsureNonNull(
            getValue("address.state", LanguageList.DEFAULT)
        );
    }


    public void setCityCode(String cityCode)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "cityCode");
    }


    /**
     * No key is read for a city code.
     */
    public String getCityCode() {
        return "";
    }


    public void setPostOfficeBox(String poBox)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "postOfficeBox");
    }


    public String getPostOfficeBox() {
        return Strings.gEnsureNonNull(
            getValue("address.postbox", LanguageList.DEFAULT)
        );
    }


    public void setCityPostalCode(String cityPostalCode)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "cityPostalCode");
    }


    public String getCityPostalCode() {
        return Strings.gEnsureNonNull(
            getValue("address.zip", LanguageList.DEFAULT)
        );
    }


    public void setPOBoxPostalCode(String poBoxPostalCode)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "poBoxPostalCode");
    }


    /**
     * Reads address.zip, the same key as getCityPostalCode, so both getters return the same value.
     */
    public String getPOBoxPostalCode() {
        return Strings.gEnsureNonNull(
            getValue("address.zip", LanguageList.DEFAULT)
        );
    }


    public void setCountry(String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "country");
    }


    /**
     * Country comes from a dedicated accessor on the data object rather than from a key lookup.
     */
    public String getCountry() {
        return m_manuData.getCountry();
    }


    public void setLanguage(String value)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "language");
    }


    /**
     * Returns empty rather than any language taken from the data.
     */
    public String getLanguage() {
        return "";
    }


    public void setEmailAddress(String emailAddress)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "emailAddress");
    }


    public String getEmailAddress() {
        return Strings.gEnsureNonNull(
            getValue("address.email", LanguageList.DEFAULT)
        );
    }


    public void setHomePhone(String homePhone)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "homePhone");
    }


    /**
     * Only the work phone has a key; home phone, pager and mobile return empty.
     */
    public String getHomePhone() {
        return "";
    }


    public void setWorkPhone(String workPhone)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "workPhone");
    }


    public String getWorkPhone() {
        return Strings.gEnsureNonNull(
            getValue("address.tel", LanguageList.DEFAULT)
        );
    }


    public void setPager(String pager)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "pager");
    }


    public String getPager() {
        return "";
    }


    public void setMobilePhone(String mobilePhone)
        throws ReadOnlyPropertyException
    {
        // The exception names this property mobile, unlike the method name.
        throw new ReadOnlyPropertyException(this, "mobile");
    }


    public String getMobilePhone() {
        return "";
    }


    public void setFax(String fax)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "fax");
    }


    public String getFax() {
        return Strings.gEnsureNonNull(
            getValue("address.fax", LanguageList.DEFAULT)
        );
    }


    public void setWebPage(String webPage)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "webPage");
    }


    public String getWebPage() {
        return Strings.gEnsureNonNull(
            getValue("address.www", LanguageList.DEFAULT)
        );
    }


    public void setCustom1(String custom1)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "custom1");
    }


    public String getCustom1() {
        // The four custom fields and the notes return an empty string in every case.
        return "";
    }


    public void setCustom2(String custom2)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "custom2");
    }


    public String getCustom2() {
        return "";
    }


    public void setCustom3(String custom3)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "custom3");
    }


    public String getCustom3() {
        return "";
    }


    public void setCustom4(String custom4)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "custom4");
    }


    public String getCustom4() {
        return "";
    }


    public void setNotes(String notes)
        throws ReadOnlyPropertyException
    {
        throw new ReadOnlyPropertyException(this, "notes");
    }


    public String getNotes() {
        return "";
    }


    /**
     * Package-private lookup shared by every language-resolved getter above; it passes the key and
     * language list straight to the data object.
     */
    String getValue(String key, LanguageList langs) {
        return m_manuData.getValue(key, langs);
    }


    /**
     * Series IDs that the data object knows of, usable as input to getSeriesName.
     */
    Set<String> getKnownSeriesIds() {
        return m_manuData.getKnownSeriesIds();
    }


    String getSeriesName(String seriesId, LanguageList langs) {
        // Rejects a malformed ID with IllegalArgumentException before any lookup; a well-formed
        // but unknown ID is left to the data object.
        if (!IDCheck.isValidSeriesId(seriesId))
            throw new IllegalArgumentException("seriesId: invalid series id");
        return m_manuData.getSeriesName(seriesId, langs);
    }


    /**
     * Unlike the overload above, this one passes the ID on without validating it.
     */
    TranslationMap getSeriesName(String seriesId) {
        return m_manuData.getSeriesName(seriesId);
    }
}
