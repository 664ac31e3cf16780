/*
 * Extends the emitter reference with an optional targetModelType attribute and a required
 * EmitterObjectExternalName child element. The inherited reference data is handled first:
 * decodeData, readAttributes and writeAttributes call the superclass before touching the two extra
 * fields. findMissingElement likewise reports the superclass's missing element before its own. The
 * external name is mandatory, so an instance built with the no-argument constructor stays
 * incomplete until reading or decoding supplies it.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class ModelEmitterReference
    extends EmitterReference< ModelEmitterReference >
{
    private Optional< TargetModelType > m_targetModelType = Optional.empty();

    /**
     * Null after the no-argument constructor; findMissingElement reports its tag until it is set.
     */
    private EmitterObjectExternalName m_emitterObjectExternalName;



    public ModelEmitterReference() {
        super();
    }

    /**
     * Wraps the plain name string in an EmitterObjectExternalName through that class's private
     * constructor.
     */
    public ModelEmitterReference(final EmitterDefinition emitterDefinition,
        final Optional< TargetModelType > targetModelType, final String emitterObjectExternalName)
    {
        super(emitterDefinition);
        m_targetModelType = targetModelType;
        m_emitterObjectExternalName = new EmitterObjectExternalName(emitterObjectExternalName);
    }

    /** {@inheritDoc} */
    @Override
    public ModelEmitterReference clone() {
        return super.clone();
    }

    /** {@inheritDoc} */
    @Override
    public void decodeData(final Decoder decoder)
        throws OFMLObjectIteratorException
    {
        super.decodeData(decoder);
        // The decoder is read in sequence: the inherited values come first, then the optional
        // type, then the external name. Changing this order would misalign the decoded values.
        m_targetModelType = decoder.nextOptionalValue("targetModelType", TargetModelType::decode);
        m_emitterObjectExternalName = decoder.nextElement(EmitterObjectExternalName::new);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isSimpleReference() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void readAttributes(final GLDFReader reader)
        throws XMLSchemaException
    {
        super.readAttributes(reader);
        m_targetModelType = reader.getOptAttribute("targetModelType", TargetModelType::decode);
    }

    /** {@inheritDoc} */
    @Override
    protected void readElement(final GLDFReader reader, final String tagName)
        throws XMLStreamException, XMLSchemaException
    {
        switch (tagName) {
            case EmitterObjectExternalName.TAG_NAME:
                // Only the external name tag is handled here; any other child goes to the
                // superclass reader.
                m_emitterObjectExternalName = reader.readElement(EmitterObjectExternalName::new);
                break;
            default:
                super.readElement(reader, tagName);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeAttributes(final GLDFWriter writer)
        throws IOException
    {
        super.writeAttributes(writer);
        writer.writeAttribute("targetModelType", m_targetModelType, TargetModelType::toString);
    }

    /** {@inheritDoc} */
    @Override
    protected void writeElements(final GLDFWriter writer)
        throws IOException
    {
        writer.writeElement(m_emitterObjectExternalName);
    }

    /** {@inheritDoc} */
    @Override
    protected String findMissingElement() {
        final String missingElement = super.findMissingElement();
        if (missingElement != null) {
            return missingElement;
        }
        if (m_emitterObjectExternalName == null) {
            // For example, a reference whose inherited data is complete but whose external name
            // was never read yields "EmitterObjectExternalName".
            return EmitterObjectExternalName.TAG_NAME;
        }
        return null;
    }



    public final static class EmitterObjectExternalName
        extends XMLStringElement
    {
        public static final String TAG_NAME = "EmitterObjectExternalName";


        public EmitterObjectExternalName() {
        }

        private EmitterObjectExternalName(final String name) {
            super(name);
        }

    }
}
