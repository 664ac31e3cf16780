/*
 * Models a product's outer dimensions as three required integer child elements: Length, Width and
 * Height, in that order. The same fields are filled either by decodeData from a Decoder or by
 * readElement while parsing XML. writeElements emits them in the same order. findMissingElement
 * names the first absent dimension so incomplete input can be reported.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class ProductSize extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "ProductSize";


    private Length m_length;
    private Width m_width;
    private Height m_height;


    public ProductSize() {
    }


    // DecodableElement
    @Override
    public void decodeData(Decoder dec) throws OFMLObjectIteratorException {
        // Decoder values are consumed by position, so these calls must stay in length, width,
        // height order to match the incoming sequence.
        m_length = dec.nextElement(Length::new);
        m_width = dec.nextElement(Width::new);
        m_height = dec.nextElement(Height::new);
    }

    @Override
    protected void readElement(GLDFReader in, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            case Length.TAG_NAME:
                m_length = in.readElement(Length::new);
                break;
            case Width.TAG_NAME:
                m_width = in.readElement(Width::new);
                break;
            case Height.TAG_NAME:
                m_height = in.readElement(Height::new);
                break;
            default:
                // Tag names other than the three dimensions are passed to the base class to
                // handle.
                super.readElement(in, name);
                break;
        }
    }

    @Override
    protected void writeElements(GLDFWriter out) throws IOException {
        out.writeElement(m_length);
        out.writeElement(m_width);
        out.writeElement(m_height);
    }

    @Override
    protected String findMissingElement() {
        // Base-class findings take precedence. Otherwise the first null field is named: with only
        // Length read, 'Width' is returned.
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_length == null) return Length.TAG_NAME;
        if (m_width == null) return Width.TAG_NAME;
        if (m_height == null) return Height.TAG_NAME;
        return null;
    }


    /**
     * Each dimension is a plain integer element and differs from the others only by its tag name.
     */
    public static final class Length extends XMLIntElement {
        public static final String TAG_NAME = "Length";
    }

    public static final class Width extends XMLIntElement {
        public static final String TAG_NAME = "Width";
    }

    public static final class Height extends XMLIntElement {
        public static final String TAG_NAME = "Height";
    }

}
