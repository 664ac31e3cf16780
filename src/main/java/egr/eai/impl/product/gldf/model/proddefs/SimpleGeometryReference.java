/*
 * References a SimpleGeometry and an EmitterDefinition together through the geometryId and
 * emitterId attributes, on top of DualDefinitionReference. The two ID fields are set from the
 * targets in the constructor and updated by setTargetId and setTargetId2. They are also read from
 * attributes when parsing and written back by writeAttributes. No child elements are ever written,
 * so the element consists of its attributes alone.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;
import egr.eai.impl.product.gldf.model.gendefs.SimpleGeometry;
import egr.eai.impl.product.gldf.model.types.DualDefinitionReference;

import java.io.IOException;

public final class SimpleGeometryReference
        extends DualDefinitionReference<SimpleGeometryReference, SimpleGeometry, EmitterDefinition> {

    public static final String TAG_NAME = "SimpleGeometryReference";


    private String m_geometryId;
    private String m_emitterId;


    public SimpleGeometryReference() {
    }

    /**
     * Both targets must be non-null, because their getId is called immediately.
     */
    public SimpleGeometryReference(SimpleGeometry geometry, EmitterDefinition emitter) {
        super(geometry, emitter);
        m_geometryId = geometry.getId();
        m_emitterId = emitter.getId();
    }


    @Override // Cloneable
    public SimpleGeometryReference clone() {
        return super.clone();
    }


    @Override
    public String getIdRefAttributeName() {
        return "geometryId";
    }

    @Override
    public String getIdRefAttributeName2() {
        return "emitterId";
    }

    @Override
    public Class<SimpleGeometry> getTargetType() {
        return SimpleGeometry.class;
    }

    @Override
    public Class<EmitterDefinition> getTargetType2() {
        return EmitterDefinition.class;
    }


    @Override
    protected void readAttributes(GLDFReader in) throws XMLSchemaException {
        super.readAttributes(in);
        // The two IDs are read after the base attributes, through the helpers paired with
        // getIdRefAttributeName and getIdRefAttributeName2.
        m_geometryId = getIdRefAttribute(in);
        m_emitterId = getIdRefAttribute2(in);
    }

    @Override
    protected void writeAttributes(GLDFWriter out) throws IOException {
        super.writeAttributes(out);
        out.writeAttribute("geometryId", m_geometryId);
        out.writeAttribute("emitterId", m_emitterId);
    }

    @Override
    protected void writeElements(GLDFWriter out) {
        // Intentionally empty
    }

    @Override
    protected void setTargetId(SimpleGeometry geometry) {
        // Keeps the geometryId attribute in step with a newly assigned geometry target.
        m_geometryId = geometry.getId();
    }

    @Override
    protected void setTargetId2(EmitterDefinition emitter) {
        // Keeps the emitterId attribute in step with a newly assigned emitter target.
        m_emitterId = emitter.getId();
    }

}
