/*
 * Points to a Photometry definition by id, kept in the photometryId attribute and read and written
 * alongside the base attributes.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;

import java.io.IOException;

/**
 * Reference to a photometry definition.
 */
public final class PhotometryReference extends DefinitionReference<PhotometryReference, Photometry> {

    public static final String TAG_NAME = "PhotometryReference";


    private String m_photometryId;

    @Override
    public PhotometryReference clone() {
        return super.clone();
    }

    @Override
    public String getIdRefAttributeName() {
        return "photometryId";
    }

    @Override
    public Class<Photometry> getTargetType() {
        return Photometry.class;
    }

    @Override
    protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
        super.readAttributes(reader);
        // Runs after the base attributes are read; writeAttributes uses the same literal name that
        // getIdRefAttributeName returns, and the two must stay equal for a written file to read
        // back.
        m_photometryId = getIdRefAttribute(reader);
    }

    @Override
    protected void writeAttributes(GLDFWriter writer) throws IOException {
        super.writeAttributes(writer);
        writer.writeAttribute("photometryId", m_photometryId);
    }

    @Override
    protected void writeElements(GLDFWriter writer) {
    }

    @Override
    protected void setTargetId(Photometry defn) {
        // Stores the target's id, so the next write emits that id as photometryId.
        m_photometryId = defn.getId();
    }
}
