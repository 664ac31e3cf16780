/*
 * A circular emitter surface whose only data of its own is a required diameter. Both decode entry
 * points end in decodeData, which takes the diameter as the next decoder element. From XML, a
 * Diameter tag is routed into the field and all other tags go to EmitterSurface.
 * findMissingElement adds the diameter check after the superclass checks.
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
 * Implementation of the  CircularEmitter-tag.
 * Refers to {@linkplain EmitterSurface} for more documentation.
 *
 */
public final class CircularEmitter extends EmitterSurface {

    /**
     * the constant tag name
     */
    public static final String TAG_NAME = "CircularEmitter";
    /**
     * Null until a Diameter tag is read or decoded; findMissingElement reports it while null.
     */
    private Diameter m_diameter;

    @Override
    public void decode(final Decoder decoder) throws OFMLObjectIteratorException {
        // Overrides the inherited decode so decoding goes straight to decodeData, which reads only
        // the diameter.
        decodeData(decoder);
    }

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
        m_diameter = decoder.nextElement(Diameter::new);
    }

    @Override
    protected void readElement(final GLDFReader reader, final String elementName) throws XMLStreamException, XMLSchemaException {
        switch (elementName) {
            case Diameter.TAG_NAME:
                m_diameter = reader.readElement(Diameter::new);
                break;
            default:
                super.readElement(reader, elementName);
                break;
        }
    }

    @Override
    protected void writeElements(GLDFWriter writer) throws IOException {
        writer.writeElement(m_diameter);
    }

    @Override
    protected String findMissingElement() {
        final String superResult = super.findMissingElement();
        if (superResult != null) {
            return superResult;
        } else if (m_diameter == null) {
            // Returned only when every superclass check passed but no diameter was read or
            // decoded.
            return Diameter.TAG_NAME;
        }
        return null;
    }

    /**
     * the Diameter that specifies the circle of this {@linkplain CircularEmitter}
     */
    public static final class Diameter extends Dimension {

        /**
         * the constant TAG-name
         */
        public static final String TAG_NAME = "Diameter";
    }

}
