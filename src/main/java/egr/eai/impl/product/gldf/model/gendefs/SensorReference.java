/*
 * Points to a predefined Sensor definition by id, kept in the sensorId attribute. The id is read
 * from XML after the base attributes and written back the same way. When the reference is aimed at
 * a Sensor through setTargetId, the id is replaced by that target's id. The element carries no
 * child content, so everything it stores lives in that one attribute.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;

import java.io.IOException;

/**
 * Reference to a predefined sensor
 *
 */
public final class SensorReference extends DefinitionReference<SensorReference, Sensor> {

	// ========================================
	// Constants
	// ========================================

	public static final String TAG_NAME = "SensorReference";
	
	// ========================================
	// Properties
	// ========================================

	private String m_sensorId;

	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public SensorReference clone() {
		return super.clone();
	}

	// ========================================
	// Implementation - DefinitionReference
	// ========================================

	@Override
	public String getIdRefAttributeName() {
		// This is the same attribute name that writeAttributes emits, so the two must change
		// together.
		return "sensorId";
	}

	/**
	 * Sensor is the type of any target this reference resolves to, matching the second type
	 * argument.
	 */
	@Override
	public Class<Sensor> getTargetType() {
		return Sensor.class;
	}

	// ========================================
	// Implementation - XMLDeserializable
	// ========================================

	@Override
	protected void readAttributes(final GLDFReader reader) throws XMLSchemaException {
		// Base attributes are read first, then the id is taken through getIdRefAttribute.
		super.readAttributes(reader);
		m_sensorId = getIdRefAttribute(reader);
	}

	// ========================================
	// Implementation - XMLSerializable
	// ========================================

	@Override
	protected void writeAttributes(final GLDFWriter writer) throws IOException {
		super.writeAttributes(writer);
		writer.writeAttribute("sensorId", m_sensorId);
	}
	
	/**
	 * Nothing is written as child elements; all data of the reference is in attributes.
	 */
	@Override
	protected void writeElements(final GLDFWriter writer) { }

	// ========================================
	// Implementation - Reference
	// ========================================

	@Override
	protected void setTargetId(final Sensor target) {
		// Copying target.getId() keeps the sensorId that is later written in step with the newly
		// chosen target.
		m_sensorId = target.getId();
	}

}
