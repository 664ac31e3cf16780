/*
 * Refers to a FixedLightSource by its id, which is read from and written to the attribute
 * "fixedLightSourceId". The element has no children. setTargetId points the reference at a given
 * light source by copying that source's id.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;

import java.io.IOException;

public final class FixedLightSourceReference
extends DefinitionReference<FixedLightSourceReference, FixedLightSource> {

	public static final String TAG_NAME = "LightSourceReference";

	@Override
	public FixedLightSourceReference clone() {
		return super.clone();
	}

	// contracted methods

	@Override
	public String getIdRefAttributeName() {
		// This is the same attribute name used in writeAttributes.
		return "fixedLightSourceId";
	}

	@Override
	public Class<FixedLightSource> getTargetType() {
		return FixedLightSource.class;
	}

	// serialization methods

	@Override
	protected void readAttributes(GLDFReader r) throws XMLSchemaException {
		super.readAttributes(r);
		// The id is read after the inherited attributes, through the shared id-reference helper.
		m_fixedLightSourceId = getIdRefAttribute(r);
	}

	@Override
	protected void writeAttributes(GLDFWriter w) throws IOException {
		super.writeAttributes(w);
		w.writeAttribute("fixedLightSourceId", m_fixedLightSourceId);
	}

	@Override
	protected void writeElements(GLDFWriter w) {
		// no elements
	}

	// protected methods

	@Override
	protected void setTargetId(FixedLightSource target) {
		// The target's current id is copied, so a later change to the target's id is not reflected
		// here.
		m_fixedLightSourceId = target.getId();
	}

	// private fields

	private String m_fixedLightSourceId;

}
