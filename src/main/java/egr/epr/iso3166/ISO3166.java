/*
 * Reads the country code list from the Java runtime once into a sorted, unmodifiable set that
 * every caller shares. Country names are looked up per call from the runtime's display names in
 * the requested locale. Subdivision lookups first check the code's format through Subdivision and
 * only then pass the code to SubdivisionLoader, so malformed codes give empty results without
 * reaching the loader.
 */
package egr.epr.iso3166;

import egr.epr.LanguageTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * ISO 3166 country codes and names (ISO 3166-1, as the Java runtime knows them) and country
 * subdivisions (ISO 3166-2, from the resources that {@link SubdivisionLoader} reads).
 */
public final class ISO3166 {
    /**
     * TreeSet sorts the codes, and the unmodifiable view lets getCountryCodes hand out this one
     * set without callers changing it.
     */
    private static final SortedSet<String> s_countryCodes =
        Collections.unmodifiableSortedSet(new TreeSet<>(Arrays.asList(Locale.getISOCountries())));

    private ISO3166() { }

    /**
     * Returns the ISO 3166-1 alpha-2 country codes.
     *
     * @return the country codes, sorted
     */
    public static SortedSet<String> getCountryCodes() {
        return s_countryCodes;
    }

    /**
     * Returns the country names in the given language, by country code; empty if the runtime has
     * no names in that language.
     *
     * @param language the language
     * @return country code to name mapping
     */
    public static Map<String, String> getCountryNames(LanguageTag language) {
        Locale locale = language.toLocale();
        // A locale with no language part, or one whose language no installed locale offers, yields
        // an empty map rather than names in some fallback language.
        boolean known = !locale.getLanguage().isEmpty() && Arrays.stream(Locale.getAvailableLocales())
            .anyMatch(l -> l.getLanguage().equals(locale.getLanguage()));
        if (!known)
            return Collections.emptyMap();
        var names = new TreeMap<String, String>();
        for (String cc : s_countryCodes) {
            String name = Locale.of("", cc).getDisplayCountry(locale);
            // Codes whose display name is empty or just the code itself are left out, so the map
            // holds only real names.
            if (!name.isEmpty() && !name.equals(cc))
                names.put(cc, name);
        }
        return Collections.unmodifiableMap(names);
    }

    /**
     * Returns the subdivisions of a country, by subdivision code.
     *
     * @param countryCode ISO 3166-1 alpha-2 country code
     * @return the subdivisions; empty if none are known
     */
    public static Map<String, Subdivision> getSubdivisionsOfCountry(String countryCode) {
        // Malformed codes give an empty map here, before SubdivisionLoader is asked.
        if (!Subdivision.isValidCountryCode(countryCode))
            return Collections.emptyMap();
        return SubdivisionLoader.getDataForCountry(countryCode);
    }

    /**
     * Returns the subdivision of a country with the given region code, the part of the ISO 3166-2
     * code after the hyphen.
     *
     * @param countryCode ISO 3166-1 alpha-2 country code
     * @param regionCode  region code
     * @return the subdivision, or {@code null} if there is none
     */
    public static Subdivision getSubdivision(String countryCode, String regionCode) {
        // The full ISO 3166-2 code is the country code, a hyphen and the region code, and it is
        // validated as a whole.
        String code = countryCode + '-' + regionCode;
        if (!Subdivision.isValidSubdivisionCode(code))
            return null;
        return SubdivisionLoader.getData(code);
    }

    /**
     * Returns the names of the subdivisions of a country in the given language, by subdivision
     * code; empty if there are none.
     *
     * @param countryCode ISO 3166-1 alpha-2 country code
     * @param language    the language
     * @return subdivision code to name mapping
     */
    public static Map<String, String> getSubdivisionNames(String countryCode, LanguageTag language) {
        if (!Subdivision.isValidCountryCode(countryCode))
            return Collections.emptyMap();
        return SubdivisionLoader.getNames(countryCode, language);
    }
}
