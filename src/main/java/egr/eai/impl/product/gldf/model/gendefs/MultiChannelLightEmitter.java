/*
 * Light emitter that points at a multi-channel light source and optionally at a control gear. The
 * two references are read from XML child tags or set through parameters, cloned along with the
 * emitter, reported to the traceable collector, and written after the common emitter content. The
 * LightSource and ControlGear scopes resolve to the targets of those references, and any other
 * name falls back to LightEmitter.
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
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class MultiChannelLightEmitter extends LightEmitter<MultiChannelLightEmitter>
{
	public static final String TAG_NAME = "MultiChannelLightEmitter";


	/**
	 * Required; while it is null, findMissingElement reports the tag LightSourceReference.
	 */
	private MultiChannelLightSourceReference m_lightSourceReference;

	/**
	 * Starts empty so an emitter without control gear needs no special case in clone, resolve or
	 * write.
	 */
	private Optional<ControlGearReference> m_controlGearReference = Optional.empty();


	/*
	 * 
	 * Public
	 * 
	 */

	@Override
	public MultiChannelLightEmitter clone()
	{
		final MultiChannelLightEmitter clone = super.clone();

		// Requires m_lightSourceReference to be set; the clone gets its own reference copies, so
		// retargeting them does not change this emitter.
		clone.m_lightSourceReference = m_lightSourceReference.clone();
		clone.m_controlGearReference = m_controlGearReference.map(ControlGearReference::clone);

		return clone;
	}

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector)
	{
		collector.addRef(m_lightSourceReference);
		// The optional control gear reference is passed as an Optional, not unwrapped.
		collector.addRef(m_controlGearReference);
	}

	@Override
	public boolean hasParameter(String name)
	{
		return PARAMS.containsKey(name) || super.hasParameter(name);
	}

	@Override
	public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
	{
		final Parameter<MultiChannelLightEmitter> param = PARAMS.get(name);

		// Own parameters take precedence; any other name goes to LightEmitter's setParameter.
		return param != null ? param.apply(this, decoder) : super.setParameter(name, decoder);
	}

	@Override
	public List<String> getScopes()
	{
		return SCOPES;
	}

	@Override
	public ParameterizedElement resolveScopeReference(String scope, boolean findTarget)
	{
		// With findTarget set, this emitter is handed to getTarget; otherwise null is passed.
		final MultiChannelLightEmitter target = findTarget ? this : null;
		switch (scope)
		{
			case "LightSource":
				return m_lightSourceReference.getTarget(target);

			case "ControlGear":
				// An absent control gear reference resolves to null, as does any scope not listed
				// in SCOPES.
				return m_controlGearReference.map(cgRef -> cgRef.getTarget(target)).orElse(null);

			default:
				return null;
		}
	}

	public MultiChannelLightEmitter()
	{
	}


	/*
	 * 
	 * Protected
	 * 
	 */

	@Override
	protected void readElement(GLDFReader input, String tagName) throws XMLStreamException, XMLSchemaException
	{
		switch (tagName)
		{
			case MultiChannelLightSourceReference.TAG_NAME:
				// A second LightSourceReference tag overwrites the first.
				m_lightSourceReference = input.readElement(MultiChannelLightSourceReference::new);
				break;

			case "ControlGearReference":
				m_controlGearReference = input.readOptElement(ControlGearReference::new);
				break;

			default:
				// Tags not owned here, such as the common emitter children, go to LightEmitter's
				// reader.
				super.readElement(input, tagName);
				break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter output) throws IOException
	{
		// Common emitter content comes first, then the light source and control gear references,
		// which fixes the child order in the output.
		writeEmitterContent(output);

		output.writeElement(m_lightSourceReference);
		output.writeElement(m_controlGearReference);
	}

	@Override
	protected String findMissingElement()
	{
		final String elementTag = super.findMissingElement();
		if (elementTag != null)
			return elementTag;

		if (m_lightSourceReference == null)
			return MultiChannelLightSourceReference.TAG_NAME;

		return null;
	}


	/*
	 * 
	 * Private
	 * 
	 */

	private static final ImmutableList<String> SCOPES = Immutable.asList("LightSource",
	                                                                    "ControlGear");

	/**
	 * Parameter names equal the XML tag names, so both paths use the same keys; the light source
	 * reference is a plain parameter, the control gear an optional one.
	 */
	private static final Map<String, Parameter<MultiChannelLightEmitter>> PARAMS = ParameterizedElement.makeParameterMap(
			new GenericParameter<>(MultiChannelLightSourceReference.TAG_NAME, MultiChannelLightSourceReference::new, (t, v) -> t.m_lightSourceReference = v),
			new OptionalGenericParameter<>("ControlGearReference", ControlGearReference::new, (t, v) -> t.m_controlGearReference = v)
	);
}
