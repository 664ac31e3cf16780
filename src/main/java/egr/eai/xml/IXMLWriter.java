/*
 * Defines a streaming XML writer: elements open and close in nested pairs, attributes and text are
 * written between, and CDATA sits between startCDATA and endCDATA. The optAttribute defaults skip
 * null values and values equal to a given default, then call the typed attribute methods. The
 * write default walks a DOM node recursively, dispatching by node type. It writes each element
 * inline, with its attributes before its children, so any implementation can stream a DOM tree.
 */
package egr.eai.xml;

import egr.epr.ieee754.Decimal;

import java.io.IOException;
import java.math.BigDecimal;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public interface IXMLWriter
{
    /**
     * The DOM walk below writes an element's attributes right after this call and before any text
     * or child elements.
     */
    void startElement(String name, ElementFormat format) throws IOException;

    void endElement() throws IOException;

    void attribute(String name, String value) throws IOException;

    void attribute(String name, boolean value) throws IOException;

    void attribute(String name, int value) throws IOException;

    void attribute(String name, double value) throws IOException;

    void attribute(String name, Decimal<?> value) throws IOException;

    void attribute(String name, BigDecimal value) throws IOException;

    /**
     * Writes the attribute only if the value is non-null and differs from the
     * default value.
     */
    public default void optAttribute(
            String name,
            String value,
            String defValue) throws IOException
    {
        // Example: value "a" with default "a" writes nothing, value "b" writes, and a null default
        // lets any non-null value through.
        if (value != null && !value.equals(defValue))
        {
            this.attribute(name, value);
        }
    }

    public default void optAttribute(
            String name,
            Boolean value,
            Boolean defValue) throws IOException
    {
        if (value != null && !value.equals(defValue))
        {
            this.attribute(name, value.booleanValue());
        }
    }

    public default void optAttribute(
            String name,
            Integer value,
            Integer defValue) throws IOException
    {
        if (value != null && !value.equals(defValue))
        {
            this.attribute(name, value.intValue());
        }
    }

    public default void optAttribute(
            String name,
            Double value,
            Double defValue) throws IOException
    {
        // Double.equals compares bit patterns, so 0.0 and -0.0 count as different and NaN matches
        // a NaN default.
        if (value != null && !value.equals(defValue))
        {
            this.attribute(name, value.doubleValue());
        }
    }

    public default <T extends Decimal<T>> void optAttribute(
            String name,
            Decimal<T> value,
            Decimal<T> defValue) throws IOException
    {
        if (value != null && !value.equals(defValue))
        {
            this.attribute(name, value);
        }
    }

    public default void optAttribute(
            String name,
            BigDecimal value,
            BigDecimal defValue) throws IOException
    {
        // BigDecimal.equals also compares scale, so value 1.00 with default 1.0 is still written.
        if (value != null && !value.equals(defValue))
        {
            this.attribute(name, value);
        }
    }

    void characters(String text) throws IOException;

    void characters(char[] chars, int offset, int length) throws IOException;

    void startCDATA() throws IOException;

    void endCDATA() throws IOException;

    public default void write(final Node elem) throws IOException
    {
        IXMLWriter.write(this, elem);
    }

    void flush() throws IOException;

    /**
     * Dispatches on the node type; unsupported node types are ignored.
     */
    private static void write(
            final IXMLWriter writer, final Node node) throws IOException
    {
        // CDATASection must be tested before Text, which it extends, since the first matching case
        // wins. Null and other node types, such as comments or processing instructions, produce no
        // output.
        switch (node)
        {
        case Element elem ->
                write(writer, elem);
        case CDATASection cdataSection ->
                write(writer, cdataSection);
        case Text text ->
                write(writer, text);
        case DocumentFragment docFrag ->
                write(writer, docFrag);
        case Document doc ->
                write(writer, doc);
        case Attr attr ->
                write(writer, attr);
        case null, default ->
        {
        }
        }
    }

    private static void write(
            final IXMLWriter writer,
            final Element elem) throws IOException
    {
        // Every DOM element is written Inline, whatever its content.
        writer.startElement(elem.getTagName(), ElementFormat.Inline);

        final NamedNodeMap attributes = elem.getAttributes();
        for (int i = 0, length = attributes.getLength(); i < length; i++)
        {
            // An element's attribute map holds only Attr nodes, so this cast does not fail;
            // attributes go out in map order, before any child.
            final Attr attr = (Attr)attributes.item(i);
            writer.attribute(attr.getName(), attr.getValue());
        }

        writeChildren(writer, elem);

        writer.endElement();
    }

    private static void write(
            final IXMLWriter writer,
            final Text text) throws IOException
    {
        writer.characters(text.getData());
    }

    private static void write(
            final IXMLWriter writer,
            final CDATASection cdataSection) throws IOException
    {
        writer.startCDATA();
        // The whole CDATA text goes out in one characters call between the markers.
        writer.characters(cdataSection.getData());
        writer.endCDATA();
    }

    private static void write(
            final IXMLWriter writer,
            final DocumentFragment docFrag) throws IOException
    {
        // A fragment has no tag of its own, so only its children are written, possibly as several
        // top-level nodes.
        writeChildren(writer, docFrag);
    }

    private static void write(
            final IXMLWriter writer,
            final Document doc) throws IOException
    {
        final Element documentElement = doc.getDocumentElement();

        if (documentElement == null)
        {
            // A document without a root element is rejected instead of writing nothing.
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                    "no document element");
        }
        else
        {
            // Only the root element is written; document-level doctype, comments and processing
            // instructions are skipped.
            write(writer, documentElement);
        }
    }

    private static void write(
            IXMLWriter writer,
            Attr attr) throws IOException
    {
        // A lone Attr becomes an attribute of whatever element is currently open in the writer.
        writer.attribute(attr.getName(), attr.getValue());
    }

    private static void writeChildren(
            IXMLWriter writer,
            final Node node) throws IOException
    {
        // Recursion goes one call deeper per level of the DOM tree.
        for (Node child = node.getFirstChild(); child != null; child =
                child.getNextSibling())
        {
            write(writer, child);
        }
    }
}
