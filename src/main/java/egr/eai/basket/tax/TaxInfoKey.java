package egr.eai.basket.tax;

import egr.generic.NullArgumentException;

public final class TaxInfoKey {

    /**
     * NIL holds empty strings, not nulls, so equals and hashCode need no null checks; a key built
     * from two empty strings equals NIL.
     */
    public static final TaxInfoKey NIL = new TaxInfoKey();

    private final String m_country;
    private final String m_region;


    private TaxInfoKey() {
        super();
        m_country = "";
        m_region = "";
    }

    /**
     * Creates a new tax information key.
     *
     * @param country A non-null country.
     * @param region A non-null region.
     *
     * @throws NullArgumentException if country or region is null.
     */
    TaxInfoKey(String country, String region) {
        super();
        if (country == null) {
            throw new NullArgumentException("country");
        }
        if (region == null) {
            throw new NullArgumentException("region");
        }
        m_country = country;
        m_region = region;
    }


    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TaxInfoKey)) {
            return false;
        }
        TaxInfoKey key = (TaxInfoKey) other;
        /* country and region are non-null */
        return m_country.equals(key.m_country) && m_region.equals(key.m_region);
    }

    @Override
    public int hashCode() {
        // Example: for NIL both string hashes are 0, giving 301 * 43 = 12943.
        return (301 + m_country.hashCode()) * 43 + m_region.hashCode();
    }
}
