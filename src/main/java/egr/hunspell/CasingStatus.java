/*
 * Classifies the case of single characters and of whole words, and writes or reads a status as its
 * ordinal through the bit streams. Word detection builds on per-character results, which are
 * cached in a static table for characters below 0x800.
 */
package egr.hunspell;

import egr.generic.CharIterator;
import egr.hunspell.trie.BitStream;
import egr.hunspell.trie.BitStreamBuffer;

/**
 * Represents the casing of a word.
 */
enum CasingStatus
{
    Caseless,       // no characters has case
    LowerCase,      // all characters are lower-cased
    Capitalized,    // first character is upper case, and the rest are lower-cased
    UpperCase,      // all characters are upper-cased
    CapMixedCase,   // first character is upper case, and the rest are mixed case
    MixedCase;      // some characters are lower-cased and some are upper-cased

    boolean isMixed()
    {
        return this == CapMixedCase || this == MixedCase;
    }

    void encode(BitStreamBuffer buffer)
    {
        buffer.encodeInt(this.ordinal());
    }

    static CasingStatus decode(BitStream stream)
    {
        int ordinal = BitStreamBuffer.decodeInt(stream);
        // An ordinal beyond the six constants throws ArrayIndexOutOfBoundsException.
        return s_values[ ordinal ];
    }

    static CasingStatus detect(StringView word)
    {
        int numUpperCases = 0;
        boolean isLowerCase = false;
        CasingStatus firstStatus = null;

        CharIterator itor = word.iterator();
        for ( char ch=itor.current(); ch != CharIterator.DONE; ch=itor.next() )
        {
            CasingStatus status = detect(ch);
            if ( firstStatus == null )
                firstStatus = status;
            if ( status == LowerCase )
                isLowerCase = true;
            else if ( status == UpperCase )
                ++ numUpperCases;
        }

        // Characters without case are ignored except as the first character. For example, "3D"
        // counts one upper case, no lower case and a caseless first character, which gives
        // UpperCase; an empty word gives Caseless.
        if ( numUpperCases == 0 )
            return isLowerCase ? LowerCase : Caseless;
        boolean isFirstUpperCase = firstStatus == UpperCase;
        // A lone upper case in first position gives Capitalized, even for "A" on its own.
        // "McDonald" has two upper cases, some lower case and an upper-case first character, which
        // gives CapMixedCase.
        if ( numUpperCases == 1 && isFirstUpperCase )
            return Capitalized;
        if ( !isLowerCase )
            return UpperCase;
        return isFirstUpperCase ? CapMixedCase : MixedCase;
    }

    static CasingStatus detect(char ch)
    {
        // the table caches ordinal+1 per character, 0 meaning not yet computed
        final CasingStatus status;
        if ( ch >= s_charCasingTable.length )
        {
            status = detect0(ch);
        }
        else
        {
            // Cached values are ordinal+1 so that 0 marks an unfilled entry; all six ordinals fit
            // in a byte.
            byte cached = s_charCasingTable[ch];
            if ( cached != 0 )
            {
                status = s_values[cached-1];
            }
            else
            {
                status = detect0(ch);
                s_charCasingTable[ch] = (byte)(status.ordinal()+1);
            }
        }
        return status;
    }

    static boolean isUpperCase(char ch)
    {
        if ( ch >= s_charCasingTable.length )
            return Character.toLowerCase(ch) != ch;

        // Uses the same cache as detect, so a miss here also fills the entry.
        int idx = s_charCasingTable[ch]-1;
        if ( idx >= 0 )
            return idx == UpperCase.ordinal();

        CasingStatus status = detect0(ch);
        s_charCasingTable[ch] = (byte)(status.ordinal()+1);
        return status == UpperCase;
    }

    private static CasingStatus detect0(char ch)
    {
        // A character is upper case if lowering changes it, lower case if only raising changes it,
        // and caseless if neither does.
        return Character.toLowerCase(ch) == ch
            ? Character.toUpperCase(ch) == ch ? Caseless : LowerCase
            : UpperCase;
    }

    //==========================================================================
    // VARIABLES

    static private final CasingStatus[] s_values = values();
    static private final byte[] s_charCasingTable = new byte[0x800];
}
