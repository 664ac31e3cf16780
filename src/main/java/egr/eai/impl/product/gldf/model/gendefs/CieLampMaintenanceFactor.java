/*
 * Describes a lamp maintenance factor that pairs a burningTime attribute with two required child
 * factors, lumen maintenance and survival, each limited to [0, 1]. From XML the attribute is read
 * first, then child tags are routed into fields. From a Decoder only the two factors are filled,
 * in lumen-then-survival order. Writing emits the attribute and both children, and
 * findMissingElement reports whichever factor is still unset.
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

public final class CieLampMaintenanceFactor extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "CieLampMaintenanceFactor";
    /**
     * A plain int rather than an element, so it always holds a value; it is zero until set.
     */
    private int m_burningTime;
    private LampLumenMaintenanceFactor m_lampLumenMaintenanceFactor;
    private LampSurvivalFactor m_lampSurvivalFactor;

    @Override
    public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
        // Decoder entries are taken by position: the first becomes the lumen maintenance factor,
        // the second the survival factor, and burningTime is left as it was.
        m_lampLumenMaintenanceFactor = decoder.nextElement(LampLumenMaintenanceFactor::new);
        m_lampSurvivalFactor = decoder.nextElement(LampSurvivalFactor::new);
    }

    @Override
    protected void readAttributes(final GLDFReader reader) throws XMLSchemaException {
        super.readAttributes(reader);
        m_burningTime = reader.getIntAttribute("burningTime", 0);
    }

    @Override
    protected void readElement(final GLDFReader reader, final String elementName) throws XMLStreamException, XMLSchemaException {
        // Unmatched tags go to the superclass; a repeated tag replaces the earlier value.
        switch (elementName) {
            case LampLumenMaintenanceFactor.TAG_NAME:
                m_lampLumenMaintenanceFactor = reader.readElement(LampLumenMaintenanceFactor::new);
                break;
            case LampSurvivalFactor.TAG_NAME:
                m_lampSurvivalFactor = reader.readElement(LampSurvivalFactor::new);
                break;
            default:
                super.readElement(reader, elementName);
                break;
        }
    }

    @Override
    protected void writeAttributes(final GLDFWriter writer) throws IOException {
        super.writeAttributes(writer);
        writer.writeAttribute("burningTime", m_burningTime);
    }

    @Override
    protected void writeElements(final GLDFWriter writer) throws IOException {
        writer.writeElement(m_lampLumenMaintenanceFactor);
        writer.writeElement(m_lampSurvivalFactor);
    }

    @Override
    protected String findMissingElement() {
        // Superclass checks come first, then lumen maintenance before survival; with only the
        // survival factor read, the result is "LampLumenMaintenanceFactor".
        final String superResult = super.findMissingElement();
        if (superResult != null) {
            return superResult;
        } else if (m_lampLumenMaintenanceFactor == null) {
            return LampLumenMaintenanceFactor.TAG_NAME;
        } else if (m_lampSurvivalFactor == null) {
            return LampSurvivalFactor.TAG_NAME;
        }
        return null;
    }

    public static final class LampLumenMaintenanceFactor extends XMLDoubleElement {

        /**
         * tag name
         */
        public static final String TAG_NAME = "LampLumenMaintenanceFactor";

        @Override
        protected boolean isValidValue(final double value) {
            // Inclusive range: 0.85 passes, 1.05 fails; LampSurvivalFactor below uses the same
            // bounds.
            return value >= 0 && value <= 1;
        }

    }

    public static final class LampSurvivalFactor extends XMLDoubleElement {

        /**
         * tag name
         */
        public static final String TAG_NAME = "LampSurvivalFactor";

        @Override
        protected boolean isValidValue(final double value) {
            return value >= 0 && value <= 1;
        }

    }
}
