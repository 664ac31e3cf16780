/*
 * Describes a simple geometry made of one body shape (Cuboid or Cylinder), one emitter surface
 * (RectangularEmitter or CircularEmitter) and optional C-Heights. These are read from XML child
 * elements or set through parameters of the same names. Each pair shares one field, so whichever
 * member arrives later replaces the other. Writing emits shape, surface and C-Heights in that
 * order. findMissingElement names the first absent required pair after the superclass check, and
 * the class has no scopes.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * XML parameter set for a custom shape definition
 * 
 *
 */
public final class SimpleGeometry extends GeometryDefinition<SimpleGeometry> {

	// ========================================
	// Constants
	// ========================================

	/** Tag name of element in GLDF schema */
	public static final String TAG_NAME = "SimpleGeometry";
	
	// ========================================
	// Properties
	// ========================================
	
	// Basic shape geometry (one of)
	private GeometryShape m_shape;
	
	// Emitter surface
	private EmitterSurface m_surface;
	
	// C-Heights (optional)
	private Optional<CHeights> m_cHeights = Optional.empty();

	// ========================================
	// Static Data
	// ========================================
	
	// Parameter map
	private static final Map<String, Parameter<SimpleGeometry>> PARAMS = ParameterizedElement.makeParameterMap(
			new GenericParameter<>("Cuboid", Cuboid::new, (e,v) -> e.m_shape = v),
			new GenericParameter<>("Cylinder", Cylinder::new, (e,v) -> e.m_shape = v),
			new GenericParameter<>("RectangularEmitter", RectangularEmitter::new, (e,v) -> e.m_surface = v),
			new GenericParameter<>("CircularEmitter", CircularEmitter::new, (e,v) -> e.m_surface = v),
			new OptionalGenericParameter<>("C-Heights", CHeights::new, (e,v) -> e.m_cHeights = v)
		);

	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public SimpleGeometry clone() {
		// No fields are copied in this override; copying is left entirely to super.clone().
		return super.clone();
	}

	// ========================================
	// Implementation - TraceableElement
	// ========================================

	@Override
	public void collectTraceableElements(final TraceableElement.Collector collector) { }

	// ========================================
	// Implementation - ParameterizedElement
	// ========================================

	@Override
	public boolean hasParameter(final String name) {
		// Only the five names in PARAMS are known, and no superclass lookup follows.
		return PARAMS.containsKey(name);
	}

	/**
	 * Unknown names return false without any delegation. A known name decodes and assigns, e.g. a
	 * "Cylinder" value overwrites a Cuboid already held in m_shape.
	 */
	@Override
	public boolean setParameter(final String name, final Decoder value) throws OFMLObjectIteratorException {
		final var param = PARAMS.get(name);
		return param != null && param.apply(this, value);
	}

	/**
	 * No scopes are offered, so resolveScopeReference has nothing to match.
	 */
	@Override
	public List<String> getScopes() {
		return Immutable.emptyList();
	}

	/**
	 * Every scope name resolves to null, whatever the value of autoCreate.
	 */
	@Override
	public ParameterizedElement resolveScopeReference(final String scopeName, final boolean autoCreate) {
		return null;
	}

	// ========================================
	// Implementation - XMLDeserializable
	// ========================================

	@Override
	protected void readElement(final GLDFReader reader, final String localName) throws XMLSchemaException, XMLStreamException {
		// Shape and surface cases each share a field, so the later of Cuboid/Cylinder or
		// RectangularEmitter/CircularEmitter wins. C-Heights uses readOptElement because it is
		// stored as an Optional.
		switch (localName) {
			case "Cuboid" -> m_shape = reader.readElement(Cuboid::new);
			case "Cylinder" -> m_shape = reader.readElement(Cylinder::new);
			case "RectangularEmitter" -> m_surface = reader.readElement(RectangularEmitter::new);
			case "CircularEmitter" -> m_surface = reader.readElement(CircularEmitter::new);
			case "C-Heights" -> m_cHeights = reader.readOptElement(CHeights::new);
			default -> super.readElement(reader, localName);
		}
	}

	// ========================================
	// Implementation - XMLSerializable
	// ========================================

	@Override
	protected void writeElements(final GLDFWriter writer) throws IOException {
		// The elements are written in a fixed order: shape, then surface, then the optional
		// C-Heights.
		writer.writeElement(m_shape);
		writer.writeElement(m_surface);
		writer.writeElement(m_cHeights);
	}

	// ========================================
	// Implementation - Definition
	// ========================================
	
	/**
	 * The following elements are used in a {@link SimpleGeometry}:<br>
	 * one of {@code Cuboid}/{@code Cylinder}<br>
	 * one of {@code RectangularEmitter}/{@code CircularEmitter}<br>
	 * optional {@code C-Heights}<br>
	 */
	@Override
	protected String findMissingElement() {
		// A missing pair is reported by both of its names, e.g. "Cuboid/Cylinder" when no shape
		// was given. C-Heights is never reported because it is optional.
		final var superElement = super.findMissingElement();
		if (superElement != null)
			return superElement;
		else if (m_shape == null)
			return "Cuboid/Cylinder";
		else if (m_surface == null)
			return "RectangularEmitter/CircularEmitter";
		else
			return null;
	}

}
