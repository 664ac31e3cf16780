/*
 * Pairs a maximum syllable count with a set of vowels kept as an immutable view; EMPTY holds -1
 * and an empty view.
 */
package egr.hunspell;

final class CompoundSyllable
{
    final int maxSyllable;
    final StringView vowels;

    CompoundSyllable(int maxSyllable, StringView vowels)
    {
        this.maxSyllable = maxSyllable;
        this.vowels = vowels.asImmutableView();
    }

    static final CompoundSyllable EMPTY = new CompoundSyllable(-1, ImmutableStringView.EMPTY);
}
