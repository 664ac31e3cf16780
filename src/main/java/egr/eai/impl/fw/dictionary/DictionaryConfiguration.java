/*
 * Parses the dictionary configuration into per-language resource names. The 'hyphenations' section
 * maps a language tag to one pattern resource. The 'dictionaries' section takes keys '<tag>.aff'
 * or '<tag>.dic', allowing one affix resource and any number of dictionary resources per language.
 * When loading finishes, finishedLoading checks that affix and dictionary entries pair up and
 * replaces the three maps with immutable forms, which the getters assert. The getters are
 * therefore usable only after a successful load.
 */
package egr.eai.impl.fw.dictionary;

import egr.epr.LanguageTag;
import egr.generic.ConfigFile;
import egr.generic.Immutable;
import egr.generic.LanguageMap;

import java.util.List;
import java.util.Locale;

final class DictionaryConfiguration extends ConfigFile
{

    private final HyphenationSection m_hyphenationSection = new HyphenationSection("hyphenations");
    private final DictionarySection m_dictionarySection = new DictionarySection("dictionaries");

    /**
     * These maps are mutable while parsing and are replaced by immutable maps at the end of
     * finishedLoading.
     */
    private LanguageMap<String> m_hyphenationEntries;
    private LanguageMap<String> m_affixEntries;
    private LanguageMap<List<String>> m_dictionaryEntries;

    DictionaryConfiguration()
    {
        m_hyphenationEntries = new LanguageMap<>();
        m_affixEntries = new LanguageMap<>();
        m_dictionaryEntries = new LanguageMap<>();
        this.addSection(m_hyphenationSection);
        this.addSection(m_dictionarySection);
    }

    LanguageMap<String> getHyphenationEntries()
    {
        LanguageMap<String> hyphenationEntries = m_hyphenationEntries;
        assert hyphenationEntries.isImmutable();
        return hyphenationEntries;
    }

    LanguageMap<String> getAffixEntries()
    {
        LanguageMap<String> affixEntries = m_affixEntries;
        assert affixEntries.isImmutable();
        return affixEntries;
    }

    LanguageMap<List<String>> getDictionaryEntries()
    {
        LanguageMap<List<String>> dictionaryEntries = m_dictionaryEntries;
        assert dictionaryEntries.isImmutable();
        return dictionaryEntries;
    }

    @Override
    protected Section newSection(String name) throws FormatException
    {
        // there are no other sections
        return null;
    }

    @Override
    protected void newEntry(String key, String value) throws FormatException
    {
        // there are no top-level entries
    }

    @Override
    protected void finishedLoading(boolean success) throws FormatException
    {
        // check that for every '.aff' file there is a '.dic' file
        for (LanguageTag lang : m_affixEntries.keySet()) {
            if (!m_dictionaryEntries.containsKey(lang))
                throw new FormatException(String.format(Locale.ROOT,
                        "no matching '%s.dic' entry for '%s.aff' entry", lang, lang));
        }

        // check that for every '.dic' file there is a '.aff' file (optimization)
        if (m_dictionaryEntries.size() != m_affixEntries.size())
            for (LanguageTag lang : m_dictionaryEntries.keySet()) {
                // This scan runs only when the sizes differ. After the first loop, every affix
                // language already has a dictionary entry, so equal sizes mean the two key sets
                // are identical.
                if (!m_affixEntries.containsKey(lang))
                    throw new FormatException(String.format(Locale.ROOT,
                            "no matching '%s.aff' entry for '%s.dic' entry", lang, lang));
            }

        // Freezing happens only after both checks pass. A rejected file leaves the maps mutable,
        // so the getters' assertions would fail.
        m_hyphenationEntries = m_hyphenationEntries.asImmutableMap();
        m_affixEntries = m_affixEntries.asImmutableMap();
        m_dictionaryEntries = m_dictionaryEntries.asImmutableMap();
    }

    /**
     * The key must parse as a language tag and the value must be non-empty. A second entry for the
     * same language makes the load fail.
     */
    private void newHyphenationEntry(String key, String value) throws FormatException
    {
        LanguageTag lang;
        try {
            lang = LanguageTag.getInstance(key);
        } catch (IllegalArgumentException e) {
            throw new FormatException("key is not a valid language tag");
        }
        if (value.isEmpty())
            throw new FormatException("value must not be empty");
        if (m_hyphenationEntries.put(lang, value) != null)
            throw new FormatException("duplicate entry");
    }

    private void newDictionaryEntry(String key, String value) throws FormatException
    {
        // The suffix starts at the last dot, so 'de-DE.dic' yields '.dic' and the language
        // 'de-DE'. A key without a dot switches on the empty string and hits the error case, so
        // the substring below never receives -1.
        int suffixIndex = key.lastIndexOf('.');
        boolean isDic;
        switch (suffixIndex != -1 ? key.substring(suffixIndex) : "") {
        case ".dic":
            isDic = true;
            break;
        case ".aff":
            isDic = false;
            break;
        default:
            throw new FormatException("invalid key (does not end with '.aff' or '.dic')");
        }
        LanguageTag lang;
        try {
            lang = LanguageTag.getInstance(key.substring(0, suffixIndex));
        } catch (IllegalArgumentException e) {
            throw new FormatException("key does not start with a valid language tag");
        }
        if (value.isEmpty())
            throw new FormatException("value must not be empty");
        // Dictionary resources accumulate in configuration order. Each further '.dic' entry copies
        // the current list into an array one slot longer and stores it through Immutable.wrap, so
        // a second entry for a language turns [a] into [a, b].
        if (isDic) {
            List<String> entries = m_dictionaryEntries.get(lang);
            if (entries == null)
                m_dictionaryEntries.put(lang, Immutable.singletonList(value));
            else {
                int size = entries.size();
                String[] newEntries = entries.toArray(new String[size + 1]);
                newEntries[size] = value;
                m_dictionaryEntries.put(lang, Immutable.wrap(newEntries));
            }
        } else { // isAff
            // Only one affix resource is allowed per language.
            if (m_affixEntries.put(lang, value) != null)
                throw new FormatException("duplicate entry");
        }
    }

    /**
     * Routes entries of the 'hyphenations' section to the outer parser. The class is non-static so
     * that it can reach the outer maps.
     */
    final class HyphenationSection extends Section
    {

        HyphenationSection(String name)
        {
            super(name);
        }

        @Override
        protected void newEntry(String key, String value) throws FormatException
        {
            newHyphenationEntry(key, value);
        }

    }

    /**
     * Routes entries of the 'dictionaries' section to newDictionaryEntry, which handles both
     * '.aff' and '.dic' keys.
     */
    final class DictionarySection extends Section
    {

        DictionarySection(String name)
        {
            super(name);
        }

        @Override
        protected void newEntry(String key, String value) throws FormatException
        {
            newDictionaryEntry(key, value);
        }

    }

}
