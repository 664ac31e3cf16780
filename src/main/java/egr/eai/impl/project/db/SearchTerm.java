package egr.eai.impl.project.db;

import egr.eai.project.addr.AddressType;
import egr.epr.unicode.UCD;
import egr.generic.CodePointIterator;
import egr.generic.Immutable;

import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Terms are equal when their normalized index values and address types match, so the original
 * spelling is not part of equality.
 */
public final class SearchTerm
{
    private final String m_value;      // the original string
    private final String m_indexValue; // the normalized string used for indexing
    private final AddressType m_addrType;
    private final boolean m_isOrdinaryWord; // only internal
    private final int m_hashCode;      // only internal

    SearchTerm(String value, AddressType addrType)
    {
        assert (value != null);

        final var indexValue = normalize(value);

        m_value = value;
        m_indexValue = indexValue;
        m_addrType = addrType;
        m_isOrdinaryWord = isOrdinaryWord(value);
        // The hash is computed once because the term is immutable. A null address type contributes
        // 0.
        m_hashCode = indexValue.hashCode() * 31 + Objects.hashCode(addrType);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SearchTerm that))
            return false;

        // Comparing the cached hashes first rejects most unequal terms before any string
        // comparison.
        return (this.m_hashCode == that.m_hashCode) &&
               (this.m_indexValue.equals(that.m_indexValue)) &&
               (Objects.equals(this.m_addrType, that.m_addrType));
    }

    @Override
    public int hashCode()
    {
        return m_hashCode;
    }

    //==================================================================

    /**
     * Returns the value of this term.
     * <p>The returned value is the same as the value passed to the constructor.
     * @return A string.
     */
    public String getValue()
    {
        return m_value;
    }

    /**
     * Returns the value used for indexing.
     * @return A string.
     */
    public String getIndexValue()
    {
        return m_indexValue;
    }

    /**
     * Returns the address type of this term.
     * @return An address type, may be null.
     */
    public AddressType getAddressType()
    {
        return m_addrType;
    }

    /**
     * Determines whether this term should be excluded from indexing.
     * <p>This is true if the term is a too short ordinary word (less than 3 chars) or
     * if the term is empty after normalization.</p>
     * @return <code>true</code> if it should be excluded (not indexed); <code>false</code> otherwise.
     */
    public boolean excludeFromIndex()
    {
        // Ordinary words need at least 3 chars after normalization. Any other term is kept unless
        // it is empty. Length counts UTF-16 units, and NFKC may make it differ from the original
        // value.
        return m_isOrdinaryWord ? (m_indexValue.length() < 3) : m_indexValue.isEmpty();
    }

    private static String normalize(String val)
    {
        // Upper-casing before lower-casing folds letters that expand when upper-cased, e.g.
        // "straße" -> "STRASSE" -> "strasse", the same as "STRASSE".
        val = val.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
        // NFKC runs after case mapping, so compatibility forms such as fullwidth letters fold to
        // their plain form in the index value.
        val = Normalizer.normalize(val, Normalizer.Form.NFKC);
        return val;
    }

    /**
     * True only for a non-empty string whose code points are all of class 8 or 16, or an
     * apostrophe of class 32, with no upper case class-8 code point after the first.
     */
    private static boolean isOrdinaryWord(final String val)
    {
        var ci = new CodePointIterator(new StringCharacterIterator(val));
        int codePoint = ci.current();
        boolean isFirst = true;

        loop: while (codePoint != CharacterIterator.DONE)
        {
            final int cls = UCD.getCharClass(codePoint);
        
            // 0x38 masks the character class
            switch (cls & 0x38)
            {
            // Falls through to case 16 when the upper case check passes.
            case 8:
                // Only the first letter may be upper case
                if (!isFirst && UCD.isUpper(codePoint))
                    break loop;

            case 16:
                break;

            case 32: 
                if (codePoint != '\'')
                    break loop;
                break;

            default:
                break loop;
            }

            isFirst = false;
            codePoint = ci.next();
        }

        // Reaching DONE means every code point was accepted. !isFirst rejects the empty string.
        return codePoint == CharacterIterator.DONE && !isFirst;
    }

    //==================================================================

    /**
     * Internal class for building a new search term.
     */
    static final class Builder
    {
        /**
         * The buffer starts at 16 chars and doubles when full. clear() keeps it for reuse.
         */
        private char[] m_buf = new char[16];
        private int m_length;
        private int m_numPunct; // the number of punctuations that may split the term

        boolean isEmpty()
        {
            return (m_length == 0);
        }

        int length()
        {
            return m_length;
        }

        void clear()
        {
            m_length = 0;
            m_numPunct = 0;
        }

        void appendNonPunct(int codePoint)
        {
            assert (!UCD.isPunctuation(codePoint)) : "code point is punctuation";

            // Simplify quote characters
            switch (codePoint)
            {
            case '`':
            case '\u00B4':
                // Backtick and acute accent become an apostrophe and count as a split point, like
                // an ASCII apostrophe.
                append('\'');
                ++m_numPunct;
                break;

            default:
                append(codePoint);
            }
        }

        void appendPunctuation(int codePoint, int charClass)
        {
            assert (charClass == UCD.getCharClass(codePoint)) : "invalid char class";
            assert ((charClass & 0x38) == 32) : "code point is no punctuation";
            
            if (charClass == 34)
            {
                // A run of hyphens collapses to one, counted once, e.g. "a--b" -> "a-b" with one
                // split point.
                if (lastCodePoint() != '-')
                {
                    // Replace a series of hyphens by a single ASCII hyphen.
                    append('-');
                    // Class 33 punctuation below becomes '_', which is not counted, and get()
                    // never splits at '_'.
                    ++m_numPunct;
                }
            }
            else if (charClass == 33)
            {
                // Replace punctuation by underline
                append('_');
            }
            else
            {
                // Simplify quote characters
                switch (codePoint)
                {
                case '\'':
                    append('\'');
                    ++m_numPunct;
                    break;

                default:
                    // Apostrophe and hyphen are kept even at the start. Other leading punctuation
                    // is dropped.
                    if (!isEmpty())
                    {
                        append(codePoint);
                        ++m_numPunct;
                    }
                    // else: skip punctuation in the beginning
                }
            }
        }

        SearchTerm get()
        {
            final var val = getString();
            // Empty when the buffer held only trailing punctuation.
            if (val.isEmpty())
                return null;

            return new SearchTerm(val, null);
        }

        List<SearchTerm> get(AddressType addrType)
        {
            final var val = getString();
            if (val.isEmpty())
                return Immutable.emptyList();

            // Add main term
            final var mainTerm = new SearchTerm(val, addrType);

            // Return single term if there aren't any punctuations
            if (m_numPunct == 0)
                return mainTerm.excludeFromIndex() ? Immutable.emptyList() : Immutable.singletonList(mainTerm);

            // The main term plus at most m_numPunct + 1 pieces, e.g. "a-b-c": 2 splits, 4 slots
            // for "a-b-c", "a", "b", "c".
            final var terms = new SearchTerm[m_numPunct + 2];
            int i = 0;
            int j = 0;
            final int count = val.length();

            // The main term is stored here without an excludeFromIndex check.
            terms[i++] = mainTerm;

            do
            {
                final int start = j;

                while (j < count)
                {
                    final int c = val.codePointAt(j);

                    // Split at every punctuation except '_', which stays inside a piece.
                    if (UCD.isPunctuation(c) && c != '_')
                        break;

                    j += Character.charCount(c);
                }

                // Pieces can be empty, e.g. the first piece of "-ab". Empty pieces are excluded.
                final var term = new SearchTerm(val.substring(start, j), addrType);
                if (!term.excludeFromIndex())
                    terms[i++] = term;

                // Skips the single splitting char.
                ++j; // skip punctuation
            }
            while (j < count);

            // Only the first i slots are filled, because excluded pieces are left out.
            return Immutable.wrap(terms, i);
        }

        private void append(int codePoint)
        {
            // Supplementary code points are stored as a surrogate pair.
            if (Character.isBmpCodePoint(codePoint))
            {
                append((char)codePoint);
            }
            else
            {
                append(Character.highSurrogate(codePoint));
                append(Character.lowSurrogate(codePoint));
            }
        }

        private void append(char ch)
        {
            var buf = m_buf;
            final int len = m_length;

            if (buf.length == len)
            {
                buf = Arrays.copyOf(buf, len + len);
                m_buf = buf;
            }

            buf[len] = ch;
            m_length = len + 1;
        }

        private int lastCodePoint()
        {
            int length = m_length;
            // DONE for an empty buffer, so the first hyphen is always appended.
            return ((length == 0) ? CharacterIterator.DONE :
                        Character.codePointBefore(m_buf, length));
        }

        private String getString()
        {
            final var buf = m_buf;
            int length = m_length;

            // Trims trailing punctuation except apostrophe, hyphen and underline, e.g. "abc.!" ->
            // "abc", "abc-" stays.
            while (length > 0)
            {
                final int cp = Character.codePointBefore(buf, length);

                // Delete trailing punctuation, except apostrophe, hyphen, underline.
                if (!UCD.isPunctuation(cp) || cp == '\'' || cp == '-' || cp == '_')
                    break;

                length -= Character.charCount(cp);
            }

            return (length != 0) ? new String(buf, 0, length) : "";
        }
    }
}
