/*
 * Holds a power range of three required non-negative doubles: lower bound, upper bound and default
 * light-source power. Values arrive either positionally from a Decoder or by tag name from XML,
 * are written in a fixed order, and findMissingElement names the first absent child.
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
 * Power range description.
 */
public final class PowerRange extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "PowerRange";


    private Lower m_lower;
    private Upper m_upper;
    private DefaultLightSourcePower m_defaultLightSourcePower;

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        // The decoder is read positionally, so the order lower, upper, default power must match
        // the incoming values; for example values 5, 40, 20 set Lower=5, Upper=40,
        // DefaultLightSourcePower=20.
        m_lower = decoder.nextElement(Lower::new);
        m_upper = decoder.nextElement(Upper::new);
        m_defaultLightSourcePower = decoder.nextElement(DefaultLightSourcePower::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        // XML children are matched by tag name, so they may come in any order; a repeated tag
        // replaces the earlier value and unknown tags go to the superclass.
        switch (name) {
            case Lower.TAG_NAME :
                m_lower = reader.readElement(Lower::new);
                break;
            case Upper.TAG_NAME:
                m_upper = reader.readElement(Upper::new);
                break;
            case DefaultLightSourcePower.TAG_NAME:
                m_defaultLightSourcePower = reader.readElement(DefaultLightSourcePower::new);
                break;
            default:
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        // Writes in the same fixed order as decodeData, whatever order the XML used.
        writer.writeElement(m_lower);
        writer.writeElement(m_upper);
        writer.writeElement(m_defaultLightSourcePower);
    }

    @Override
    protected String findMissingElement() {
        // Checks run in order after the base check, so with both Lower and Upper absent only Lower
        // is reported.
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_lower == null) return Lower.TAG_NAME;
        if (m_upper == null) return Upper.TAG_NAME;
        if (m_defaultLightSourcePower == null) return DefaultLightSourcePower.TAG_NAME;
        return null;
    }

    /**
     * Lower bound.
     */
    public static final class Lower extends XMLDoubleElement {
        public static final String TAG_NAME = "Lower";


        @Override
        protected boolean isValidValue(double value) {
            // Zero is accepted and any negative value such as -1.5 is rejected; Upper and
            // DefaultLightSourcePower use the same test.
            return value >= 0;
        }
    }


    /**
     * Upper bound.
     */
    public static final class Upper extends XMLDoubleElement {
        public static final String TAG_NAME = "Upper";


        @Override
        protected boolean isValidValue(double value) {
            return value >= 0;
        }
    }


    /**
     * Power for default light source.
     */
    public static final class DefaultLightSourcePower extends XMLDoubleElement {

        public static final String TAG_NAME = "DefaultLightSourcePower";


        @Override
        protected boolean isValidValue(double value) {
            return value >= 0;
        }
    }
}
