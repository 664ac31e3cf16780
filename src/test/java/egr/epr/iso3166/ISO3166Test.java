/*
 * Checks the ISO 3166 lookups: country codes, a subdivision's names and category, null for an
 * unknown code, subdivisions per country, parent codes, and country names in a given language.
 */
package egr.epr.iso3166;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import egr.epr.LanguageTag;

import org.junit.jupiter.api.Test;

class ISO3166Test {
    @Test
    void countriesAndSubdivisions() {
        assertTrue(ISO3166.getCountryCodes().contains("DE"));
        Subdivision by = ISO3166.getSubdivision("DE", "BY");
        assertEquals(List.of("Bayern"), by.getNames());
        assertEquals(Subdivision.Category.LAND, by.getCategory());
        assertNull(ISO3166.getSubdivision("DE", "ZZ"));
        assertEquals(16, ISO3166.getSubdivisionsOfCountry("DE").size());
        // The parent comes back as a full code with its country prefix, though lookups take the
        // country and the code apart.
        assertEquals("AZ-NX", ISO3166.getSubdivision("AZ", "BAB").getParentSubdivision());
        assertEquals("Frankreich", ISO3166.getCountryNames(LanguageTag.getInstance("de")).get("FR"));
    }
}
