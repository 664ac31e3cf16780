/*
 * Stores the option strings for default image export, which the superclass constructor checks
 * against the session. Writes them as one XML element holding an option child for each string and
 * reads that form back, rejecting invalid options as a schema error.
 */
package egr.eaisvr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.util.xml.XMLWriter;
import egr.eai.xml.ElementFormat;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class DefaultImageExportOptions extends ImageExportOptions {

    private final ImmutableList<String> m_options;

    DefaultImageExportOptions(Session session, List<String> options)
            throws ArgumentException {
        super(session, options);

        // Copied only after the superclass has accepted the options; order is kept.
        m_options = Immutable.copy(options);
    }

    /**
     * For options ["a", "b"] and elemName "defaults", writes a multi-line defaults element with
     * two single-line option children.
     */
    void write(XMLWriter wtr, String elemName) throws IOException {
        wtr.startElement(elemName, ElementFormat.MultiLine);

        for (String opt : m_options) {
            wtr.startElement("option", ElementFormat.SingleLine);
            wtr.characters(opt);
            wtr.endElement();
        }
        wtr.endElement();
    }

    /**
     * The reader must sit on the container's start element; option texts are collected in document
     * order and other children are skipped.
     */
    static DefaultImageExportOptions read(Session session, XMLStreamReader rdr)
            throws XMLStreamException, XMLSchemaException {
        assert rdr.isStartElement();

        ArrayList<String> opts = new ArrayList<String>();
        String childTagName;

        while ((childTagName = XML.readNextStartElementTag(rdr)) != null) {
            switch (childTagName) {
                case "option":
                    opts.add(XML.readElementText(rdr));
                    break;

                default:
                    XML.skipElement(rdr);
                    break;
            }
        }

        try {
            // Validation runs here, after the whole element has been read.
            return new DefaultImageExportOptions(session, opts);
        } catch (ArgumentException ex) {
            // A rejected option becomes a schema exception tied to the reader's position.
            throw XML.newSchemaException(rdr, ex,
                    "invalid default image export option");
        }
    }

    @Override
    protected DefaultImageExportOptions clone() {
        // Narrows the superclass clone to this type.
        return (DefaultImageExportOptions) super.clone();
    }
}
