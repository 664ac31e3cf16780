package egr.hunspell;

import egr.generic.CharSupplier;

/** Suffix rule. */
final class SuffixRule extends AffixRule<SuffixClass> {
    SuffixRule(SuffixClass cls, String strip, String affix, FlagSet flags, Condition cond) {
        super(cls, strip, affix, flags, cond);
    }

    /**
     * The trie key is the affix read backwards, so a word is matched starting from its last char.
     */
    @Override
    CharSupplier getAffixTrieKey() {
        return getAffix().reverseCharSupplier();
    }

    /**
     * @param word the word to test against.
     * @param stripChecked if true, indicates that the caller already ensured that word ends with the
     *     strip.
     */
    boolean testCondition(StringView word, boolean stripChecked) {
        String strip = getStrip();
        // When stripChecked is true, the endsWith test is skipped, so the caller must guarantee
        // it.
        assert !stripChecked || word.endsWith(strip);
        if (!stripChecked && !word.endsWith(strip)) {
            return false;
        }
        // The condition sees only the part of the word before the strip, read backwards. For the
        // word "cities" with strip "ies", it sees "cit" reversed.
        CharSupplier chars = word.reverseCharSupplier(0, word.length() - strip.length());
        return testCondition(chars);
    }
}
