/*
 * Holds one compound-check pattern: the characters that end one part with that part's flag, the
 * characters that begin the next part with its flag, and replacement text, each string kept as an
 * immutable view.
 */
package egr.hunspell;

final class CheckCompoundPattern
{
    final StringView endChars;
    final StringView beginChars;
    final StringView replacement;
    final int endFlag;
    final int beginFlag;

    CheckCompoundPattern(String endChars, int endFlag, String beginChars, int beginFlag, String replacement)
    {
        assert endChars != null && beginChars != null && replacement != null;
        this.endChars = new ImmutableStringView(endChars);
        this.endFlag = endFlag;
        this.beginChars = new ImmutableStringView(beginChars);
        this.beginFlag = beginFlag;
        this.replacement = new ImmutableStringView(replacement);
    }
}
