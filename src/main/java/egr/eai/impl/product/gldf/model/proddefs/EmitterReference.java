/*
 * Base for references to an EmitterDefinition that keep the target's id in the emitterId
 * attribute; the self type RefT lets clone return the concrete subclass. The id comes from a
 * definition passed to the constructor, from the XML attribute on read, or from setTargetId when
 * the target changes, and writeAttributes emits it after the superclass attributes.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;

import java.io.IOException;

/**
 * Reference to an emitter definition by its id.
 */
public abstract class EmitterReference<RefT extends EmitterReference<RefT>>
        extends DefinitionReference<RefT, EmitterDefinition>
{
    public static final String TAG_NAME = "EmitterReference";

    private String m_emitterId;

    /**
     * Leaves m_emitterId null until readAttributes or setTargetId supplies it.
     */
    protected EmitterReference()
    {}
    protected EmitterReference(EmitterDefinition definition)
    {
        super(definition);
        m_emitterId = definition.getId();
    }
    @Override
    public RefT clone()
    {
        return super.clone();
    }

    /**
     * Same literal that writeAttributes writes, so reading and writing use one attribute name.
     */
    @Override
    public final String getIdRefAttributeName()
    {
        return "emitterId";
    }
    @Override
    public final Class<EmitterDefinition> getTargetType()
    {
        return EmitterDefinition.class;
    }

    @Override
    protected void readAttributes(GLDFReader input) throws XMLSchemaException
    {
        super.readAttributes(input);
        m_emitterId = getIdRefAttribute(input);
    }
    @Override
    protected void writeAttributes(GLDFWriter output) throws IOException
    {
        super.writeAttributes(output);
        output.writeAttribute("emitterId", m_emitterId);
    }

    @Override
    protected final void setTargetId(EmitterDefinition target)
    {
        m_emitterId = target.getId();
    }
}
