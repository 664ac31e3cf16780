/*
 * Holds the sensor-specific part of an emitter definition, which is a single SensorReference. That
 * reference is filled either from the XML child element of that name or from a parameter of the
 * same name, and is written back after the shared emitter content. Parameter lookups try the local
 * map first and fall through to the Emitter superclass, so names this class does not map are
 * handled there. The reference also backs the one scope this class exposes, "Sensor", through
 * which a Sensor target is resolved. findMissingElement reports the reference as missing when it
 * was never set.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Parameter set for a sensor emitter
 *
 */
public final class SensorEmitter extends Emitter<SensorEmitter> {

	// ========================================
	// Constants
	// ========================================

	public static final String TAG_NAME = "SensorEmitter";
	
	// ========================================
	// Properties
	// ========================================
	
	private SensorReference m_sensorReference;

	// ========================================
	// Static Data
	// ========================================
	
	// Parameter map
	private static final Map<String, Parameter<SensorEmitter>> PARAMS = ParameterizedElement.makeParameterMap(
			new GenericParameter<>("SensorReference", SensorReference::new, (e,v) -> e.m_sensorReference = v)
		);
	
	// Reference scopes
	private static final ImmutableList<String> SCOPES = Immutable.asList(new String[] { "Sensor" });

	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public SensorEmitter clone() {
		// super.clone() supplies the inherited state, and the reference is then cloned separately
		// so the copy holds its own reference object. This requires the reference to be set before
		// cloning.
		final var clone = super.clone();
		clone.m_sensorReference = m_sensorReference.clone();
		return clone;
	}

	// ========================================
	// Implementation - TraceableElement
	// ========================================

	@Override
	public void collectTraceableElements(final TraceableElement.Collector collector) {
		// Only the sensor reference is handed to the collector; this override does not call the
		// superclass.
		collector.addRef(m_sensorReference);
	}

	// ========================================
	// Implementation - ParameterizedElement
	// ========================================

	@Override
	public boolean hasParameter(final String name) {
		// A name is known if this class maps it, e.g. "SensorReference", or if the Emitter
		// superclass accepts it.
		return PARAMS.containsKey(name) || super.hasParameter(name);
	}

	/**
	 * Local parameters take precedence: "SensorReference" is applied through PARAMS, which builds
	 * a SensorReference from the decoder and stores it. Any other name is delegated to Emitter,
	 * and that result is returned unchanged.
	 */
	@Override
	public boolean setParameter(final String name, final Decoder value) throws OFMLObjectIteratorException {
		final var param = PARAMS.get(name);
		return param != null ? param.apply(this, value) : super.setParameter(name, value);
	}

	/**
	 * Returns only the "Sensor" scope; superclass scopes are not merged in.
	 */
	@Override
	public List<String> getScopes() {
		return SCOPES;
	}

	/**
	 * With autoCreate true, this emitter is passed as holder to getTarget; otherwise null is
	 * passed. Any scope name other than "Sensor" yields null. Resolving "Sensor" requires the
	 * reference to be set.
	 */
	@Override
	public ParameterizedElement resolveScopeReference(final String scopeName, final boolean autoCreate) {
		final var holder = (autoCreate) ? this : null;
		return switch (scopeName) {
			case "Sensor" -> m_sensorReference.getTarget(holder);
			default -> null;
		};
	}

	// ========================================
	// Implementation - XMLDeserializable
	// ========================================

	@Override
	protected void readElement(final GLDFReader reader, final String localName) throws XMLStreamException, XMLSchemaException {
		// A SensorReference child replaces any earlier one, and every other child name goes to the
		// Emitter reader.
		switch (localName) {
			case "SensorReference" -> m_sensorReference = reader.readElement(SensorReference::new);
			default -> super.readElement(reader, localName);
		}
	}
	
	// ========================================
	// Implementation - XMLSerializable
	// ========================================

	@Override
	protected void writeElements(final GLDFWriter writer) throws IOException {
		// The order shapes the XML output: the common emitter content comes first, then the sensor
		// reference element.
		writeEmitterContent(writer);
		writer.writeElement(m_sensorReference);
	}

	// ========================================
	// Implementation - Definition
	// ========================================

	@Override
	protected String findMissingElement() {
		// A gap in the superclass is reported before a missing SensorReference, and null means
		// nothing is missing.
		final var superElement = super.findMissingElement();
		if (superElement != null)
			return superElement;
		else if (m_sensorReference == null)
			return "SensorReference";
		else
			return null;
	}

}
