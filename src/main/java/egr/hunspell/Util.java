package egr.hunspell;

import egr.generic.CType;

import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.IllegalFormatException;
import java.util.Locale;

/** Utility functions used in parsing configurations and dictionaries. */
final class Util {
    private Util() {}

    static boolean isOptionChar(char ch) {
        return CType.isAsciiUpper(ch);
    }

    static boolean isSpace(char ch) {
        return ch == ' ' || ch == '\t';
    }

    /**
     * Replaces in place and returns the same array.
     */
    static char[] replace(char[] data, char ch, char repl) {
        for (int i = 0, len = data.length; i < len; i++) {
            if (data[i] == ch) {
                data[i] = repl;
            }
        }
        return data;
    }

    /** Removes any chars that exist in charset and returns a new StringView. */
    static StringView removeChars(StringView str, StringView charset) {
        // An empty charset returns str itself, with no copy.
        return charset.isEmpty() ? str : removeChars0(str, charset);
    }

    static String removeChars(String str, StringView charset) {
        return charset.isEmpty() ? str : removeChars0(str, charset);
    }

    /**
     * Removes any chars that exist in charset in place.
     *
     * @param data The char array of strings.
     * @param offset The starting offset of the string.
     * @param len The length of the string.
     * @param charset The set of chars to remove.
     * @return the new length of the string.
     */
    static int removeChars(char[] data, int offset, int len, StringView charset) {
        if (!charset.isEmpty()) {
            return removeChars0(data, offset, len, charset);
        }
        return len;
    }

    private static StringView removeChars0(StringView str, StringView charset) {
        // find the position of the first character to remove.
        final int start = str.findIf(charset::contains);
        if (start < 0) {
            return str;
        }
        // concatenate the strings between the characters to remove.
        StringBuf sb = new StringBuf(str.length() + 1);
        int i1 = 0;
        int i2 = start;
        for (; ; ) {
            if (i1 != i2) {
                sb.append(str, i1, i2);
            }
            // Steps over the removed char at i2.
            i2 += 1;
            // If the removed char was the last one, nothing remains to copy.
            if (i2 >= str.length()) {
                return sb;
            }
            i1 = i2;
            // The next kept segment runs up to the next char to remove, or to the end. For
            // example, "a-b-c" with charset "-" gives "abc".
            if ((i2 = str.findIf(charset::contains, i2)) == -1) {
                i2 = str.length();
            }
        }
    }

    private static String removeChars0(String str, StringView charset) {
        // find the position of the first character to remove.
        int start = 0, end = str.length();
        while (start < end && !charset.contains(str.charAt(start))) {
            start += 1;
        }
        if (start == end) {
            return str;
        }
        // copy the parts between the characters to remove.
        char[] data = new char[end - 1];
        int len = 0;
        int i1 = 0;
        int i2 = start;
        for (; ; ) {
            if (i1 != i2) {
                str.getChars(i1, i2, data, len);
                len += i2 - i1;
            }
            i2 += 1;
            if (i2 >= end) {
                return new String(data, 0, len);
            }
            i1 = i2;
            while (!charset.contains(str.charAt(i2))) {
                if (++i2 >= end) {
                    break;
                }
            }
        }
    }

    /**
     * Compacts in place. Chars past the returned length keep their old values. For example, "a-b"
     * with charset "-" leaves data as "abb" and returns 2.
     */
    private static int removeChars0(char[] data, int offset, int len, StringView charset) {
        // find the position of the first character to remove.
        int src = offset;
        int end = src + len;
        for (; ; ) {
            if (src == end) {
                return len;
            }
            if (charset.contains(data[src++])) {
                break;
            }
        }
        // replace characters.
        int dst = src - 1;
        while (src < end) {
            char ch = data[src++];
            if (!charset.contains(ch)) {
                data[dst++] = ch;
            }
        }
        return dst - offset;
    }

    static ParseException newParseException(
            LineNumberReader reader, String fmt, Object... args) {
        // Without args, fmt is used as is. A bad format falls back to the unformatted text instead
        // of throwing.
        if (args != null && args.length != 0) {
            try {
                fmt = String.format(Locale.ROOT, fmt, args);
            } catch (IllegalFormatException ignored) {
            }
        }
        // Every message is prefixed with the reader's current line number. The error offset is
        // always -1.
        fmt = String.format(Locale.ROOT, "line %d: %s", reader.getLineNumber(), fmt);
        return new ParseException(fmt, -1);
    }
}
