/*
 * Maintenance data for a multi-channel light source, holding either CIE lamp maintenance factors
 * or an LED maintenance factor besides the inherited lifetime. Values come from XML child tags or
 * from decoder parameters named like those tags. Validation rejects both being present,
 * findMissingElement requires one of them, and the overridden decode step clears both before a new
 * value is stored, keeping the decoder path exclusive.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

public final class MultiChannelLightSourceMaintenance extends LightSourceMaintenance<MultiChannelLightSourceMaintenance>
{
	/**
	 * At most one of this and m_ledMaintenanceFactor should be present; validate enforces that for
	 * XML input.
	 */
	private Optional<CieLampMaintenanceFactors> m_cieLampMaintenanceFactors = Optional.empty();

	private Optional<LedMaintenanceFactor> m_ledMaintenanceFactor = Optional.empty();


	/*
	 * 
	 * Public
	 * 
	 */

	@Override
	public MultiChannelLightSourceMaintenance clone()
	{
		// cloneImpl returns the shallow copy typed as the base class; the cast holds because
		// Object.clone keeps the runtime type.
		return (MultiChannelLightSourceMaintenance) cloneImpl();
	}


	/*
	 * 
	 * Package-Protected
	 * 
	 */

	@Override
	boolean hasParameter(String name)
	{
		switch (name)
		{
			case "CieLampMaintenanceFactors":
			case "LedMaintenanceFactor":
				return true;

			default:
				return false;
		}
	}

	@Override
	boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
	{
		switch (name)
		{
			case "CieLampMaintenanceFactors":
				// The overridden decode clears both fields before this assignment, so setting one
				// parameter drops the other; setting LedMaintenanceFactor after
				// CieLampMaintenanceFactors leaves only the LED value.
				m_cieLampMaintenanceFactors = decodeLightSourceMaintenance(decoder, CieLampMaintenanceFactors::new);
				return true;

			case "LedMaintenanceFactor":
				m_ledMaintenanceFactor = decodeLightSourceMaintenance(decoder, LedMaintenanceFactor::new);
				return true;

			default:
				return false;
		}
	}

	@Override
	boolean hasContent()
	{
		// The lifetime is not checked, so a lifetime alone counts as no content.
		return m_cieLampMaintenanceFactors.isPresent() || m_ledMaintenanceFactor.isPresent();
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
			case "CieLampMaintenanceFactors":
				m_cieLampMaintenanceFactors = input.readOptElement(CieLampMaintenanceFactors::new);
				break;

			case "LedMaintenanceFactor":
				m_ledMaintenanceFactor = input.readOptElement(LedMaintenanceFactor::new);
				break;

			default:
				super.readElement(input, tagName);
				break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter output) throws IOException
	{
		// CIE factors are written before the LED factor.
		output.writeElement(m_cieLampMaintenanceFactors);
		output.writeElement(m_ledMaintenanceFactor);
	}

	@Override
	protected void validate(GLDFReader input) throws XMLSchemaException
	{
		super.validate(input);

		// Only XML input can make both present: readElement assigns each independently, while the
		// decoder path clears both first.
		if (m_cieLampMaintenanceFactors.isPresent() && m_ledMaintenanceFactor.isPresent())
			throw input.newSchemaException("%s and %s are mutually exclusive", "CieLampMaintenanceFactors", "LedMaintenanceFactor");
	}

	@Override
	protected String findMissingElement()
	{
		final String elementTag = super.findMissingElement();
		if (elementTag != null)
			return elementTag;

		// With neither set, the combined name CieLampMaintenanceFactors/LedMaintenanceFactor is
		// reported, meaning either one is expected.
		if (m_cieLampMaintenanceFactors.isEmpty() && m_ledMaintenanceFactor.isEmpty())
			return String.format(Locale.ROOT, "%s/%s", "CieLampMaintenanceFactors", "LedMaintenanceFactor");

		return null;
	}

	@Override
	protected <ElemT extends XMLElement & DecodableElement> Optional<ElemT> decodeLightSourceMaintenance(Decoder decoder, Supplier<ElemT> elementFactory) throws OFMLObjectIteratorException
	{
		// The base call decodes the lifetime and child first; clearing afterwards keeps the two
		// exclusive, and setParameter then stores the result in one field. At end of list both
		// fields end up empty.
		final Optional<ElemT> result = super.decodeLightSourceMaintenance(decoder, elementFactory);

		m_cieLampMaintenanceFactors = Optional.empty();
		m_ledMaintenanceFactor = Optional.empty();

		return result;
	}
}
