/*
 * Turns IML into an HTML fragment by handling the parser callbacks of FormattedTextExporter. Each
 * element type maps to a fixed HTML tag. Character data collects in a buffer until the next tag,
 * the next whitespace event or the end of parsing. flushText escapes that buffer into the shared
 * output builder before any markup is written, so text and tags keep their order. No root element
 * is produced and attributes are not written.
 */
package egr.eai.impl.fw.iml;

import egr.eai.iml.ElementType;
import egr.eai.iml.IMLParser;
import egr.generic.CharSequenceIterator;
import egr.generic.html.Entity;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.Map;

/**
 *  Exports IML content to an HTML string.
 *
 */
final class HTMLExporter extends FormattedTextExporter {

    /**
     * Pending character data that has not been escaped yet; flushText empties it.
     */
    private final StringBuilder m_text = new StringBuilder();


    HTMLExporter(String iml) {
        super(iml);
    }

    /**
     * Runs the base parse and then flushes the text after the last tag, which no callback would
     * otherwise write.
     */
    @Override
    public IMLParser parse() throws ParseException {
        super.parse();
        flushText();
        return this;
    }

    @Override
    protected void beginElement(ElementType t, Map<String, String> attrs) {
        StringBuilder out = flushText();
        out.append('<').append(toHtmlTag(t));
        // The inline style is added to every Indent opening tag, giving <blockquote
        // style='margin-right: 0'>.
        if (t == ElementType.Indent)
            out.append(" style='margin-right: 0'");
        out.append('>');
    }

    @Override
    protected void endElement(ElementType t) {
        flushText().append("</").append(toHtmlTag(t)).append('>');
    }

    @Override
    protected void emptyElement(ElementType t, Map<String, String> attrs) {
        // Writes only an opening tag such as <br>, with no closing tag.
        flushText().append('<').append(toHtmlTag(t)).append('>');
    }

    @Override
    protected void whitespace() {
        // A whitespace event is written as one plain space, after the pending text.
        flushText().append(' ');
    }

    @Override
    protected void character(int cp) {
        m_text.appendCodePoint(cp);
    }

    @Override
    protected void deleteTrailingWhitespace() {
        //-- Deletion of trailing whitespace is not required for HTML.
    }


    /**
     * Escapes the pending text into the output and returns the output builder, so callers can
     * chain their markup. Printable ASCII is copied as is, except that < and & become &lt; and
     * &amp;, so a<b&c becomes a&lt;b&amp;c.
     */
    private StringBuilder flushText() {
        StringBuilder out = out();
        StringBuilder text = m_text;
        if (text.length() != 0) {
            char c;
            CharacterIterator it = new CharSequenceIterator(text);
            for (c = it.current();  c != CharacterIterator.DONE;  ) {
                if (c >= 0x20 && c < 0x7F) {
                    if (c == '<')
                        out.append("&lt;");
                    else if (c == '&')
                        out.append("&amp;");
                    else
                        out.append(c);
                    c = it.next();
                } else {
                    // After a match the loop resumes from it.current(), and after a miss it calls
                    // it.next(). The lookup is relied on to leave the iterator past the matched
                    // characters, or still on c when it returns null.
                    Entity ent = Entity.getEntityForCharacters(it);
                    if (ent != null) {
                        out.append(ent.getName());
                        c = it.current();
                    } else {
                        // c1 always ends up holding the next unread character. A surrogate pair is
                        // combined into one reference, for example D83D DE00 becomes &#128512;. A
                        // lone surrogate becomes U+FFFD, including a high surrogate at the end
                        // where c1 is DONE.
                        char c1 = it.next();
                        int codePoint;
                        if (!Character.isSurrogate(c)) {
                            codePoint = c;
                        } else if (Character.isSurrogatePair(c, c1)) {
                            codePoint = Character.toCodePoint(c, c1);
                            c1 = it.next();
                        } else {
                            codePoint = 0xFFFD;
                        }
                        // Carriage return, noncharacters and control characters other than tab,
                        // line feed and form feed are written as &#65533;.
                        if (!isValidCodePoint(codePoint))
                            codePoint = 0xFFFD;
                        // The reference uses the decimal code point, so 0x2028 becomes &#8232;
                        // when no entity matches it.
                        out.append("&#").append(codePoint).append(';');
                        c = c1;
                    }
                }
            }
            // Clearing the buffer keeps the same text from being written again at the next flush.
            text.setLength(0);
        }
        return out;
    }

    /**
     * Any element type other than the nine mapped here raises AssertionError.
     */
    private static String toHtmlTag(ElementType elt) {
        String htmlTag;
        switch (elt) {
        case LineBreak:
            htmlTag = "br";
            break;
        case Bold:
            htmlTag = "b";
            break;
        case Italic:
            htmlTag = "i";
            break;
        case Underline:
            htmlTag = "u";
            break;
        case Paragraph:
            htmlTag = "p";
            break;
        case Indent:
            htmlTag = "blockquote";
            break;
        case OrderedList:
            htmlTag = "ol";
            break;
        case UnorderedList:
            htmlTag = "ul";
            break;
        case ListItem:
            htmlTag = "li";
            break;
        default:
            throw new AssertionError(elt);
        }
        return htmlTag;
    }

    private static boolean isValidCodePoint(int codePoint) {
        return (codePoint != 0xD &&
                !isNonCharacter(codePoint) &&
                (!isControl(codePoint) || isAsciiWhitespace(codePoint)));
    }

    private static boolean isNonCharacter(int c) {
        // Matches U+FDD0 to U+FDEF and every code point whose low 16 bits are FFFE or FFFF; for
        // example, 0x1FFFF & 0xFFFE is 0xFFFE.
        return c >= 0xFDD0 && (c <= 0xFDEF || (c & 0xFFFE) == 0xFFFE);
    }

    private static boolean isControl(int c) {
        return (c >= 0x0000 && c <= 0x001F) || (c >= 0x007F && c <= 0x009F);
    }

    private static boolean isAsciiWhitespace(int c) {
        // Space, tab, line feed, form feed and carriage return, but not 0xB. isValidCodePoint
        // rejects carriage return on its own.
        return c == 0x20 || c >= 0x9 && c <= 0xD && c != 0xB;
    }
}
