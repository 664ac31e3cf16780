/*
 * Holds a rotation as four required integer angles, X, Y, Z and G0, each limited by the shared
 * Degree check. Angles are taken positionally from a Decoder or by tag from XML, written in the
 * order X, Y, Z, G0, and findMissingElement names the first absent one in that order.
 */
package egr.eai.impl.product.gldf.model.gendefs;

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

/**
 * Rotation around 3 axes.
 */
public final class Rotation extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "Rotation";


    private X m_x;
    private Y m_y;
    private Z m_z;
    private G0 m_g0;

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        // The decoder is read positionally, so four values 0, 90, 180, 45 become X=0, Y=90, Z=180,
        // G0=45.
        m_x = decoder.nextElement(X::new);
        m_y = decoder.nextElement(Y::new);
        m_z = decoder.nextElement(Z::new);
        m_g0 = decoder.nextElement(G0::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        // XML tags may come in any order; a repeated tag keeps the last value and unknown tags go
        // to the superclass.
        switch (name) {
            case X.TAG_NAME:
                m_x = reader.readElement(X::new);
                break;
            case Y.TAG_NAME:
                m_y = reader.readElement(Y::new);
                break;
            case Z.TAG_NAME:
                m_z = reader.readElement(Z::new);
                break;
            case G0.TAG_NAME:
                m_g0 = reader.readElement(G0::new);
                break;
            default:
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // Written in the same order as decodeData.
        writer.writeElement(m_x);
        writer.writeElement(m_y);
        writer.writeElement(m_z);
        writer.writeElement(m_g0);
    }

    @Override
    protected String findMissingElement() {
        String missing = super.findMissingElement();
        // With both Y and G0 absent, Y is reported, since the checks stop at the first gap.
        if (missing != null) return missing;

        if (m_x == null) return X.TAG_NAME;
        if (m_y == null) return Y.TAG_NAME;
        if (m_z == null) return Z.TAG_NAME;
        if (m_g0 == null) return G0.TAG_NAME;

        return null;
    }

    /** Angle in degrees, 0 to 360. */
    public static abstract class Degree extends XMLIntElement {
        @Override
        protected boolean isValidValue(int value) {
            // Both limits are inclusive, so 360 passes while 361 or -1 fail; all four axes share
            // this test.
            return value >= 0 && value <= 360;
        }
    }


    public static final class X extends Degree {
        public static final String TAG_NAME = "X";
    }


    public static final class Y extends Degree {
        public static final String TAG_NAME = "Y";
    }

    public static final class Z extends Degree {
        public static final String TAG_NAME = "Z";
    }


    public static final class G0 extends Degree {
        public static final String TAG_NAME = "G0";
    }
}
