package egr.eai.impl.project;

import egr.epr.unicode.UCD;
import egr.generic.CodePointIterator;

import java.text.CharacterIterator;
import java.text.ParseException;

/*
 * Keywords are non-empty sequences of keyword chars in which runs of keyword
 * chars may be separated by single space characters.  A keyword neither
 * starts nor ends with white-space.  When a keyword is parsed, any adjacent
 * white-space sequence between keyword chars is collapsed into a single space
 * character.
 *
 * A keyword thus contains at least one keyword char.
 * 
 * In Xng notation, keywords are enclosed in double quotes (e.g. "Worf").
 */


public final class Keyword
{

    /*
     * Returns true if the argument is a keyword.
     */
    public static boolean isNormalizedKeyword(String str)
    {
        // An empty string is never a keyword, since a keyword holds at least one keyword char.
        int len = str.length();
        if(len == 0)
            return false;

        if(   UCD.isWhiteSpace(str.codePointAt(0))
           || UCD.isWhiteSpace(str.codePointBefore(len)))
            return false;

        int i = 0;   
        while(i < len)
        {
            int ch = str.codePointAt(i);
            i += Character.charCount(ch);
            // Only a single ' ' may stand between keyword chars. Any other non-keyword code point
            // fails, and so does a space followed by another space: "a b" passes, "a  b" fails. A
            // trailing white-space was already rejected above, so a space is never last here and
            // codePointAt(i) stays in range.
            if(    !isKeywordChar(ch)
                && (   ch != ' '
                    || str.codePointAt(i) == ' '))
                return false;
        }
        return true;
    }


    /*
     * Formats the keyword defined by the argument as a string that can be
     * embedded into an Xng document and be parsed back into a keyword by
     * 'parse()'.
     * 
     * The caller has to make sure that the argument is a valid keyword.
     */
    public static String format(String keyword)
    {
        // No escaping is done. parse() ends the keyword at the first DQUOTE, so the round trip
        // holds only for a keyword without one.
        return '"' + keyword + '"';
    }


    /*
     * Parses a keyword from the character sequence provided by the character 
     * iterator.
     * 
     * If 'itr.current()' is not '"' (DQUOTE), 'ParseException' is thrown; 
     * on success, 'itr' is positioned after the closing DQUOTE when the
     * function returns.
     */
    public static String parse(CharacterIterator itr) throws ParseException
    {
        CodePointIterator cpItr = new CodePointIterator(itr);
        try
        {
            int ch = cpItr.current();
            if(ch != '"')
                throw new ParseException("'\"' expected", cpItr.getIndex());

            // Requiring a keyword char right after the opening DQUOTE rejects both an empty
            // keyword and leading white-space.
            ch = cpItr.next();
            if(!isKeywordChar(ch))
                throw new ParseException("keyword character expected", cpItr.getIndex());

            StringBuilder sb = new StringBuilder();
            sb.appendCodePoint(ch);

            // A white-space run is only remembered, and it becomes one space when the next keyword
            // char arrives. So "a \t b" yields "a b", and trailing white-space is never appended.
            boolean lastCharWasWhiteSpace = false;
            while((ch = cpItr.next()) != '"')
            {
                if(isKeywordChar(ch))
                {
                    if(lastCharWasWhiteSpace)
                    {
                        lastCharWasWhiteSpace = false;
                        sb.append(' ');
                    }
                    sb.appendCodePoint(ch);
                }
                else if(UCD.isWhiteSpace(ch))
                    lastCharWasWhiteSpace = true;
                else
                    throw new ParseException("keyword character, white-space or '\"' expected", cpItr.getIndex());
            }
            if(lastCharWasWhiteSpace)
                throw new ParseException("invalid white-space at end of keyword", cpItr.getIndex());

            cpItr.next();  // skip closing DQUOTE
                
            return sb.toString();
        }
        finally
        {
            // Runs on success and on every ParseException alike.
            cpItr.done();
        }
    }

    /*
     * Returns true if the code point is a keyword char.
     */
    public static boolean isKeywordChar(int ch)
    {
        int charClass = UCD.getCharClass(ch);
        // Only bits 0x38 of the class pick the group, so class 0x2A gives 0x2A & 0x38 = 0x28 and
        // is accepted. Group 0x20 also checks the full value: 0x21 passes, 0x23 fails.
        switch(charClass & 0x38)
        {
        case 0x08:
        case 0x10:
        case 0x18:
        case 0x28:
            return true;

        case 0x20:
            return    charClass == 0x21
                   || charClass == 0x22;

        default:
            return false;
        }
    }


    private Keyword()
    {
        // empty
    }
}
