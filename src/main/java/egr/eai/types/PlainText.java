/*
 * Converts plain text into IML markup and bases equality and hashing on the text alone.
 * toIMLString splits the text into lines with LineIterator, which also rewrites each line's
 * whitespace. It then groups consecutive non-blank lines into Paragraph records separated by blank
 * lines. Each paragraph becomes "@p{...}" with "@br;" between its lines and a backslash before
 * every backslash, "@" and "}". Text with no lines, or only blank ones, yields "@p{}".
 */
package egr.eai.types;

import egr.generic.CharIterator;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.StringCharIterator;
import egr.generic.Strings;

import java.util.Arrays;
import java.util.List;

public final class PlainText extends PMLText
{
    /**
     * Package-private; public callers go through of, which rejects null.
     */
    PlainText(String text)
    { super(text); }

    public static PlainText of(String text)
    {
        if (text == null) {
            throw new NullArgumentException("text");
        }
        return new PlainText(text);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof PlainText that &&
                getText().equals(that.getText());
    }

    @Override
    public int hashCode()
    { return 0x9f + getText().hashCode(); }

    @Override
    public TextFormat getFormat()
    { return TextFormat.Plain; }

    @Override
    public boolean isEmpty()
    { return getText().isEmpty(); }

    @Override
    public PlainText toPlainText()
    { return this; }

    @Override
    public String toPlainString()
    { return getText(); }

    /**
     * Passes the converted markup together with this text's own emptiness flag.
     */
    @Override
    public IMLText toIMLText()
    { return new IMLText(toIMLString(), isEmpty()); }

    @Override
    public String toIMLString()
    {
        final List<String> lines = splitIntoLines(getText());
        // Empty text produces no lines at all.
        if (lines.isEmpty()) {
            return "@p{}";
        }

        final List<Paragraph> paragraphs = splitIntoParagraphs(lines);
        // Reached when every line was blank, for example with whitespace-only text.
        if (paragraphs.isEmpty()) {
            return "@p{}";
        }

        final StringBuilder sb = new StringBuilder();
        for (Paragraph paragraph : paragraphs) {
            paragraph.format(sb);
        }

        return sb.toString();
    }

    private static List<String> splitIntoLines(String text)
    {
        // Manually grown array: capacity 7 grows to 2·sz+1, so 15 and then 31; Immutable.wrap
        // exposes only the first sz slots.
        String[] array = new String[7];
        int sz = 0;

        final LineIterator it = new LineIterator(text);
        while (!it.done()) {
            if (array.length == sz) {
                array = Arrays.copyOf(array, (sz << 1) | 1);
            }
            array[sz++] = it.nextLine();
        }

        return Immutable.wrap(array, sz);
    }

    private static List<Paragraph> splitIntoParagraphs(List<String> lines)
    {
        Paragraph[] array = new Paragraph[3];
        int sz = 0;

        final int n = lines.size();
        int i = 0;
        // Example: the lines ["a", "", "", "b", "c"] yield the paragraphs [a] and [b, c].
        while (i < n) {
            String line = lines.get(i);
            // Skips blank lines; reaching n means only trailing blanks were left.
            while (line.isEmpty() && ++i < n) {
                line = lines.get(i);
            }
            if (i == n) {
                break;
            }
            final int start = i;
            // Advances i to the next blank line or to the end, so subList(start, i) holds one run
            // of non-blank lines.
            while (++i < n && !lines.get(i).isEmpty()) {}
            final Paragraph paragraph = new Paragraph(lines.subList(start, i));
            if (array.length == sz) {
                array = Arrays.copyOf(array, (sz << 1) | 1);
            }
            array[sz++] = paragraph;
        }

        return Immutable.wrap(array, sz);
    }

    private static final class LineIterator extends StringCharIterator
    {
        /**
         * Buffer reused for every line; the two flags describe only the whitespace run that
         * skipSpaces scanned most recently.
         */
        private final StringBuilder m_sb = new StringBuilder();
        private boolean m_hasOrdinarySpace;
        private boolean m_hasNonBreakingSpace;

        private static final char NBSP = 0x00a0;

        private static final int TAB_STOP = 4;

        LineIterator(String str)
        { super(str); }

        String nextLine()
        {
            final int start = getIndex();

            // Stops on '\n', '\r' or the end of the text and returns that character.
            final char ch = Strings.gSkipIf(this,
                    c -> c != '\n' && c != '\r');
            final String line = fixSpaces(headIterator(start));

            // Steps over the terminator, treating "\r\n" as one.
            advance((ch == '\r' && peek() == '\n') ? 2 : 1);

            return line;
        }

        private String fixSpaces(CharIterator it)
        {
            char ch;
            int nsp = skipSpaces(it, it.current(), 0);
            // A line of only spaces and tabs becomes empty and counts as blank. A leading run that
            // contains a non-breaking space is kept, so a line of only such spaces counts as
            // content.
            if (it.done() && !m_hasNonBreakingSpace) {
                return "";
            }

            final StringBuilder sb = m_sb;
            sb.setLength(0);
            // Leading indentation is written entirely as non-breaking spaces, keeping its width.
            if (nsp != 0) {
                appendSpaces(sb, nsp, false);
            }

            while ((ch = it.current()) != CharIterator.DONE) {
                if (!isHorizontalSpace(ch)) {
                    sb.append(ch);
                    it.next();
                    continue;
                }

                // Inner runs are measured from the current output length so tabs line up. For
                // "a\tb" the tab spans columns 1 to 4, which is three columns, and is appended as
                // two non-breaking spaces and one space.
                nsp = skipSpaces(it, ch, sb.length());
                ch = it.current();
                // A run at the end of the line is dropped.
                if (ch != CharIterator.DONE) {
                    appendSpaces(sb, nsp, m_hasOrdinarySpace);
                }
            }

            return sb.toString();
        }

        private int skipSpaces(CharIterator it, char ch, int llen)
        {
            final int startLen = llen;

            m_hasNonBreakingSpace = false;
            m_hasOrdinarySpace = false;

            for (;;) {
                if (ch == ' ') {
                    ++llen;
                    m_hasOrdinarySpace = true;
                } else if (ch == NBSP) {
                    ++llen;
                    m_hasNonBreakingSpace = true;
                } else if (ch == '\t') {
                    // Rounds up to the next multiple of TAB_STOP, which works only because it is a
                    // power of two: column 5 goes to 8, and column 4 also goes to 8.
                    llen = (llen + TAB_STOP) & ~(TAB_STOP - 1);
                    m_hasOrdinarySpace = true;
                } else {
                    break;
                }

                ch = it.next();
            }

            return (llen - startLen);
        }

        private static boolean isHorizontalSpace(char ch)
        {
            return ch == ' ' || ch == '\t' || ch == NBSP;
        }

        private static void appendSpaces(StringBuilder sb, int nsp, boolean allowBreak)
        {
            // Emits nsp-1 non-breaking spaces and then one final character, which is an ordinary
            // space only when a break is allowed, so a single plain space stays plain.
            assert nsp != 0;
            while (nsp > 1) {
                sb.append(NBSP);
                --nsp;
            }
            sb.append(allowBreak ? ' ' : NBSP);
        }
    }

    private record Paragraph(List<String> lines)
    {
        void format(StringBuilder out)
        {
            // A newline separates paragraphs; this check relies on out holding only output from
            // the current conversion.
            if (!out.isEmpty()) {
                out.append('\n');
            }

            out.append("@p{");

            boolean first = true;
            for (String line : lines) {
                if (!first) {
                    out.append("@br;\n");
                } else {
                    first = false;
                }

                final int n = line.length();
                for (int i = 0; i < n; ++i) {
                    char ch = line.charAt(i);
                    // Escapes backslash, "@" and "}"; for example, "a@b" becomes "a\@b".
                    if (ch == '\\' || ch == '@' || ch == '}') {
                        out.append('\\');
                    }
                    out.append(ch);
                }
            }

            out.append('}');
        }
    }
}
