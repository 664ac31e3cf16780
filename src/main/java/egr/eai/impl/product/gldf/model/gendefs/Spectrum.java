/*
 * Models a spectrum whose data comes from exactly one source: a reference to a spectrum file or a
 * list of Intensity entries. Values arrive either from XML children, where each Intensity element
 * is appended to a list created on first use, or from parameters, whose setters clear the other
 * source. validate rejects XML that holds both, findMissingElement reports when neither is
 * present, and writing emits whichever one is set. The file reference also serves as the
 * "SpectrumFile" scope.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.ArrayListParameter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.FileDefinitionParameter;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * Spectral emission distribution of a light source
 * 
 *
 */
public final class Spectrum extends ComplexDefinition<Spectrum> implements ParameterizedElement {
	
	// ========================================
	// Constants
	// ========================================

	public static final String TAG_NAME = "Spectrum";
	
	// ========================================
	// Properties
	// ========================================
	
	// Exclusive group: either reference to spectrum file or intensity list
	private Optional<SpectrumFileReference> m_spectrumFileReference = Optional.empty();
	/**
	 * When filled by readElement, the list always holds at least one entry, because it is created
	 * only as the first Intensity element is read.
	 */
	private Optional<ArrayList<Intensity>> m_intensity = Optional.empty();

	// ========================================
	// Static Data
	// ========================================
	
	// Parameter map
	private static final Map<String, Parameter<Spectrum>> PARAMS = ParameterizedElement.makeParameterMap(
			new GenericParameter<>("SpectrumFileReference", SpectrumFileReference::new, Spectrum::setSpectrumFileReference),
			new FileDefinitionParameter<>("SpectrumFile", SpectrumFileReference::new, Spectrum::setSpectrumFileReference),
			new ArrayListParameter<>("Intensity", Intensity::new, Spectrum::setIntensity)
		);
	
	// Reference scopes
	private static final ImmutableList<String> SCOPES = Immutable.asList(new String[] { "SpectrumFile" });

	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public Spectrum clone() {
		// The file reference is cloned when present; the intensity list is not handled here and
		// stays as super.clone() left it.
		final var clone = super.clone();
		clone.m_spectrumFileReference = m_spectrumFileReference.map(SpectrumFileReference::clone);
		return clone;
	}

	// ========================================
	// Implementation - Definition
	// ========================================

	/** @see DefinitionKind#Spectrum */
	@Override
	public DefinitionKind getKind() {
		return DefinitionKind.Spectrum;
	}

	// ========================================
	// Implementation - TraceableElement
	// ========================================

	@Override
	public void collectTraceableElements(final TraceableElement.Collector collector) {
		// Passes the Optional file reference; Intensity entries are not given to the collector.
		collector.addRef(m_spectrumFileReference);
	}

	// ========================================
	// Implementation - ParameterizedElement
	// ========================================

	@Override
	public boolean hasParameter(final String name) {
		// Accepts only the three mapped names. "SpectrumFile" fills the same field as
		// "SpectrumFileReference".
		return PARAMS.containsKey(name);
	}

	/**
	 * Each mapped setter clears the other source, e.g. applying "Intensity" after "SpectrumFile"
	 * leaves only the intensity list. Unknown names return false.
	 */
	@Override
	public boolean setParameter(final String name, final Decoder value) throws OFMLObjectIteratorException {
		final var param = PARAMS.get(name);
		return param != null && param.apply(this, value);
	}

	@Override
	public List<String> getScopes() {
		return SCOPES;
	}

	/**
	 * Without a file reference the result is null, and no reference is created even when
	 * autoCreate is set.
	 */
	@Override
	public ParameterizedElement resolveScopeReference(final String scopeName, final boolean autoCreate) {
		// Parameter holder if a new target should be created
		final var holder = (autoCreate) ? this : null;
		return switch (scopeName) {
			case "SpectrumFile" -> m_spectrumFileReference.map(r -> r.getTarget(holder)).orElse(null);
			default -> null;
		};
	}

	// ========================================
	// Implementation - XMLDeserializable
	// ========================================

	@Override
	protected void readElement(final GLDFReader reader, final String localName) throws XMLStreamException, XMLSchemaException {
		// Unlike the setters, XML reading does not clear the other source, so a document holding
		// both can reach validate, which rejects it.
		switch (localName) {
			case "SpectrumFileReference" -> m_spectrumFileReference = reader.readOptElement(SpectrumFileReference::new);
			case "Intensity" -> {
				var list = m_intensity.orElse(null);
				// The list is created on the first Intensity element and reused for later ones, so
				// entries accumulate in document order.
				if (list == null)
					m_intensity = Optional.of(list = new ArrayList<>());
				list.add(reader.readElement(Intensity::new));
			}
			default -> super.readElement(reader, localName);
		}
	}
	
	// ========================================
	// Implementation - XMLSerializable
	// ========================================

	@Override
	protected void writeElements(final GLDFWriter writer) throws IOException {
		writer.writeElement(m_spectrumFileReference);
		writer.writeElementList(m_intensity);
	}

	// ========================================
	// Implementation - Definition
	// ========================================

	@Override
	protected void validate(final GLDFReader reader) throws XMLSchemaException {
		super.validate(reader);
		// This check only catches the case where both sources are set; the case of neither is left
		// to findMissingElement.
		if (m_spectrumFileReference.isPresent() && m_intensity.isPresent())
			throw reader.newSchemaException("%s and %s are mutually exclusive", "SpectrumFileReference", "Intensity");
	}

	/**
	 * The following elements are used in a {@link Spectrum}:<br>
	 * one of {@code SpectrumFileReference}/{@code Intensity}<br>
	 */
	@Override
	protected String findMissingElement() {
		// Superclass gaps are reported first. When neither source is present, the result is
		// "SpectrumFileReference/Intensity".
		final var superElement = super.findMissingElement();
		if (superElement != null)
			return superElement;
		else if (m_spectrumFileReference.isEmpty() && m_intensity.isEmpty())
			return String.format(Locale.ROOT, "%s/%s", "SpectrumFileReference", "Intensity");
		else
			return null;
	}

	// ========================================
	// Methods
	// ========================================

	// Setters of SpectrumFileReference and Intensity are mutually exclusive
	private void setSpectrumFileReference(final SpectrumFileReference ref) {
		// Setting the file reference drops any intensity list, which keeps the two sources
		// exclusive for parameter input.
		m_spectrumFileReference = Optional.of(ref);
		m_intensity = Optional.empty();
	}
	
	/**
	 * This mirrors setSpectrumFileReference. The given list object is stored as it is, so it may
	 * be empty, and the file reference is dropped.
	 */
	private void setIntensity(final ArrayList<Intensity> intensity) {
		m_spectrumFileReference = Optional.empty();
		m_intensity = Optional.of(intensity);
	}
	
}
