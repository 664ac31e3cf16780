/*
 * Holds a CIE 1931 color appearance as three numeric children X, Y and Z, each accepted only
 * within [0, 1]. The values arrive either from XML, where readElement routes each tag into its
 * field, or from a Decoder, where decodeData takes them by position. writeElements emits them in
 * X, Y, Z order, and findMissingElement names the first one still unset.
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
 * class implements Cie1931ColorAppearance
 *
 */
public final class Cie1931ColorAppearance extends XMLComplexElement implements DecodableElement {

    /**
     * the constant tag name
     */
    public static final String TAG_NAME = "Cie1931ColorAppearance";
    private X m_x;
    private Y m_y;
    private Z m_z;

    /**
     * decodes the input to the variables.
     */
    @Override
    public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
        // Order matters: the decoder supplies values by position, so the first entry becomes X,
        // the second Y and the third Z.
        m_x = decoder.nextElement(X::new);
        m_y = decoder.nextElement(Y::new);
        m_z = decoder.nextElement(Z::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
        // Case labels use the nested classes' TAG_NAME constants, so reading, writing and the
        // missing-element check share one spelling.
        switch (elementName) {
            case X.TAG_NAME:
                m_x = reader.readElement(X::new);
                break;
            case Y.TAG_NAME:
                m_y = reader.readElement(Y::new);
                break;
            case Z.TAG_NAME:
                m_z = reader.readElement(Z::new);
                break;
            default:
                super.readElement(reader, elementName);
                break;
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_x);
        writer.writeElement(m_y);
        writer.writeElement(m_z);
    }

    @Override
    protected String findMissingElement() {
        // After the superclass checks, returns the first unset tag name; with X and Y read but Z
        // absent the result is "Z", and null means all three are set.
        final String superResult = super.findMissingElement();
        if (superResult != null) {
            return superResult;
        } else if (m_x == null) {
            return X.TAG_NAME;
        } else if (m_y == null) {
            return Y.TAG_NAME;
        } else if (m_z == null) {
            return Z.TAG_NAME;
        }
        return null;
    }

    public static final class X extends XMLDoubleElement {

        public static final String TAG_NAME = "X";

        @Override
        protected boolean isValidValue(double value) {
            // Both bounds are inclusive, so 0 and 1 pass while 1.2 or -0.1 fail; Y and Z use the
            // same range.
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

    public static final class Z extends XMLDoubleElement {

        public static final String TAG_NAME = "Z";

        @Override
        protected boolean isValidValue(double value) {
            return value >= 0 && value <= 1;
        }
    }
}
