/*
 * Descriptor with a type and an id that loads its synonyms from the catalog and picks those for
 * the caller's preferred languages. getSynonyms fetches every synonym for the id,
 * getSynonymsByLanguage sorts them and turns each language's run into one list, and a LanguageMap
 * lookup chooses among those lists.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.IDescriptor;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.Util;

import java.util.Collections;
import java.util.List;

class Descriptor extends CatalogData implements IDescriptor {

    private final DescriptorType m_type;
    private final String m_id;

    Descriptor(OASCatalog catalog, DescriptorType type, String id) {

        super(catalog);
        assert type != null;
        assert id != null;

        m_type = type;
        m_id = id;
    }

    public DescriptorType getType() {
        return m_type;
    }

    public String getId() {
        return m_id;
    }

    @SuppressWarnings("unchecked")
    public List<Synonym> getSynonyms(List<LanguageTag> languages)
            throws CatalogDatabaseException {

        List<Synonym> synonyms = getOASCatalog().fetchSynonyms(m_id, null);

        // Returning early here also protects getSynonymsByLanguage, which reads element 0 and
        // needs a non-empty list.
        if (synonyms.isEmpty()) {
            return Immutable.emptyList();
        }

        LanguageMap<List<Synonym>> synonymMap = getSynonymsByLanguage(synonyms);

        List<Synonym> found_synonyms = synonymMap.lookup(languages);
        return Util.gEnsureNonNull(found_synonyms);
    }

    /**
     * Sorts the fetched list in place, then stores each run of one language as a subList view of
     * it. Example: [de, en, de(standard)] sorts to [de(standard), de, en], which gives de mapped
     * to indices 0 to 2 and en to index 2 to 3.
     */
    private static LanguageMap<List<Synonym>> getSynonymsByLanguage(List<Synonym> synonyms) {

        // Sort by language, standard synonyms first within each language
        Collections.sort(synonyms,
            (Synonym a, Synonym b) -> {

                int rc = a.getLanguage().compareTo(b.getLanguage());
                if (rc == 0) {
                    boolean a_standard = a.isStandard();
                    rc = (a_standard == b.isStandard()) ? 0 : (a_standard ? -1 : 1);
                }

                return rc;
            });

        LanguageMap<List<Synonym>> map = new LanguageMap<>(8);
        int i = 0, j;
        int n = synonyms.size();

        LanguageTag tag = synonyms.get(i).getLanguage();
        j = i;
        while (++i < n) {
            LanguageTag t = synonyms.get(i).getLanguage();
            if (!tag.equals(t)) {

                map.put(tag, synonyms.subList(j, i));

                tag = t;
                j = i;
            }
        }

        // The loop stores a run only when the language changes, so the final run is stored here.
        map.put(tag, synonyms.subList(j, i));

        return map;
    }
}
