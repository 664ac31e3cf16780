/*
 * Abstract base for temperature ranges made of two required integer elements, Lower and Upper.
 * Parsing, writing and the completeness check are final, so subclasses cannot change this
 * structure. decodeData fills the same two fields from a Decoder, lower first and upper second.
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

public abstract class TemperatureRange extends XMLComplexElement implements DecodableElement {

    private Lower m_lower;
    private Upper m_upper;


    protected TemperatureRange() {
        super();
    }


    // DecodableElement
    @Override
    public void decodeData(Decoder dec) throws OFMLObjectIteratorException {
        // The decoder's values are positional and must supply the lower bound before the upper
        // one.
        m_lower = dec.nextElement(Lower::new);
        m_upper = dec.nextElement(Upper::new);
    }

    @Override
    protected final void readElement(GLDFReader in, String name) throws XMLStreamException, XMLSchemaException {
        // Only Lower and Upper are handled here. Any other tag goes to the base class.
        switch (name) {
            case Lower.TAG_NAME:
                m_lower = in.readElement(Lower::new);
                break;
            case Upper.TAG_NAME:
                m_upper = in.readElement(Upper::new);
                break;
            default:
                super.readElement(in, name);
                break;
        }
    }

    @Override
    protected final void writeElements(GLDFWriter out) throws IOException {
        out.writeElement(m_lower);
        out.writeElement(m_upper);
    }

    @Override
    protected final String findMissingElement() {
        // Base-class findings come first. Then, for example, a range with Lower present and Upper
        // absent reports 'Upper'.
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_lower == null) return Lower.TAG_NAME;
        if (m_upper == null) return Upper.TAG_NAME;
        return null;
    }


    public static final class Lower extends XMLIntElement {
        public static final String TAG_NAME = "Lower";
    }

    public static final class Upper extends XMLIntElement {
        public static final String TAG_NAME = "Upper";
    }

}
