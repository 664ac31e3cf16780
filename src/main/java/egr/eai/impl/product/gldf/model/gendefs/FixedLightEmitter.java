/*
 * Models a light emitter with a fixed light source, reading and writing it as GLDF XML and letting
 * its members be set by parameter name. The photometry, light source and control gear references
 * can be resolved by the scope names in SCOPES, and collectTraceableElements reports them.
 * Parameters named in PARAMS are handled here, and any other name goes to LightEmitter. After
 * reading, findMissingElement reports the first required element that is absent, and validate
 * rejects an emitter that has both emergency elements. The two emergency setters keep that rule
 * when the values come from parameters.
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

public final class FixedLightEmitter extends LightEmitter<FixedLightEmitter> {

	public static final String TAG_NAME = "FixedLightEmitter";

	/**
	 * Required: findMissingElement reports it when it is still null after reading.
	 */
	private PhotometryReference m_photometryReference;
	/**
	 * Required, and written under the tag "LightSourceReference"
	 * (FixedLightSourceReference.TAG_NAME), which is also its parameter name.
	 */
	private FixedLightSourceReference m_lightSourceReference;
	/**
	 * Optional, so findMissingElement never reports it as missing.
	 */
	private Optional<ControlGearReference> m_controlGearReference = Optional.empty();
	/**
	 * Required, but it is not a reference, so it is neither collected as traceable nor resolved by
	 * scope.
	 */
	private RatedLuminousFlux m_ratedLuminousFlux;
	private Optional<RatedLuminousFluxRGB> m_ratedLuminousFluxRGB = Optional.empty();
	/**
	 * At most one of this and m_emergencyRatedLuminousFlux may be present: validate enforces this
	 * after reading, and the private setters enforce it for parameters.
	 */
	private Optional<EmergencyBallastLumenFactor> m_emergencyBallastLumenFactor = Optional.empty();
	private Optional<EmergencyRatedLuminousFlux> m_emergencyRatedLuminousFlux = Optional.empty();


	// public API methods

	@Override
	public FixedLightEmitter clone() {
		// super.clone() copies the inherited state, and then each reference is replaced by its own
		// clone so the copy holds separate reference objects. An absent control gear reference
		// stays empty through Optional.map.
		FixedLightEmitter that = super.clone();
		that.m_photometryReference = m_photometryReference.clone();
		that.m_lightSourceReference = m_lightSourceReference.clone();
		that.m_controlGearReference = m_controlGearReference.map(ControlGearReference::clone);
		return that;
	}

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector) {
		// All three references are passed on, and the optional control gear reference is handed
		// over as an Optional.
		collector.addRef(m_photometryReference);
		collector.addRef(m_lightSourceReference);
		collector.addRef(m_controlGearReference);
	}

	@Override
	public boolean hasParameter(String paramName) {
		// Names in this class's PARAMS are checked first, so a name defined both here and in
		// LightEmitter resolves to this class.
		return PARAMS.containsKey(paramName) || super.hasParameter(paramName);
	}

	@Override
	public boolean setParameter(String paramName, Decoder dec) throws OFMLObjectIteratorException {
		Parameter<FixedLightEmitter> param = PARAMS.get(paramName);
		// An unknown name falls through to LightEmitter, and the result is whatever the parameter
		// or the superclass reports.
		return (param != null) ? param.apply(this, dec) : super.setParameter(paramName, dec);
	}

	@Override
	public List<String> getScopes() {
		return SCOPES;
	}

	@Override
	public ParameterizedElement resolveScopeReference(String scope, boolean last) {
		// If last is true, this emitter is passed to getTarget as a limit; otherwise the limit is
		// null.
		FixedLightEmitter limit = last? this: null;
		switch (scope) {
		case "Photometry":
			return m_photometryReference.getTarget(limit);
		case "LightSource":
			return m_lightSourceReference.getTarget(limit);
		case "ControlGear":
			// With no control gear reference, the result is null, as it is for any scope not in
			// SCOPES.
			return m_controlGearReference.map(ref -> ref.getTarget(limit)).orElse(null);
		default:
			return null;
		}
	}

	// serialization methods

	@Override
	protected void readElement(GLDFReader r, String elemName) throws XMLStreamException, XMLSchemaException {
		// Element order in the input does not matter, because each child is matched by name.
		// Required children use readElement and optional ones use readOptElement, and unknown
		// names are passed to LightEmitter.
		switch (elemName) {
		case "PhotometryReference":
			m_photometryReference = r.readElement(PhotometryReference::new);
			break;
		case FixedLightSourceReference.TAG_NAME:
			m_lightSourceReference = r.readElement(FixedLightSourceReference::new);
			break;
		case "ControlGearReference":
			m_controlGearReference = r.readOptElement(ControlGearReference::new);
			break;
		case "RatedLuminousFlux":
			m_ratedLuminousFlux = r.readElement(RatedLuminousFlux::new);
			break;
		case "RatedLuminousFluxRGB":
			m_ratedLuminousFluxRGB = r.readOptElement(RatedLuminousFluxRGB::new);
			break;
		case "EmergencyBallastLumenFactor":
			m_emergencyBallastLumenFactor = r.readOptElement(EmergencyBallastLumenFactor::new);
			break;
		case "EmergencyRatedLuminousFlux":
			m_emergencyRatedLuminousFlux = r.readOptElement(EmergencyRatedLuminousFlux::new);
			break;
		default:
			super.readElement(r, elemName);
			break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter w) throws IOException {
		// The inherited emitter content is written first, followed by this class's elements in a
		// fixed order. Absent optional elements are passed as empty Optionals to the writer.
		writeEmitterContent(w);
		w.writeElement(m_photometryReference);
		w.writeElement(m_lightSourceReference);
		w.writeElement(m_controlGearReference);
		w.writeElement(m_ratedLuminousFlux);
		w.writeElement(m_ratedLuminousFluxRGB);
		w.writeElement(m_emergencyBallastLumenFactor);
		w.writeElement(m_emergencyRatedLuminousFlux);
	}

	@Override
	protected void validate(GLDFReader r) throws XMLSchemaException {
		super.validate(r);
		// For example, input with an EmergencyBallastLumenFactor and an EmergencyRatedLuminousFlux
		// is rejected here, after the superclass checks have passed.
		if (m_emergencyBallastLumenFactor.isPresent() && m_emergencyRatedLuminousFlux.isPresent())
			throw r.newSchemaException("%s and %s are mutually exclusive",
					"EmergencyBallastLumenFactor",
					"EmergencyRatedLuminousFlux");
	}

	@Override
	protected String findMissingElement() {
		// Missing elements of the superclass are reported before this class's own, and within this
		// class the order is photometry, light source, then rated flux. A null result means
		// nothing is missing.
		String member = super.findMissingElement();
		if (member != null)
			return member;
		if (m_photometryReference == null)
			return "PhotometryReference";
		if (m_lightSourceReference == null)
			return FixedLightSourceReference.TAG_NAME;
		if (m_ratedLuminousFlux == null)
			return "RatedLuminousFlux";
		return null;
	}

	// private methods

	private void setEmergencyBallastLumenFactor(Optional<EmergencyBallastLumenFactor> value) {
		m_emergencyBallastLumenFactor = value;
		// Setting the ballast lumen factor clears the rated emergency flux, so the last emergency
		// parameter applied wins. Passing an empty value leaves both fields empty.
		m_emergencyRatedLuminousFlux = Optional.empty();
	}

	private void setEmergencyRatedLuminousFlux(Optional<EmergencyRatedLuminousFlux> value) {
		// This mirrors setEmergencyBallastLumenFactor: the other emergency value is cleared before
		// this one is stored.
		m_emergencyBallastLumenFactor = Optional.empty();
		m_emergencyRatedLuminousFlux = value;
	}

	// private static fields

	private static final Map<String, Parameter<FixedLightEmitter>> PARAMS = ParameterizedElement.makeParameterMap(
			new GenericParameter<>("PhotometryReference", PhotometryReference::new, (that, value) -> that.m_photometryReference = value),
			new GenericParameter<>("LightSourceReference", FixedLightSourceReference::new, (that, value) -> that.m_lightSourceReference = value),
			new OptionalGenericParameter<>("ControlGearReference", ControlGearReference::new, (that, value) -> that.m_controlGearReference = value),
			new GenericParameter<>("RatedLuminousFlux", RatedLuminousFlux::new, (that, value) -> that.m_ratedLuminousFlux = value),
			new OptionalGenericParameter<>("RatedLuminousFluxRGB", RatedLuminousFluxRGB::new, (that, value) -> that.m_ratedLuminousFluxRGB = value),
			new OptionalGenericParameter<>("EmergencyBallastLumenFactor", EmergencyBallastLumenFactor::new, FixedLightEmitter::setEmergencyBallastLumenFactor),
			new OptionalGenericParameter<>("EmergencyRatedLuminousFlux", EmergencyRatedLuminousFlux::new, FixedLightEmitter::setEmergencyRatedLuminousFlux)
	);

	/**
	 * These are the scope names that resolveScopeReference accepts, in the same spelling as its
	 * switch cases.
	 */
	private static final ImmutableList<String> SCOPES = Immutable.asList(
			"Photometry",
			"LightSource",
			"ControlGear");

}
