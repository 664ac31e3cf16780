/*
 * Read-only lookup of tax schemes by identifier, with the known countries, regions and scheme
 * identifiers each returned as a sorted set.
 */
package egr.eai.basket.tax;

import egr.eai.exceptions.ArgumentException;

import java.util.SortedSet;

public interface ITaxConfiguration {

    String FALLBACK_SCHEME_ID = "ZZ";


    ITaxScheme getTaxScheme(String id)
        throws ArgumentException, UnknownTaxSchemeException;

    ITaxScheme getCurrentTaxScheme();

    SortedSet<String> getKnownCountries();

    SortedSet<String> getKnownRegions(String country)
        throws ArgumentException;

    SortedSet<String> getKnownTaxSchemes(String country, String region)
        throws ArgumentException;
}
