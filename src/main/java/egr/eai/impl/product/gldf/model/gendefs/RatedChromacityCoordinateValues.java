/*
 * Holds a chromaticity coordinate pair as two required doubles, X and Y, each limited to the
 * closed range 0 to 1. They are filled positionally from a Decoder or by tag from XML, written X
 * then Y, and findMissingElement reports X before Y.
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
 * Chromacity for the light source.
 */
public final class RatedChromacityCoordinateValues extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "RatedChromacityCoordinateValues";


    private X m_x;
    private Y m_y;

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        // Decoded in order, so the first value becomes X and the second Y; values 0.31 and 0.33
        // give X=0.31, Y=0.33.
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
                // Tags other than X and Y fall through to the superclass reader.
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_x);
        writer.writeElement(m_y);
    }

    @Override
    protected String findMissingElement() {
        // Base-class omissions come first; if both coordinates are absent only X is named.
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_x == null) return X.TAG_NAME;
        if (m_y == null) return Y.TAG_NAME;
        return null;
    }

    public static final class X extends XMLDoubleElement {
        public static final String TAG_NAME = "X";

        @Override
        protected boolean isValidValue(double value) {
            // Both ends are inclusive, so 0 and 1 pass while 1.2 or -0.1 fail; Y uses the same
            // test.
            return value >= 0 && value <= 1;
        }
    }


    public static final class Y extends XMLDoubleElement {
        public static final String TAG_NAME = "Y";

        @Override
        protected boolean isValidValue(double value) {
            return value >= 0 && value <= 1;
        }
    }
}
