/*
 * Models a GLDF element with two required integer children, Rf and Rg. They can be filled by
 * position from a Decoder or by tag name from XML. Both are written back as Rf first, then Rg.
 * findMissingElement reports the first one still unset.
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
 * Color rendition after IES TM-30-15: the fidelity index Rf and the gamut index Rg.
 */
public final class IES_TM_30_15 extends XMLComplexElement implements DecodableElement {

    public static final String TAG_NAME = "IES-TM-30-15";


    /**
     * Both stay null until decoded or read; findMissingElement relies on null meaning absent.
     */
    private Rf m_rf;
    private Rg m_rg;

    /**
     * The decoder is positional: the first element is taken as Rf and the next as Rg, so swapping
     * these lines would swap the values.
     */
    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        m_rf = decoder.nextElement(Rf::new);
        m_rg = decoder.nextElement(Rg::new);
    }

    @Override
    protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
        switch (name) {
            case Rf.TAG_NAME:
                m_rf = reader.readElement(Rf::new);
                break;
            case Rg.TAG_NAME:
                m_rg = reader.readElement(Rg::new);
                break;
            default:
                // Any other tag goes to the base class, which decides whether it is allowed.
                super.readElement(reader, name);
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_rf);
        writer.writeElement(m_rg);
    }

    /**
     * The base class's own check runs first. After that, Rf is reported before Rg, so when both
     * are missing the answer is "Rf".
     */
    @Override
    protected String findMissingElement() {
        String missing = super.findMissingElement();
        if (missing != null) return missing;
        if (m_rf == null) return Rf.TAG_NAME;
        if (m_rg == null) return Rg.TAG_NAME;
        return null;
    }

    /**
     * The fidelity index, from 0 to 100.
     */
    public static final class Rf extends XMLIntElement {
        public static final String TAG_NAME = "Rf";

        @Override
        protected boolean isValidValue(final int value) {
            // The range is inclusive: 0 and 100 pass, while -1 and 101 are rejected.
            return value >= 0 && value <= 100;
        }
    }

    /**
     * The gamut index.
     */
    public static final class Rg extends XMLIntElement {
        /**
         * No override, so Rg accepts whatever the base integer element accepts.
         */
        public static final String TAG_NAME = "Rg";
    }
}
