/*
 * Streams an XML document to a character writer through a state machine (prolog, open start tag,
 * content, CDATA) that is driven by the order of calls. The first startElement writes the XML
 * declaration and an optional DOCTYPE, then leaves its start tag open so that attribute calls can
 * append to it. The next element, character data, CDATA section or endElement closes that tag. A
 * stack of element names and formats supplies end-tag names and decides line breaks and
 * indentation. Markup is indented at the start of a line while content is written as is, and a
 * "]]>" inside CDATA is split across sections.
 */
package egr.eai.util.xml;

import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;

/**
 *  A helper class for writing XML documents.
 */

public final class XMLWriter implements Closeable, IXMLWriter
{
    /**
     * Becomes null after close; every public write method checks it through checkIsOpen before
     * touching it.
     */
    private Writer          m_output;
    /**
     * Stays null for the Writer constructor until setEncoding; it only feeds the encoding
     * pseudo-attribute of the XML declaration.
     */
    private Charset         m_charset;
    /**
     * Set by endOfLine and cleared by every write, so markup knows when it must emit indentation
     * first.
     */
    private boolean         m_atStartOfLine = true;
    /**
     * Columns added per MultiLine nesting level, limited to 0..8 by setIndentSize.
     */
    private int             m_indentSize = 4;
    /**
     * Current indentation in columns; only endOfLine(int) changes it, by one indent size per
     * MultiLine level.
     */
    private int             m_indent;
    private State           m_state = State.PROLOG;
    /**
     * One entry per open element, innermost on top: the name is used for the end tag and the
     * format for line breaks.
     */
    private final ArrayDeque<Pair<String,ElementFormat>>
                            m_stack = new ArrayDeque<>();
    /**
     * Kept across characters calls so that "]]" ending one call and ">" starting the next is still
     * caught; startCDATA resets it to 0.
     */
    private int             m_CDATAState;   // progress in scanning ]]>
    /**
     * Empty means no DOCTYPE is written; an empty public id selects the SYSTEM form.
     */
    private String          m_DTDName = "";
    private String          m_DTDPublicId = "";
    private String          m_DTDSystemId = "";

    /**
     * The given Writer is used as is and m_charset stays null, so the declaration names no
     * encoding unless setEncoding is called.
     */
    public XMLWriter(Writer wr)
    {
        if(wr == null)
            throw new NullArgumentException("wr");
        m_output = wr;
    }

    public XMLWriter(OutputStream os)
    {
        this(os, StandardCharsets.UTF_8);
    }

    /**
     * If anything fails, including the null charset check, the stream's close is handed to
     * Util.gCatchAll and the original throwable is rethrown.
     */
    public XMLWriter(OutputStream os, Charset cs)
    {
        if(os == null)
            throw new NullArgumentException("os");
        try {
            if(cs == null)
                throw new NullArgumentException("cs");
            m_output = new BufferedWriter(new OutputStreamWriter(os, cs));
            m_charset = cs;
        } catch(Throwable e) {
            Util.gCatchAll(e, os::close);
            throw e;
        }
    }

    public XMLWriter(Path path) throws IOException
    {
        this(path, StandardCharsets.UTF_8);
    }

    /**
     * All arguments are checked before Files.newOutputStream runs, so a null argument creates or
     * truncates no file.
     */
    public XMLWriter(Path path, Charset cs) throws IOException
    {
        if(path == null)
            throw new NullArgumentException("path");
        if(cs == null)
            throw new NullArgumentException("cs");
        OutputStream os = Files.newOutputStream(path);
        try {
            m_output = new BufferedWriter(new OutputStreamWriter(os, cs));
            m_charset = cs;
        } catch(Throwable e) {
            Util.gCatchAll(e, os::close);
            throw e;
        }
    }

    /**
     * At size 8 each MultiLine level becomes exactly one tab in checkAtStartOfLine.
     */
    public void setIndentSize(int indentSize)
    {
        if(indentSize < 0 || indentSize > 8)
            throw new IllegalArgumentException(
                        "indent size out of range [0. 8]");
        m_indentSize = indentSize;
    }

    /**
     * Only changes what the XML declaration names, not the encoding of the writer already built. A
     * charset passed to a constructor can only be confirmed, not replaced.
     */
    public void setEncoding(Charset cs)
    {
        if(cs == null)
            throw new NullArgumentException("cs");
        if(m_charset != null && !m_charset.equals(cs))
            throw new IllegalStateException("encoding already set");
        if(m_state != State.PROLOG)
            throw new IllegalStateException(
                            "encoding can't be set once prolog has been written");
        m_charset = cs;
    }

    /**
     * Takes effect only if called before the first startElement, because the DOCTYPE is written
     * only while leaving the PROLOG state.
     */
    public void setExternalDTD(String name, String publicId, String systemId)
    {
        if(name == null)
            throw new NullArgumentException("name");
        if(publicId == null)
            throw new NullArgumentException("publicId");
        if(systemId == null)
            throw new NullArgumentException("systemId");
        m_DTDName = name;
        m_DTDPublicId = publicId;
        m_DTDSystemId = systemId;
    }

    /**
     * Repeated calls do nothing; m_output is cleared in finally, so the writer counts as closed
     * even when close throws.
     */
    @Override
    public void close() throws IOException
    {
        if(!isOpen())
            return;
        try {
            m_output.close();
        } finally {
            m_output = null;
        }
    }

    @Override
    public void flush() throws IOException
    {
        m_output.flush();
    }

    /**
     * Closes whatever is pending, then writes "<name" and leaves the tag open. For example,
     * starting "a" as MultiLine and then "b" writes "<a", then ">", a newline, four columns of
     * indent, and "<b".
     */
    @Override
    public void startElement(String name, ElementFormat elemFmt) throws IOException
    {
        if(name == null)
            throw new NullArgumentException("name");
        if(elemFmt == null)
            throw new NullArgumentException("elemFmt");
        if(name.isEmpty())
            throw new IllegalArgumentException("name: must not be empty");
        checkIsOpen();
        // CONTENT needs no closing step and falls through to the shared code below.
        switch(m_state) {
        case PROLOG:
            markup("<?xml version='1.0'");
            // UTF-8 is the XML default, so the encoding is declared only for other charsets.
            if(m_charset != null && !m_charset.equals(StandardCharsets.UTF_8)) {
                markup(" encoding=");
                writeAttrValue(m_charset.name());
            }
            markup("?>");
            endOfLine();
            if(!m_DTDName.isEmpty()) {
                markup("<!DOCTYPE ");
                markup(m_DTDName);
                if(m_DTDPublicId.isEmpty()) {
                    markup(" SYSTEM ");
                    writeAttrValue(m_DTDSystemId);
                } else {
                    markup(" PUBLIC ");
                    writeAttrValue(m_DTDPublicId);
                    markup(' ');
                    writeAttrValue(m_DTDSystemId);
                }
                markup('>');
                endOfLine();
            }
            break;

        case START_ELEMENT:
            // A pending parent tag is closed here; a MultiLine parent also moves its children one
            // level deeper on a new line.
            markup('>');
            if(m_stack.peek().getSecond() == ElementFormat.MultiLine)
                endOfLine(1);
            break;

        case CDATA:
            throw new IllegalStateException();
        }
        // Non-Inline elements start on their own line; endOfLine writes nothing when already at a
        // line start, so no blank lines appear.
        if(elemFmt != ElementFormat.Inline)
            endOfLine();
        markup('<');
        markup(name);
        // The tag stays open so attribute calls can still add to it.
        m_state = State.START_ELEMENT;
        m_stack.push(new Pair<>(name, elemFmt));
    }

    @Override
    public void endElement() throws IOException
    {
        // If nothing was written since the start tag, the element self-closes as "<a/>". Otherwise
        // a MultiLine element first drops one level so that its end tag lines up with its start
        // tag.
        checkIsOpen();
        if(m_state == State.CDATA)
            throw new IllegalStateException();
        if(m_stack.isEmpty())
            throw new IllegalStateException(
                            "empty element stack in end of element");
        Pair<String,ElementFormat> pair = m_stack.pop();
        String name = pair.getFirst();
        ElementFormat elemFmt = pair.getSecond();
        if(m_state == State.START_ELEMENT) {
            markup("/>");
        } else {
            assert m_state == State.CONTENT;
            if(elemFmt == ElementFormat.MultiLine)
                endOfLine(-1);
            markup("</");
            markup(name);
            markup('>');
        }
        if(elemFmt != ElementFormat.Inline)
            endOfLine();
        // CONTENT is set even at top level, because after an end tag the parent, if any, has
        // content.
        m_state = State.CONTENT;
    }

    @Override
    public void attribute(String name, String value) throws IOException
    {
        if(name == null)
            throw new NullArgumentException("name");
        if(value == null)
            throw new NullArgumentException("value");
        if(name.isEmpty())
            throw new IllegalArgumentException("name: must not be empty");
        checkIsOpen();
        if(m_state != State.START_ELEMENT)
            throw new IllegalStateException(
                                "attribute outside start element tag");
        // String values go through writeAttrValue for quoting and escaping, unlike the numeric
        // overloads.
        markup(' ');
        markup(name);
        markup('=');
        writeAttrValue(value);
    }

    @Override
    public void attribute(String name, boolean value) throws IOException
    {
        // These textual forms (true, 42, -1.5E10, NaN, Infinity) hold no quote, '<' or '&', so
        // they are written without escaping.
        numericAttribute(name, Boolean.toString(value));
    }

    @Override
    public void attribute(String name, int value) throws IOException
    {
        numericAttribute(name, Integer.toString(value));
    }

    public void attribute(String name, long value) throws IOException
    {
        numericAttribute(name, Long.toString(value));
    }

    @Override
    public void attribute(String name, double value) throws IOException
    {
        numericAttribute(name, Double.toString(value));
    }

    @Override
    public void attribute(String name, Decimal<?> value) throws IOException
    {
        // Finite values use their adjusted exponent (quantexp for zero) to pick plain or toString
        // notation. For example, with PRECISION 16, an exponent of 20 uses toString and an
        // exponent of 3 uses toPlainString.
        String txt;
        if(!value.isFinite())
            txt = value.toString();
        else {
            int PRECISION = value.traits().PRECISION;
            int exp = value.isZero() ? value.quantexp() : value.logB();
            txt = exp < PRECISION && exp >= -PRECISION
                        ? value.toPlainString()
                        : value.toString();
        }
        numericAttribute(name, txt);
    }

    @Override
    public void attribute(String name, BigDecimal value) throws IOException
    {
        numericAttribute(name, Strings.gToFloatingPointLiteral(value));
    }

    @Override
    public void characters(String data) throws IOException
    {
        if(data == null)
            throw new NullArgumentException("data");
        checkIsOpen();
        switch(m_state) {
        case PROLOG:
            throw new IllegalStateException("character data in prolog");

        case START_ELEMENT:
            markup('>');
            if(m_stack.peek().getSecond() == ElementFormat.MultiLine)
                endOfLine(1);
            m_state = State.CONTENT;
            break;

        case CDATA:
            writeCDATA(data);
            return;

        case CONTENT:
            break;
        }
        writeCharData(data);
    }

    @Override
    public void characters(char[] data, int offs, int len) throws IOException
    {
        if(data == null)
            throw new NullArgumentException("data");
        // Written as len > data.length - offs so that offs + len cannot overflow.
        if(offs < 0 || len < 0 || len > data.length - offs)
            throw new IllegalArgumentException("offs and/or len out of range");
        checkIsOpen();
        switch(m_state) {
        case PROLOG:
            throw new IllegalStateException("character data in prolog");

        case START_ELEMENT:
            markup('>');
            if(m_stack.peek().getSecond() == ElementFormat.MultiLine)
                endOfLine(1);
            m_state = State.CONTENT;
            break;

        case CDATA:
            writeCDATA(data, offs, len);
            return;

        case CONTENT:
            break;
        }
        writeCharData(data, offs, len);
    }

    @Override
    public void startCDATA() throws IOException
    {
        checkIsOpen();
        switch(m_state) {
        case PROLOG:
            throw new IllegalStateException("character data in prolog");

        case START_ELEMENT:
            markup('>');
            if(m_stack.peek().getSecond() == ElementFormat.MultiLine)
                endOfLine(1);
            break;

        case CDATA:
            throw new IllegalStateException("cannot nest CDATA");

        case CONTENT:
            break;
        }
        m_state = State.CDATA;
        m_CDATAState = 0;
        // Written through content so that no indentation is inserted before the section.
        content("<![CDATA[");
    }

    @Override
    public void endCDATA() throws IOException
    {
        checkIsOpen();
        if(m_state != State.CDATA)
            throw new IllegalStateException("unmatched end of CDATA");
        m_state = State.CONTENT;
        content("]]>");
    }

    private boolean isOpen()
    {
        return m_output != null;
    }

    private void checkIsOpen() throws IOException
    {
        if(m_output == null)
            throw new IOException("Stream closed");
    }

    /**
     * Writes the value unescaped between single quotes, with the same name and state checks as
     * attribute(String, String).
     */
    private void numericAttribute(String name, String value) throws IOException
    {
        if(name == null)
            throw new NullArgumentException("name");
        if(name.isEmpty())
            throw new IllegalArgumentException("name: must not be empty");
        checkIsOpen();
        if(m_state != State.START_ELEMENT)
            throw new IllegalStateException(
                                "attribute outside start element tag");
        markup(' ');
        markup(name);
        markup("='");
        markup(value);
        markup('\'');
    }

    /**
     * Values are always single-quoted, so '\'' must be escaped while '"' and '>' are left as they
     * are; "a'b" becomes 'a&apos;b'.
     */
    private void writeAttrValue(String value) throws IOException
    {
        markup('\'');
        int len = value.length();
        for(int offs = 0; offs < len; ++offs) {
            int k = offs;
            // The loop jumps to the next special character and the loop's ++offs skips it. For
            // example, "a<b" writes "a", "&lt;", then "b".
            if((offs = Strings.gFindFirstOf(value, offs, "<&'")) == -1) {
                markup(k == 0 ? value : value.substring(k));
                break;
            }
            markup(value.substring(k, offs));
            String s;
            switch(value.charAt(offs)) {
            case '<': s = "&lt;"; break;
            case '&': s = "&amp;"; break;
            default:  s = "&apos;"; break;
            }
            markup(s);
        }
        markup('\'');
    }

    /**
     * Escaping every '>' also keeps "]]>" out of text. Output goes through content, so line breaks
     * inside the text get no indentation.
     */
    private void writeCharData(String data) throws IOException
    {
        int len = data.length();
        for(int offs = 0; offs < len; ++offs) {
            int k = offs;
            if((offs = Strings.gFindFirstOf(data, offs, "&<>")) == -1) {
                content(k == 0 ? data : data.substring(k));
                break;
            }
            content(data.substring(k, offs));
            String s;
            switch(data.charAt(offs)) {
            case '&': s = "&amp;";  break;
            case '<': s = "&lt;";   break;
            default:  s = "&gt;";   break;
            }
            content(s);
        }
    }

    private void writeCharData(char[] data, int offs, int len) throws IOException
    {
        // j marks the start of the run not yet written; each entity flushes that run first. For
        // example, "x&y" writes "x", "&amp;", then "y" after the loop.
        int j = offs;
        for(int p = offs, end = offs + len; p < end; ++p) {
            String s;
            switch(data[p]) {
            case '&':   s = "&amp;";    break;
            case '<':   s = "&lt;";     break;
            case '>':   s = "&gt;";     break;
            default:
                continue;
            }
            content(data, j, p - j);
            content(s);
            j = p + 1;
        }
        if(j != offs + len)
            content(data, j, offs + len - j);
    }

    /**
     * A '>' preceded by two or more ']' ends the section just before it and reopens one starting
     * with '>'. For example, "a]]>b" writes "a]]", "]]><![CDATA[>", then "b", and the outer ++offs
     * skips the '>' already written.
     */
    private void writeCDATA(String data) throws IOException
    {
        int len = data.length();
        for(int offs = 0; offs < len; ++offs) {
            int istart = offs;
            // scan up to a '>' that would complete "]]>"
            for(; offs < len; ++offs) {
                char c = data.charAt(offs);
                if(c == ']')
                    m_CDATAState += 1;
                else if(c == '>' && m_CDATAState >= 2)
                    break;
                else
                    m_CDATAState = 0;
            }
            // With no terminator left, the tail is written; the whole string is passed directly
            // when no split happened.
            if(offs == len) {
                if(istart == 0)
                    content(data);
                else
                    content(data.substring(istart));
                return;
            }
            content(data.substring(istart, offs));
            content("]]><![CDATA[>");
        }
    }

    private void writeCDATA(char[] data, int offs, int len) throws IOException
    {
        int end = offs + len;
        for(int p = offs; p < end; ++p) {
            int istart = p;
            // scan up to a '>' that would complete "]]>"
            for(; p < end; ++p) {
                char c = data[p];
                if(c == ']')
                    m_CDATAState += 1;
                else if(c == '>' && m_CDATAState >= 2)
                    break;
                else
                    m_CDATAState = 0;
            }
            // Writes the scanned run, even one of length 0, which content skips, and stops at the
            // end or emits the split before the next scan.
            content(data, istart, p - istart);
            if(p == end)
                return;
            content("]]><![CDATA[>");
        }
    }

    /**
     * Markup picks up the indentation owed at a line start before its first character.
     */
    private void markup(char ch) throws IOException
    {
        checkAtStartOfLine();
        m_output.write(ch);
    }

    private void markup(String s) throws IOException
    {
        checkAtStartOfLine();
        m_output.write(s);
    }

    /**
     * Emits a tab for each full 8 columns and spaces for the rest. For example, an indent of 12
     * writes one tab and four spaces, whatever the indent size is.
     */
    private void checkAtStartOfLine() throws IOException
    {
        if(m_atStartOfLine) {
            int indent = m_indent;
            while(indent >= 8) {
                m_output.write('\t');
                indent -= 8;
            }
            while(indent > 0) {
                m_output.write(' ');
                --indent;
            }
            m_atStartOfLine = false;
        }
    }

    /**
     * Content never gets indentation, so text and CDATA keep their exact characters; clearing the
     * flag also stops later markup on the same line from being indented.
     */
    private void content(String s) throws IOException
    {
        m_output.write(s);
        m_atStartOfLine = false;
    }

    private void content(char[] data, int offs, int len) throws IOException
    {
        if(len != 0)
            m_output.write(data, offs, len);
        m_atStartOfLine = false;
    }

    /**
     * Writes at most one newline per line, so repeated calls never produce blank lines.
     */
    private void endOfLine() throws IOException
    {
        if(!m_atStartOfLine) {
            m_output.write('\n');
            m_atStartOfLine = true;
        }
    }

    /**
     * The newline comes before the change, so the new indentation applies from the next line on;
     * callers pass 1 or -1.
     */
    private void endOfLine(int n) throws IOException
    {
        endOfLine();
        m_indent += n * m_indentSize;
    }

    private enum State {
        PROLOG,             // at start of document; e.g. <?xml ...>
        CONTENT,            // in content of element
        START_ELEMENT,      // just seen start tag of element
        CDATA               // in CDATA
    }
}
