package egr.eai.impl.fw.dictionary;

import egr.generic.CType;
import egr.generic.FileFormatException;
import egr.generic.Strings;
import egr.generic.io.ResetableInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

final class HyphenationPatternLoader {

    private final HyphenationTree m_hyphenator;

    HyphenationPatternLoader(HyphenationTree hyphenator) {
        // package-private
        assert hyphenator != null;
        m_hyphenator = hyphenator;
    }

    /**
     * Reads an encoding line, then one pattern per line, and hands each pattern to the tree.
     * Letters are kept and digits become inter-letter values. The stream is not closed here.
     */
    public void loadPatterns(InputStream aInStream) throws IOException {
        BufferedReader theReader = openHyphenationPatternReader(aInStream);

        // One buffer is shared by both helpers. This works because each helper clears it and
        // returns a String copy before the next call.
        StringBuilder theTemp = new StringBuilder();
        String theLine;
        while ((theLine = theReader.readLine()) != null) {
            String theContent = Strings.gTrimWhiteSpace(theLine);

            String thePattern = getPattern(theContent, theTemp);
            String theInterLetterValues = getInterLetterValues(theContent, theTemp);

            // There is one value per gap, including before the first and after the last character.
            // For example, "a1b" gives pattern "ab" and values "010".
            assert thePattern.length() + 1 == theInterLetterValues.length();
            m_hyphenator.addPattern(thePattern, theInterLetterValues);
        }
    }

    private static BufferedReader openHyphenationPatternReader(InputStream aInStream) throws IOException {
        InputStream theRawStream = aInStream;

        if (!theRawStream.markSupported()) {
            theRawStream = new ResetableInputStream(aInStream);
        }
        // The mark stays valid for the whole first line. The readers below buffer ahead, so a
        // later reset must still return to byte 0.
        theRawStream.mark(Integer.MAX_VALUE);

        Charset theCS = guessCharacterSet(theRawStream);
        if (theCS == null) {
            throw new FileFormatException("no or invalid encoding line");
        }

        // Without a BOM the stream was reset to byte 0, so the encoding line is read with
        // US-ASCII. After a BOM the BOM is already consumed.
        BufferedReader theReader = new BufferedReader(new InputStreamReader(theRawStream, theCS));
        {
            String theLine = theReader.readLine();
            if ((theLine == null) || Strings.gTrimWhiteSpace(theLine).isEmpty()) {
                throw new FileFormatException("no or invalid encoding line");
            }
            String theExpCharsetName = Strings.gTrimWhiteSpace(theLine);

            try {
                Charset theExpCharset = java.nio.charset.Charset.forName(theExpCharsetName);
                if (!theCS.equals(theExpCharset)) {
                    if (theCS.equals(StandardCharsets.UTF_8)) {
                        // If we have a UTF-8 byte order mark, we must either have UTF-8 or generic Unicode.
                        // There is no other consequential choice to make. Some other encoding indicates a
                        // file corruption -> throw.
                        throw new FileFormatException("UTF-8 byte order mark detected, but specified encoding is not UTF-8");
                    } else if (theCS.equals(StandardCharsets.UTF_16BE) || theCS.equals(StandardCharsets.UTF_16LE)) {
                        // The byte order mark is a valid zero width non-breaking space.

                        // TODO: Consider the whitespace between the BOM and our encoding line:
                        //  disregard most whitespace, handle ideographic space (U+3000) correctly.
                        //
                        // But this is difficult!
                        //  Actually, it is hard to know what the encoding will be, determining the proper
                        //  preceding whitespace might depend on the not yet known encoding. Putting several
                        //  clever heuristics together is no option for a comfortable implementation.

                        if (!theExpCharset.equals(StandardCharsets.UTF_16)) {
                            // We have UTF-16BE or UTF-16LE and specified encoding is neither UTF-16
                            // (generic Unicode) nor that same original UTF-16BE or UTF-16LE. Hence
                            // the specified encoding is invalid.
                            String theFmt = "%s byte order mark detected, but specified encoding is neither %s nor UTF-16";
                            throw new FileFormatException(String.format(Locale.ROOT, theFmt, theCS.name(), theCS.name()));
                        }
                    } else {
                        // compatible US-ASCII transcoding series: reread with the specified encoding
                        theCS = theExpCharset;
                        // The first reader may have buffered past the first line, so the stream is
                        // rewound rather than continued. theCS can only be US-ASCII here, so the
                        // mark is still at byte 0.
                        theRawStream.reset();
                        theReader = new BufferedReader(new InputStreamReader(theRawStream, theCS));

                        theLine = theReader.readLine();
                        if ((theLine == null) || Strings.gTrimWhiteSpace(theLine).isEmpty()) {
                            throw new FileFormatException("no or invalid encoding line");
                        }

                        // The name decoded again with the declared charset must match the US-ASCII
                        // reading. If it does not, that charset does not encode ASCII the same
                        // way.
                        if (!theExpCharsetName.equals(Strings.gTrimWhiteSpace(theLine))) {
                            throw new FileFormatException("specified encoding not a super-set of US-ASCII?");
                        }
                    }
                }
            } catch (IllegalCharsetNameException | UnsupportedCharsetException theEx) {
                String theFmt = "illegal or unsupported charset name: '%s'";
                throw new FileFormatException(String.format(Locale.ROOT, theFmt, theExpCharsetName));
            }

            // A potential byte order mark has been consumed and the encoding line has been read;
            // the stream is not rewound after this point.
            theRawStream.mark(0); // invalidate existing mark
            return theReader;
        }
    }

    private static Charset guessCharacterSet(InputStream aInStream) throws IOException {
        // We are pragmatic here and only recognize the UTF-8 and UTF-16 byte order marks;
        // without a byte order mark US-ASCII is assumed.

        int i = aInStream.read();
        // An empty stream takes the default branch and later fails on the missing encoding line.
        switch (i) {
        case 0xEF: // UTF-8 byte order mark is EF BB BF
            if ((aInStream.read() == 0xBB) && (aInStream.read() == 0xBF)) {
                return StandardCharsets.UTF_8;
            }
            break;
        case 0xFE:
            if (aInStream.read() == 0xFF) {
                return StandardCharsets.UTF_16BE;
            }
            break;
        case 0xFF:
            if (aInStream.read() == 0xFE) {
                return StandardCharsets.UTF_16LE;
            }
            break;
        default:
            // Unlike the BOM cases, the first byte is put back because it belongs to the encoding
            // line.
            aInStream.reset();
            return StandardCharsets.US_ASCII;
        }

        // A byte that starts a BOM but is not followed by the rest of one is rejected, not treated
        // as ASCII.
        return null;  // In all other cases "Invalid byte order mark detected"
    }

    private static String getPattern(String aPattern, StringBuilder aBuffer) throws FileFormatException {
        aBuffer.setLength(0);

        for (int i = 0, len = aPattern.length(); i < len; ++i) {
            char c = aPattern.charAt(i);
            if (!CType.isAsciiDigit(c)) {
                // Only cased letters can fail this, so characters such as '.' pass through into
                // the pattern.
                if (Character.toLowerCase(c) == c) {
                    aBuffer.append(c);
                } else {
                    throw new FileFormatException("letter in hyphenation pattern is not lower case");
                }
            }
        }

        return aBuffer.toString();
    }

    private static String getInterLetterValues(String aPattern, StringBuilder aBuffer) throws FileFormatException {
        aBuffer.setLength(0);

        boolean thePrevCharIsDigit = false;
        for (int i = 0, len = aPattern.length(); i < len; ++i) {
            char c = aPattern.charAt(i);
            thePrevCharIsDigit = CType.isAsciiDigit(c);
            if (!thePrevCharIsDigit) {
                aBuffer.append('0');
            } else {
                aBuffer.append(c);
                // The letter following a digit is skipped because the digit already filled that
                // letter's leading gap. Two digits in a row would claim the same gap.
                if (++i < len) {
                    thePrevCharIsDigit = CType.isAsciiDigit(aPattern.charAt(i));
                    if (thePrevCharIsDigit) {
                        String theFmt = "two consecutive digits in hyphenation pattern '%s'";
                        throw new FileFormatException(String.format(Locale.ROOT, theFmt, aPattern));
                    }
                }
            }
        }

        // A trailing digit already supplied the final gap. Otherwise the gap after the last letter
        // gets '0'.
        if (!thePrevCharIsDigit) {
            aBuffer.append('0');
        }
        return aBuffer.toString();
    }
}
