/*
 * Holds the maintenance data of a fixed light source, which is either CIE lamp maintenance factors
 * or an LED maintenance factor. Both can be read from XML or set by parameter name. When set by
 * parameter, the overridden decodeLightSourceMaintenance clears both fields, so only the value
 * just decoded remains. After reading, validate rejects input that has both, and
 * findMissingElement reports input that has neither.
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

public final class FixedLightSourceMaintenance extends LightSourceMaintenance<FixedLightSourceMaintenance> {

	@Override
	public FixedLightSourceMaintenance clone() {
		// cloneImpl comes from the superclass, and its result is cast to this class.
		return (FixedLightSourceMaintenance) cloneImpl();
	}

	// package-private methods

	@Override
	boolean hasParameter(String paramName) {
		// These are the only two parameter names accepted, and they match the XML element names.
		switch (paramName) {
		case "CieLampMaintenanceFactors":
		case "LedMaintenanceFactor":
			return true;
		default:
			return false;
		}
	}

	@Override
	boolean setParameter(String paramName, Decoder dec) throws OFMLObjectIteratorException {
		switch (paramName) {
		case "CieLampMaintenanceFactors":
			// decodeLightSourceMaintenance clears both fields before this assignment, so setting
			// one factor drops the other.
			m_cieLampMaintenanceFactors = decodeLightSourceMaintenance(dec, CieLampMaintenanceFactors::new);
			return true;
		case "LedMaintenanceFactor":
			m_ledMaintenanceFactor = decodeLightSourceMaintenance(dec, LedMaintenanceFactor::new);
			return true;
		default:
			return false;
		}
	}

	@Override
	boolean hasContent() {
		// This is true as soon as either factor is present.
		return m_cieLampMaintenanceFactors.isPresent()
				|| m_ledMaintenanceFactor.isPresent();
	}

	// serialization methods

	@Override
	protected void readElement(GLDFReader r, String elemName) throws XMLStreamException, XMLSchemaException {
		switch (elemName) {
		case "CieLampMaintenanceFactors":
			m_cieLampMaintenanceFactors = r.readOptElement(CieLampMaintenanceFactors::new);
			break;
		case "LedMaintenanceFactor":
			m_ledMaintenanceFactor = r.readOptElement(LedMaintenanceFactor::new);
			break;
		default:
			super.readElement(r, elemName);
			break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter w) throws IOException {
		// At most one of these is expected to be present, and absent ones are passed to the writer
		// as empty Optionals.
		w.writeElement(m_cieLampMaintenanceFactors);
		w.writeElement(m_ledMaintenanceFactor);
	}

	@Override
	protected void validate(GLDFReader r) throws XMLSchemaException {
		super.validate(r);
		if (m_cieLampMaintenanceFactors.isPresent() && m_ledMaintenanceFactor.isPresent())
			throw r.newSchemaException("%s and %s are mutually exclusive",
					"CieLampMaintenanceFactors",
					"LedMaintenanceFactor");
	}

	@Override
	protected String findMissingElement() {
		String member = super.findMissingElement();
		if (member != null) {
			return member;
		}
		// When neither factor is present, both names are reported joined by a slash,
		// "CieLampMaintenanceFactors/LedMaintenanceFactor", to show that either one would do.
		if (m_cieLampMaintenanceFactors.isEmpty() && m_ledMaintenanceFactor.isEmpty()) {
			return String.format(Locale.ROOT, "%s/%s",
					"CieLampMaintenanceFactors",
					"LedMaintenanceFactor");
		}
		return null;
	}

	// protected methods

	/** Decodes one maintenance element and clears both, so that only the newly decoded one gets set. */
	@Override
	protected <ElemT extends XMLElement & DecodableElement> Optional<ElemT> decodeLightSourceMaintenance(Decoder dec,
			Supplier<ElemT> ctor) throws OFMLObjectIteratorException {
		Optional<ElemT> elem = super.decodeLightSourceMaintenance(dec, ctor);
		// The clearing happens after decoding, so a failed decode throws before either field is
		// touched.
		m_cieLampMaintenanceFactors = Optional.empty();
		m_ledMaintenanceFactor = Optional.empty();
		return elem;
	}

	// private fields

	private Optional<CieLampMaintenanceFactors> m_cieLampMaintenanceFactors = Optional.empty();
	private Optional<LedMaintenanceFactor> m_ledMaintenanceFactor = Optional.empty();

}
