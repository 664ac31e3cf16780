/*
 * Prefix rule keyed in the affix trie by its affix in forward order.
 */
package egr.hunspell;

import egr.generic.CharSupplier;

final class PrefixRule extends AffixRule<PrefixClass>
{
    @Override
    CharSupplier getAffixTrieKey()
    {
        return getAffix().charSupplier();
    }

    boolean testCondition(StringView word, boolean needsTest)
    {
        final String strip = getStrip();
        assert !needsTest || word.startsWith(strip);

        // With needsTest false, the strip is checked here first and a mismatch fails. Either way,
        // the condition is tested on the characters after the strip.
        return !needsTest && !word.startsWith(strip) ? false :
                testCondition(word.charSupplier(strip.length(), word.length()));
    }

    PrefixRule(PrefixClass prefixClass, String strip, String affix, FlagSet flags, Condition condition)
    {
        super(prefixClass, strip, affix, flags, condition);
    }
}
