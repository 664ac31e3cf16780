/*
 * Models a GLDF glare-rating element with two required decimal children, X and Y. They are filled
 * by position from a Decoder or by tag name from XML. They are written back in the order X, Y.
 * findMissingElement names the first one still unset.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Unified glare rating of the standard room 4H8H with reflectances 70/50/20, as X (crosswise) and
 * Y (endwise) values.
 */
public final class UGR_4H8H_70_50_20_LQ extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "UGR-4H8H-70-50-20-LQ";


    /**
     * Null until decoded or read; null is what findMissingElement treats as missing.
     */
    private X m_x;
    private Y m_y;

    /**
     * The decoder yields values in sequence, so the first becomes X and the second Y.
     */
    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        m_x = decoder.nextElement(X::new);
        m_y = decoder.nextElement(Y::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            case X.TAG_NAME:
                m_x = reader.readElement(X::new);
                break;
            case Y.TAG_NAME:
                m_y = reader.readElement(Y::new);
                break;
            default:
                // Tags other than X and Y are left to the base class to accept or reject.
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_x);
        writer.writeElement(m_y);
    }

    /**
     * Base-class requirements are checked first; then X is reported before Y. With both absent the
     * result is "X".
     */
    @Override
    protected String findMissingElement() {
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_x == null) return X.TAG_NAME;
        if (m_y == null) return Y.TAG_NAME;
        return null;
    }

    /**
     * Neither child adds validation, so any value the base decimal element accepts is kept.
     */
    public static final class X extends XMLDoubleElement {
        public static final String TAG_NAME = "X";
    }

    public static final class Y extends XMLDoubleElement {
        public static final String TAG_NAME = "Y";
    }
}
