package egr.eai.util.xml;

import egr.generic.NullArgumentException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Utility for building a DOM tree.
 *
 * Pass an XMLStreamReader to readElement(reader), which builds the
 * element node at the reader's current cursor position.
 */
public final class DOMBuilder {

    private Document m_doc;

    public DOMBuilder(Document doc) {
        if (doc == null) {
            throw new NullArgumentException("doc");
        }
        m_doc = doc;
    }

    /**
     * Builds an element node from the state of the reader at its current
     * cursor position.
     */
    public Element readElement(XMLStreamReader reader)
        throws XMLStreamException
    {
        // We parse from the cursor position only, therefore the reader must
        // be at START_ELEMENT at the beginning. The reader must not be
        // positioned after START_ELEMENT!
        if (!reader.isStartElement()) {
            throw new IllegalStateException(
                "reader must be at start element");
        }

        try {
            return startElement(reader);
        }
        catch (DOMException e) {
            // DOMException is unchecked. Wrapping it gives callers a single checked exception type
            // that carries the reader's location.
            String message = "failed to build DOM: " + e.getMessage();
            throw new XMLStreamException(message, reader.getLocation(), e);
        }
    }

    /**
     * Reads an element node. Reader must be positioned at the element's
     * START_ELEMENT.
     */
    private Element startElement(XMLStreamReader reader)
        throws XMLStreamException
    {
        // Only the local name is used, so prefixes and namespace URIs do not reach the DOM.
        // Attributes are copied the same way below.
        Element element = m_doc.createElement(reader.getLocalName());
        setAttributes(reader, element);
        for (;;) {
            Node   node;
            // Each child element recurses, so stack depth grows with nesting depth. The method
            // returns with the reader on this element's END_ELEMENT.
            int    type = reader.next();
            switch (type) {
            case XMLStreamConstants.START_ELEMENT:
                node = startElement(reader);
                break;
            case XMLStreamConstants.END_ELEMENT:
                return element;
            case XMLStreamConstants.CHARACTERS:
                node = characters(reader);
                break;
            case XMLStreamConstants.CDATA:
                node = cdata(reader);
                break;
            // Comments, processing instructions and events reported as SPACE add no node.
            default:
                // all other events are ignored
                continue;
            }
            // Adjacent CHARACTERS or CDATA events become separate sibling nodes.
            element.appendChild(node);
        }
    }

    private void setAttributes(XMLStreamReader reader, Element element)
    {
        int count = reader.getAttributeCount();
        for (int i = 0; i < count; i++) {
            element.setAttribute(reader.getAttributeLocalName(i),
                                 reader.getAttributeValue(i));
        }
    }

    private Text characters(XMLStreamReader reader)
    {
        String text = reader.getText();
        return m_doc.createTextNode(text);
    }

    private CDATASection cdata(XMLStreamReader reader)
    {
        String text = reader.getText();
        return m_doc.createCDATASection(text);
    }
}
