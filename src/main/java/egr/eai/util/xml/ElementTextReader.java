package egr.eai.util.xml;

import egr.eai.exceptions.XMLSchemaException;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Turns an XML element's text content into an input stream.
 *
 * Reads all character events up to the next END_ELEMENT event. If START_ELEMENT
 * is encountered, raises a schema exception.
 */
public final class ElementTextReader extends Reader {

    /**
     * Wraps an XML reader for reading element text content.
     */
    public ElementTextReader(XMLStreamReader xmlReader) {
        // The XML reader must sit on the element's START_ELEMENT. The first read calls next() to
        // move into its content.
        if (xmlReader == null) {
            throw new NullArgumentException("xmlReader");
        }
        m_xmlReader = xmlReader;
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        if (!target.hasArray()) {
            return super.read(target);
        }
        char[] chars = target.array();
        int    pos   = target.position();
        int    len   = target.remaining();

        // The backing array may start at a nonzero offset within the buffer, so the index adds
        // arrayOffset.
        int count = read(chars, target.arrayOffset() + pos, len);

        // A result of -1 at end of content must leave the position unchanged.
        if (count > 0) {
            target.position(pos + count);
        }
        return count;
    }

    /**
     * Reads a single character. Returns -1 on EOF.
     */
    @Override
    public int read() throws IOException {
        if (m_pos == m_limit) {
            if (readMore() == 0) {
                return -1;
            }
        }
        // A char widens to 0..65535, so a real character is never mistaken for -1.
        return m_text.charAt(m_pos++);
    }

    /**
     * Reads into a character array. Returns -1 on EOF.
     *
     * @param   cbuf        Destination buffer
     * @param   offs        Offset at which to start storing characters
     * @param   len         Maximum number of characters to read
     *
     * @returns The number of characters read, or -1 on EOF
     */
    @Override
    public int read(char[] cbuf, int offs, int len) throws IOException {
        if (offs < 0 || len < 0 || len > cbuf.length - offs) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int start = offs;
        int avail = m_limit - m_pos;

        if (avail == 0) {
            if ((avail = readMore()) == 0) {
                return -1;
            }
        }
        for (;;) {
            int count = Math.min(avail, len);

            final int pos = m_pos;
            m_text.getChars(pos, pos + count, cbuf, offs);
            m_pos = pos + count;
            offs += count;
            len -= count;

            // len is tested first so the XML reader is not advanced once the request is filled. If
            // len is still positive, this chunk used all of avail, which readMore asserts.
            if (len == 0 || (avail = readMore()) == 0) {
                break;
            }
        }
        // This may be fewer than requested when END_ELEMENT is reached. The next call then returns
        // -1.
        return offs - start;
    }

    /**
     * Skips a given number of characters. If n < 0, throws an
     * IllegalArgumentException.
     *
     * @returns The number of characters skipped
     */
    @Override
    public long skip(long n) throws IOException {
        if (n < 0) {
            throw new IllegalArgumentException("n: must not be negative");
        }
        long skipped = 0;

        if (n == 0) {
            return 0;
        }
        int avail = m_limit - m_pos;

        if (avail == 0) {
            if ((avail = readMore()) == 0) {
                // At end of content, skip returns 0, not -1.
                return 0;
            }
        }
        for (;;) {
            // The cast cannot overflow because the minimum is at most avail, which is an int.
            int count = (int)Math.min(avail, n);
            m_pos   += count;
            skipped += count;
            n       -= count;

            if (n == 0 || (avail = readMore()) == 0) {
                break;
            }
        }
        return skipped;
    }

    /**
     * Tests whether the stream is ready to be read.
     */
    @Override
    public boolean ready() {
        return m_pos < m_limit;
    }

    /**
     * This does not rewind. It drops buffered text and the EOF flag, and the next read expects the
     * XML reader on a new START_ELEMENT.
     */
    @Override
    public void reset() {
        m_text  = null;
        m_pos   = 0;
        m_limit = 0;
        m_eof   = false;
    }

    /**
     * The XML reader is left open because the caller owns it.
     */
    @Override
    public void close() {
    }

    private int readMore() throws IOException {
        assert m_pos == m_limit;

        // Once END_ELEMENT has been seen, next() is not called again, so the XML reader stays on
        // that event.
        if (m_eof) {
            return 0;
        }
        assert m_text != null || m_xmlReader.isStartElement();

        try {
            String text = readNextTextEvent();

            if (text.isEmpty()) {
                m_eof = true;
                return 0;
            }
            m_text = text;
            m_pos  = 0;
            return (m_limit = text.length());
        }
        catch (XMLStreamException x) {
            // Reader methods may only throw IOException. XMLReaderIOException.rethrow() recovers
            // the original.
            throw new XMLReaderIOException(x);
        }
        catch (XMLSchemaException x) {
            throw new XMLReaderIOException(x);
        }
    }

    /**
     * Reads next text event. Returns an empty string at END_ELEMENT.
     */
    private String readNextTextEvent()
        throws XMLStreamException, XMLSchemaException
    {
        for (;;) {
            int type = m_xmlReader.next();
            switch (type) {
            case XMLStreamConstants.START_ELEMENT:
                throw XML.newSchemaException(m_xmlReader,
                    "text-only element may not contain start-element");
            case XMLStreamConstants.END_ELEMENT:
                return "";
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
            case XMLStreamConstants.COMMENT:
                continue;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
            case XMLStreamConstants.ENTITY_REFERENCE:
            case XMLStreamConstants.CDATA:
                String text = m_xmlReader.getText();
                // Empty events are skipped because an empty string is what tells readMore that
                // END_ELEMENT was reached.
                if (!Strings.gIsNullOrEmpty(text)) {
                    return text;
                }
                continue;
            case XMLStreamConstants.END_DOCUMENT:
                throw new XMLStreamException(
                    "unexpected end of document when reading " +
                    "content of text-only element",
                    m_xmlReader.getLocation());
            default:
                throw new XMLStreamException(
                    "unexpected event type " + type,
                    m_xmlReader.getLocation());
            }
        }
    }

    private final XMLStreamReader m_xmlReader;
    private String             m_text;
    private int                m_pos;
    private int                m_limit;
    private boolean            m_eof;
}
