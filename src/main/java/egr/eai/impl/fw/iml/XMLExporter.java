/*
 * Turns IML into an XML document through a StAX stream writer whose output goes to the shared
 * builder. parse wraps the parser callbacks in a start document and an iml root element. Each IML
 * element becomes an XML element named by its tag, with attributes copied from the callback map.
 * Character and whitespace events only fill a text buffer. flushText writes that buffer in one
 * call before each tag and at the end, and the writer does the escaping. Stream writer exceptions
 * are turned into AssertionError.
 */
package egr.eai.impl.fw.iml;

import egr.eai.iml.ElementType;
import egr.eai.util.xml.XML;

import java.text.ParseException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 *  Exports IML content to an XML string.
 *
 */
final class XMLExporter extends FormattedTextExporter {

    private final XMLStreamWriter m_writer;
    private final StringBuilder m_text;


    XMLExporter(String iml) {
        super(iml);
        try {
            // getWriter wraps the same builder that toString returns, so everything the writer
            // emits becomes the exporter's result.
            m_writer = XML.newXMLStreamWriter(getWriter());
        } catch (XMLStreamException exc) {
            throw new AssertionError(exc);
        }
        m_text = new StringBuilder();
    }


    @Override
    public XMLExporter parse() throws ParseException {
        try{
            m_writer.writeStartDocument();
            m_writer.writeStartElement("iml");
            super.parse();
            // Trailing text must be flushed before the root element is closed, or it would be
            // lost.
            flushText().writeEndElement();
            m_writer.writeEndDocument();
        } catch (XMLStreamException exc) {
            throw new AssertionError(exc);
        }
        return this;
    }

    @Override
    protected void beginElement(ElementType t, Map<String, String> attrs) {
        try {
            XMLStreamWriter out = flushText();
            out.writeStartElement(t.toTag());
            writeAttributes(out, attrs);
        } catch (XMLStreamException exc) {
            throw new AssertionError(exc);
        }
    }

    @Override
    protected void endElement(ElementType t) {
        try {
            flushText().writeEndElement();
        } catch (XMLStreamException exc) {
            throw new AssertionError(exc);
        }
    }

    @Override
    protected void emptyElement(ElementType t, Map<String, String> attrs) {
        try {
            XMLStreamWriter out = flushText();
            // Without attributes, an empty element is written; with attributes, a start element,
            // its attributes and an end element are written.
            if (attrs.isEmpty()) {
                out.writeEmptyElement(t.toTag());
            } else {
                out.writeStartElement(t.toTag());
                writeAttributes(out, attrs);
                out.writeEndElement();
            }
        } catch (XMLStreamException exc) {
            throw new AssertionError(exc);
        }
    }

    @Override
    protected void whitespace() {
        // A whitespace event becomes a single space in the buffered text.
        m_text.append(' ');
    }

    @Override
    protected void character(int cp) {
        m_text.appendCodePoint(cp);
    }


    private static void writeAttributes(XMLStreamWriter out,
                                        Map<String, String> attrs)
        throws XMLStreamException {
        if (!attrs.isEmpty()) {
            for (Map.Entry<String, String> me : attrs.entrySet())
                out.writeAttribute(me.getKey(), me.getValue());
        }
    }

    private XMLStreamWriter flushText() throws XMLStreamException {
        XMLStreamWriter out = m_writer;
        StringBuilder text = m_text;
        if (text.length() != 0) {
            out.writeCharacters(text.toString());
            text.setLength(0);
        }
        return out;
    }
}
