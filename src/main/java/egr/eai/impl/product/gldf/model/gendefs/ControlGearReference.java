/*
 * Refers to a ControlGear definition by id, kept in the controlGearId attribute, plus an optional
 * controlGearCount. The id and count come from XML attributes in readAttributes or from a Decoder
 * in decodeData, each after the base class has done its part. writeAttributes writes both back,
 * and the reference has no child elements.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.OptionalInt;

public final class ControlGearReference extends DefinitionReference<ControlGearReference, ControlGear> {
	public static final String TAG_NAME = "ControlGearReference";

	private String m_controlGearId;
	private OptionalInt m_controlGearCount = OptionalInt.empty();

	/** {@inheritDoc} */
	@Override
	public ControlGearReference clone() {
		return super.clone();
	}

	/** {@inheritDoc} */
	@Override
	public String getIdRefAttributeName() {
		// Matches the attribute name written in writeAttributes.
		return "controlGearId";
	}

	/** {@inheritDoc} */
	@Override
	public Class<ControlGear> getTargetType() {
		return ControlGear.class;
	}

	@Override
	public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
		super.decodeData(decoder);

		// The base decodes first, so the count must follow the base data in the decoder's stream;
		// 1 is passed here just as in readAttributes.
		m_controlGearCount = decoder.nextOptionalInt("controlGearCount", 1);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isSimpleReference() {
		return false;
	}

	@Override
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
		super.readAttributes(reader);

		m_controlGearId = getIdRefAttribute(reader);
		m_controlGearCount = reader.getOptIntAttribute("controlGearCount", 1);
	}

	@Override
	protected void writeAttributes(GLDFWriter writer) throws IOException {
		super.writeAttributes(writer);

		writer.writeAttribute("controlGearId", m_controlGearId);
		writer.writeAttribute("controlGearCount", m_controlGearCount);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeElements(GLDFWriter writer) {
		// No elements
	}

	/** {@inheritDoc} */
	@Override
	protected void setTargetId(ControlGear element) {
		// Pointing at another gear replaces the stored id, so the next write emits that gear's id.
		m_controlGearId = element.getId();
	}
}
