/*
 * Models a fixed light source as a LightSource whose maintenance data is a
 * FixedLightSourceMaintenance. On top of the inherited content, it adds an optional spectrum
 * reference and an optional ZhagaStandard flag. The spectrum reference can be resolved by the
 * scope "Spectrum" and is reported as traceable. When written, the spectrum reference goes between
 * the first and second groups of inherited elements, and ZhagaStandard comes last.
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
import egr.eai.impl.product.gldf.model.types.XMLBooleanElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class FixedLightSource extends LightSource<FixedLightSource, FixedLightSourceMaintenance> {

	public FixedLightSource() {
		// The superclass receives a factory so that it can create maintenance objects of the
		// fixed-source kind.
		super(FixedLightSourceMaintenance::new);
	}

	@Override
	public FixedLightSource clone() {
		FixedLightSource that = super.clone();
		// Only the spectrum reference gets a fresh copy here. An absent reference stays empty.
		that.m_spectrumReference = m_spectrumReference.map(SpectrumReference::clone);
		return that;
	}

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector) {
		// Inherited traceable elements are collected before the spectrum reference.
		super.collectTraceableElements(collector);
		collector.addRef(m_spectrumReference);
	}

	@Override
	public boolean hasParameter(String paramName) {
		// Only ZhagaStandard is handled by PARAMS here; every other name is answered by
		// LightSource.
		return PARAMS.containsKey(paramName) || super.hasParameter(paramName);
	}

	@Override
	public boolean setParameter(String paramName, Decoder dec) throws OFMLObjectIteratorException {
		Parameter<FixedLightSource> param = PARAMS.get(paramName);
		return (param != null) ? param.apply(this, dec) : super.setParameter(paramName, dec);
	}

	@Override
	public List<String> getScopes() {
		return SCOPES;
	}

	@Override
	public ParameterizedElement resolveScopeReference(String scope, boolean self) {
		// As in FixedLightEmitter, self selects whether this source is passed to getTarget as a
		// limit or null is passed.
		FixedLightSource limit = self? this: null;
		switch (scope) {
		case "Spectrum":
			// Returns null both when no spectrum reference is present and for any scope other than
			// "Spectrum".
			return m_spectrumReference.map(ref -> ref.getTarget(limit)).orElse(null);
		default:
			return null;
		}
	}

	@Override
	protected void readElement(GLDFReader r, String elemName) throws XMLStreamException, XMLSchemaException {
		switch (elemName) {
		case "SpectrumReference":
			m_spectrumReference = r.readOptElement(SpectrumReference::new);
			break;
		case ZhagaStandard.TAG_NAME:
			m_zhagaStandard = r.readOptElement(ZhagaStandard::new);
			break;
		default:
			super.readElement(r, elemName);
			break;
		}
	}

	@Override
	protected void writeElements(GLDFWriter w) throws IOException {
		// The order of these calls fixes where the spectrum reference and ZhagaStandard appear
		// among the inherited elements in the output.
		writeLightSourceElements1(w);
		w.writeElement(m_spectrumReference);
		writeLightSourceElements2(w);
		writeLightSourceElements3(w);
		w.writeElement(m_zhagaStandard);
	}
	
	// nested classes

	public static final class ZhagaStandard extends XMLBooleanElement {
		/**
		 * This is a boolean XML element that adds only its tag name.
		 */
		public static final String TAG_NAME = "ZhagaStandard";
	}

	// static fields

	public static final String TAG_NAME = "FixedLightSource";

	/**
	 * The spectrum reference is not in this map, so it can only be set by reading XML.
	 */
	private static final Map<String, Parameter<FixedLightSource>> PARAMS = ParameterizedElement.makeParameterMap(
			new OptionalGenericParameter<>("ZhagaStandard", ZhagaStandard::new, (that, value) -> that.m_zhagaStandard = value));

	private static final ImmutableList<String> SCOPES = Immutable.asList("Spectrum");

	// private fields

	private Optional<SpectrumReference> m_spectrumReference = Optional.empty();
	private Optional<ZhagaStandard> m_zhagaStandard = Optional.empty();

}
