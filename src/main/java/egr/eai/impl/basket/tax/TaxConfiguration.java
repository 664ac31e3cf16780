package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.util.IDCheck;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;

import java.util.SortedSet;

abstract class TaxConfiguration implements ITaxConfiguration {

    //==============================================================
    // m e m b e r   v a r i a b l e s
    //==============================================================

    private boolean m_disposed;
    private final ILogger m_log;

    //==============================================================
    // c o n s t r u c t i o n / i n i t
    //==============================================================

    protected TaxConfiguration(ILogger log) {
        // The logger is required because dispose reports errors from clear through it.
        if (log == null) throw new NullArgumentException("log");  // $NON-NLS-1$
        m_log = log;
    }

    /**
     * Returns the tax scheme that is associated with the specified
     * scheme ID.
     *
     * @param schemeId
     *          The ID of a tax country configuration scheme in
     *          `CC[-RRR][@VVV]` format, with an ISO 3166-1 alpha-2
     *          country code `CC`, an optional ISO 3166-2 sub-country
     *          code `RRR` and an optional variant tag `VVV`.
     * @return
     *          The tax scheme with the specified ID.
     * @throws UnknownTaxSchemeException
     *          If the tax configuration does not contain tax
     *          configuration data for a tax scheme with the
     *          specified ID.
     * @throws ArgumentException
     *          If the {@code schemeId} parameter is not a valid
     *          scheme ID.
     */
    @Override
    public abstract ITaxScheme getTaxScheme(String schemeId) throws ArgumentException, UnknownTaxSchemeException;

    /**
     * Returns the default tax country scheme of the current
     * locale.
     */
    @Override
    public abstract ITaxScheme getCurrentTaxScheme();

    /**
     * Returns the known country codes.
     *
     * @return
     *          The country codes, sorted in ascending order.
     */
    @Override
    public abstract SortedSet<String> getKnownCountries();

    /**
     * Returns the known sub-country region codes (the part
     * of ISO 3166-2 codes without the country code part)
     * of the specified country.
     *
     * @param country
     *          An ISO 3166-1 alpha-2 country code.
     * @return
     *          The region codes, sorted in ascending order.
     */
    @Override
    public abstract SortedSet<String> getKnownRegions(String country)
            throws ArgumentException;

    /**
     * Returns the known tax country schemes for the specified
     * country and sub-country region.
     *
     * @param country
     *          An ISO 3166-1 alpha-2 country code.
     * @param region
     *          A sub-country region code.
     * @return
     *          The scheme IDs, sorted in ascending order.
     */
    @Override
    public abstract SortedSet<String> getKnownTaxSchemes(String country,
            String region) throws ArgumentException;

    //==============================================================
    // i n s t a n c e   m e t h o d s
    //==============================================================

    final ILogger log() {
        return m_log;
    }

    abstract ILocale getLocale();

    abstract ITaxScheme lookupTaxScheme(String schemeId);

    final String validateSchemeId(String schemeId) throws ArgumentException {
        // Variant-only IDs such as "@x" are rejected here.
        if (!isValidSchemeId(schemeId, false)) {
            throw new ArgumentException("schemeId", "not a valid scheme ID");
        }
        return schemeId;
    }

    /**
     * An empty region is allowed and yields the country code alone.
     */
    final String makeSchemeId(String country, String region) throws ArgumentException {
        if (!IDCheck.isValidISOCountryCode(country)) {
            throw new ArgumentException("country", "invalid ISO country code");
        }
        if (!region.isEmpty() && !IDCheck.isValidRegionCode(region)) {
            throw new ArgumentException("region", "invalid region code");
        }
        return buildSchemeId(country, region, "");
    }

    static boolean isValidSchemeId(String schemeId, boolean allowVariantOnly) {
        int length = schemeId.length();
        int variantSeparatorIndex = schemeId.indexOf('@');
        if (variantSeparatorIndex != -1) {
            // A leading '@' is accepted only when allowVariantOnly is set, and such an ID is then
            // valid without a country part.
            if (variantSeparatorIndex == 0 && !allowVariantOnly) { return false; }
            int i1 = variantSeparatorIndex + 1;
            // The variant must not be empty, and may contain only ASCII letters, digits, '_' and
            // '-'. "DE@" is rejected.
            if (i1 == length) { return false; }
            for (; i1 < length; ++i1) {
                char c = schemeId.charAt(i1);
                if (!CType.isAsciiAlNum(c) && c != '_' && c != '-') {
                    return false;
                }
            }
            if (variantSeparatorIndex == 0) { return true; }
            length = variantSeparatorIndex;
        }
        String s1 = schemeId.substring(0, length);
        // Example: "DE" is checked as a country code, and "US-CA" (and the part of "US-CA@x"
        // before '@') as a subdivision code.
        return length == 2 ? IDCheck.isValidISOCountryCode(s1) : IDCheck.isValidSubdivisionCode(s1);
    }

    static String buildSchemeId(String country, String region, String variant) {
        int regionLength = region.length();
        int variantLength = variant.length();
        if (regionLength + variantLength == 0) { return country; }
        // The +2 reserves room for the '-' and '@' separators. Example: ("US", "CA", "x") gives
        // "US-CA@x", and ("DE", "", "x") gives "DE@x".
        int schemeIdLength = country.length() + regionLength + variantLength + 2;
        StringBuilder builder = new StringBuilder(schemeIdLength);
        builder.append(country);
        if (regionLength != 0) { builder.append('-').append(region); }
        if (variantLength != 0) { builder.append('@').append(variant); }
        return builder.toString();
    }

    static String schemeIdToCountry(String schemeId) {
        int length = schemeId.length();
        // The country code must be followed by nothing, '-' or '@'. Example: "DE-BY@v" gives "DE",
        // and "DEU" gives "".
        if (length < 2 || length > 2 && schemeId.charAt(2) != '-' && schemeId.charAt(2) != '@') {
            return "";
        } else {
            String s1 = schemeId.substring(0, 2);
            if (!IDCheck.isValidISOCountryCode(s1)) {
                return "";
            } else {
                return s1;
            }
        }
    }

    static String schemeIdToRegion(String schemeId) {
        int variantSeparatorIndex = schemeId.indexOf('@');
        String key = variantSeparatorIndex != -1 ? schemeId.substring(0, variantSeparatorIndex) : schemeId;
        // The variant is cut off, and substring(3) drops the "CC-" prefix. Example: "US-CA@v"
        // gives "CA".
        return !IDCheck.isValidSubdivisionCode(key) ? "" : key.substring(3);
    }

    static String schemeIdToVariant(String schemeId) {
        int variantSeparatorIndex = schemeId.indexOf('@');
        // A leading '@' or no '@' at all yields no variant.
        if (variantSeparatorIndex == 0 || variantSeparatorIndex == -1) {
            return "";
        }
        String region = schemeId.substring(0, variantSeparatorIndex);
        boolean validPrefix = region.length() == 2 ? IDCheck.isValidISOCountryCode(region) : IDCheck.isValidSubdivisionCode(region);
        return !validPrefix ? "" : schemeId.substring(variantSeparatorIndex + 1);
    }

    static boolean isFallbackSchemeVATStandardRate(String schemeId, String typeId, String categoryId) {
        // True only for this exact combination of scheme, type and category IDs.
        return schemeId.equals("ZZ") && typeId.equals("VAT") && categoryId.equals("standard_rate");
    }

    //==============================================================
    // i m p l e m e n t a t i o n   ( p r o t e c t e d )
    //==============================================================

    protected final void dispose() {
        // Runs only once. A failure in clear is logged at debug level, and the configuration is
        // still marked disposed.
        if (!m_disposed) {
            try {
                clear();
            } catch (RuntimeException e) {
                log().debug(e);
            } finally {
                m_disposed = true;
            }
        }
    }

    protected final void checkDisposed() {
        // Guards every use after dispose with ObjectDisposedException.
        if (m_disposed) { throw new ObjectDisposedException(this); }
    }

    protected void clear() { }

}
