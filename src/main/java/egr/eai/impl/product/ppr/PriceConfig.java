/*
 * Holds the key of one article (manufacturer, series, article, variant code, country) together
 * with its price profile and primary currency, and finds the price adjustment for it.
 * selectAdjustment queries the profile's ProfileTable up to eight times, replacing key parts with
 * "*" step by step until a lookup returns data. Those replacements are written into the object's
 * own fields, so after the call the getters and formatKey report the key of the last lookup rather
 * than the one given to the constructor.
 */
package egr.eai.impl.product.ppr;

import egr.eai.product.ppr.OfmlPPrDatabaseException;

import java.util.Currency;

final class PriceConfig {

    private final OFMLPriceProfile m_profile;
    private final String m_manu;
    /**
     * These four fields are not final because selectAdjustment overwrites them with "*" during its
     * search.
     */
    private String m_series;
    private String m_article;
    private String m_varCode;
    private String m_country;
    private final Currency m_primaryCy;


    PriceConfig(OFMLPriceProfile profile, String manu, String series, String article, String varCode, String country,
                Currency primaryCy) {
        assert profile != null;
        assert manu != null;
        assert series != null;
        assert article != null;
        assert varCode != null;
        assert country != null;
        assert primaryCy != null;

        m_profile = profile;
        m_manu = manu;
        m_series = series;
        m_article = article;
        m_varCode = varCode;
        m_country = country;
        m_primaryCy = primaryCy;
    }


    OFMLPriceProfile getProfile() {
        return m_profile;
    }


    String getManufacturer() {
        return m_manu;
    }


    String getSeries() {
        return m_series;
    }


    String getArticle() {
        return m_article;
    }


    String getVariantCode() {
        return m_varCode;
    }


    String getCountry() {
        return m_country;
    }


    /**
     * Error messages use this key, and it reflects the current field values, so after
     * selectAdjustment it can contain "*" parts.
     */
    String formatKey() {
        StringBuilder sbKey = new StringBuilder(32);
            sbKey.append(m_manu).append('/')
                 .append(m_series).append('/')
                 .append(m_article).append('/')
                 .append(m_varCode).append('/')
                 .append(m_country);
        return sbKey.toString();
    }


    Currency getPrimaryCurrency() {
        return m_primaryCy;
    }


    /**
     * 
     * @return the selected price adjustment or {@code null} if none was found.
     * 
     * @throws OfmlPPrDatabaseException if the price profile database is corrupt.
     */
    PriceData selectAdjustment() throws OfmlPPrDatabaseException {
        ProfileTable profTab = m_profile.getProfileTable();
        // The caller's country is saved because m_country switches between it and "*" on every
        // pass.
        String userCountry = m_country;

        // try up to 8 lookups with matched and wildcard identification codes
        PriceData selAdjustment = null;
        // Each wildcard set in the switch stays set in later passes, so the levels add up: 0–1
        // exact, 2–3 variant code "*", 4–5 article too, 6–7 series too. Manufacturer is never
        // replaced.
        for(int sel = 0; sel < 8; ++sel) {
            switch(sel) {
                case 2:
                    m_varCode = "*";
                    break;

                case 4:
                    m_article = "*";
                    break;

                case 6:
                    m_series = "*";
                    break;

                default:
                    break;
            }
            // Even passes use the caller's country and odd passes use "*". For example, pass 3
            // uses the real series and article, with variant code and country both "*".
            m_country = (sel & 0x01) == 0 ? userCountry : "*";

            // Fixed prices are allowed only in passes 0 and 1, the only ones where the variant
            // code is still the real one.
            PriceData priceData = profTab.lookup(this, sel < 2);
            if(priceData != null) {
                selAdjustment = priceData;
                break;
            }
        }
        return selAdjustment;
    }
}
