/*
 * Keeps prefix and suffix classes keyed by their class flag, and indexes each class's rules in one
 * trie per affix kind when the class is added. Prefix lookups walk a word from its first character
 * and suffix lookups from its last. Each lookup returns the rules whose trie keys match the
 * characters read. Adding a second class with the same flag to the same kind raises
 * AssertionError.
 */
package egr.hunspell;

import java.util.Iterator;

/**
 * Handles prefixes and suffixes.
 */
final class AffixManager
{
    //==========================================================================
    // METHODS

    void addPrefixClass(PrefixClass pc)
    {
        // This should never happen
        if ( m_prefixClasses.putIfAbsent(pc.getAffixClassFlag(), pc) != null )
            throw new AssertionError();

        // Only the rules present at this moment are indexed, since the iterator covers the class's
        // first m_numRules entries.
        Iterator<PrefixRule> itor = pc.getRulesIterator();
        while ( itor.hasNext() )
        {
            PrefixRule prfx = itor.next();
            m_prefixTrie.addRule(prfx);
        }
    }

    void addSuffixClass(SuffixClass sc)
    {
        // This should never happen
        if ( m_suffixClasses.putIfAbsent(sc.getAffixClassFlag(), sc) != null )
            throw new AssertionError();

        Iterator<SuffixRule> itor = sc.getRulesIterator();
        while ( itor.hasNext() )
        {
            SuffixRule sfx = itor.next();
            m_suffixTrie.addRule(sfx);
        }
    }

    Iterator<PrefixRule> getPrefixIterator(StringView word)
    {
        return m_prefixTrie.getIterator(word.charSupplier());
    }

    Iterator<SuffixRule> getSuffixIterator(StringView word)
    {
        // The word is read from its last character, so suffix matches start at the word's end.
        return m_suffixTrie.getIterator(word.reverseCharSupplier());
    }

    //==========================================================================
    // VARIABLES

    private final FlagMap<PrefixClass> m_prefixClasses;
    private final FlagMap<SuffixClass> m_suffixClasses;
    private final AffixTrie<PrefixRule> m_prefixTrie;
    private final AffixTrie<SuffixRule> m_suffixTrie;

    AffixManager()
    {
        m_prefixClasses = new FlagMap<>();
        m_suffixClasses = new FlagMap<>();
        m_prefixTrie = new AffixTrie<>();
        m_suffixTrie = new AffixTrie<>();
    }
}
