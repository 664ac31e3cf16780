/*
 * Describes a rectangular emitting surface by two required dimensions, width and length, on top of
 * EmitterSurface. They are filled positionally from a Decoder or by tag from XML and written width
 * first.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Rectangular surface.
 */
public final class RectangularEmitter extends EmitterSurface {

    public static final String TAG_NAME = "RectangularEmitter";


    private Width m_width;
    private Length m_length;

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        // Decoder values are taken in order, so the first becomes Width and the second Length;
        // swapping these lines would swap the two dimensions.
        m_width = decoder.nextElement(Width::new);
        m_length = decoder.nextElement(Length::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            case Width.TAG_NAME:
                m_width = reader.readElement(Width::new);
                break;
            case Length.TAG_NAME:
                m_length = reader.readElement(Length::new);
                break;
            default:
                // Other tags, including any that EmitterSurface handles, go to the superclass.
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_width);
        writer.writeElement(m_length);
    }

    @Override
    protected String findMissingElement() {
        // Surface-level omissions are reported before Width, and Width before Length.
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_width == null) return Width.TAG_NAME;
        if (m_length == null) return Length.TAG_NAME;

        return null;
    }


    /**
     * Width.
     */
    public static final class Width extends Dimension {
        public static final String TAG_NAME = "Width";
    }


    /**
     * Length.
     */
    public static final class Length extends Dimension {

        public static final String TAG_NAME = "Length";
    }
}
