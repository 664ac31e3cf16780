/*
 * Light source built from a Channels element and an optional emergency ballast lumen factor, on
 * top of the common LightSource fields and a MultiChannelLightSourceMaintenance. Channels is read
 * only from XML, while the lumen factor can also be set through the parameter map. Writing places
 * these two fields between the three groups of base-class elements, and Channels is the one extra
 * element findMissingElement requires.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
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

public final class MultiChannelLightSource extends LightSource<MultiChannelLightSource, MultiChannelLightSourceMaintenance>
{
	public static final String TAG_NAME = "MultiChannelLightSource";


	/**
	 * Required; findMissingElement reports Channels while it is null.
	 */
	private Channels m_channels;
	/**
	 * Optional and settable both from XML and through the EmergencyBallastLumenFactor parameter.
	 */
	private Optional<EmergencyBallastLumenFactor> m_emergencyBallastLumenFactor = Optional.empty();


	/*
	 * 
	 * Public
	 * 
	 */

	@Override
	public MultiChannelLightSource clone()
	{
		return super.clone();
	}

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector)
	{
		super.collectTraceableElements(collector);

		// Channels is added as a child rather than as a reference; the lumen factor is not
		// reported.
		collector.addChild(m_channels);
	}

	@Override
	public boolean hasParameter(String name)
	{
		return PARAMS.containsKey(name) || super.hasParameter(name);
	}

	@Override
	public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
	{
		final Parameter<MultiChannelLightSource> param = PARAMS.get(name);

		// Channels has no entry in PARAMS, so that name falls through to the superclass.
		return param != null ? param.apply(this, decoder) : super.setParameter(name, decoder);
	}

	@Override
	public List<String> getScopes()
	{
		return Immutable.emptyList();
	}

	@Override
	public ParameterizedElement resolveScopeReference(String scope, boolean findTarget)
	{
		return null;
	}

	public MultiChannelLightSource()
	{
		// Passes the maintenance constructor to the LightSource base class.
		super(MultiChannelLightSourceMaintenance::new);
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
			case "Channels":
				m_channels = input.readElement(Channels::new);
				break;

			case "EmergencyBallastLumenFactor":
				m_emergencyBallastLumenFactor = input.readOptElement(EmergencyBallastLumenFactor::new);
				break;

			default:
				super.readElement(input, tagName);
				break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter output) throws IOException
	{
		// The base groups are written in three parts so Channels lands after the second and the
		// lumen factor after the third; reordering these calls changes the element order in the
		// output.
		super.writeLightSourceElements1(output);

		super.writeLightSourceElements2(output);

		output.writeElement(m_channels);

		super.writeLightSourceElements3(output);

		output.writeElement(m_emergencyBallastLumenFactor);
	}

	@Override
	protected String findMissingElement()
	{
		final String elementTag = super.findMissingElement();
		if (elementTag != null)
			return elementTag;

		if (m_channels == null)
			return "Channels";

		return null;
	}


	/*
	 * 
	 * Private
	 * 
	 */

	private static final Map<String, Parameter<MultiChannelLightSource>> PARAMS = ParameterizedElement.makeParameterMap(
			new OptionalGenericParameter<>("EmergencyBallastLumenFactor", EmergencyBallastLumenFactor::new, (t, v) -> t.m_emergencyBallastLumenFactor = v)
	);
}
