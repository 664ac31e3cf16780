/*
 * Represents a light source that extends LightSource with ZVEI, Socket and ILCOS strings, a rated
 * luminous flux, an optional RGB flux and optional spectrum and photometry references, and uses
 * ChangeableLightSourceMaintenance for its maintenance data. Values arrive through readElement
 * from XML or through setParameter, which looks the name up in PARAMS and lets the matching
 * parameter decode and assign it. Names and tags not matched here go to the superclass.
 * writeElements places this class's elements between three blocks written by LightSource, which
 * fixes the output order. findMissingElement adds the rated luminous flux as the only element
 * required at this level.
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
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class ChangeableLightSource
    extends LightSource<ChangeableLightSource, ChangeableLightSourceMaintenance> {
  public final static String TAG_NAME = "ChangeableLightSource";

  /**
   * Optional fields start empty so that writeElement and addRef can take them as they are.
   */
  private Optional<SpectrumReference> m_spectrumReference = Optional.empty();

  private Optional<ZVEI> m_zvei = Optional.empty();
  private Optional<Socket> m_socket = Optional.empty();
  private Optional<ILCOS> m_ilcos = Optional.empty();
  /**
   * Required; it stays null until read or set, and findMissingElement reports it.
   */
  private RatedLuminousFlux m_ratedLuminousFlux;
  private Optional<RatedLuminousFluxRGB> m_ratedLuminousFluxRGB = Optional.empty();
  private Optional<PhotometryReference> m_photometryReference = Optional.empty();

  // ========================================[ Parameters ]========================================

  private final static Map<String, Parameter<ChangeableLightSource>> PARAMS = ParameterizedElement.makeParameterMap(
      new OptionalGenericParameter<>("SpectrumReference", SpectrumReference::new,
          (source, ref) -> source.m_spectrumReference = ref),
      new OptionalGenericParameter<>(ZVEI.TAG_NAME, ZVEI::new,
          (source, zvei) -> source.m_zvei = zvei),
      new OptionalGenericParameter<>(Socket.TAG_NAME, Socket::new,
          (source, socket) -> source.m_socket = socket),
      new OptionalGenericParameter<>(ILCOS.TAG_NAME, ILCOS::new,
          (source, ilcos) -> source.m_ilcos = ilcos),
      new GenericParameter<>("RatedLuminousFlux", RatedLuminousFlux::new,
          (source, flux) -> source.m_ratedLuminousFlux = flux),
      new OptionalGenericParameter<>("RatedLuminousFluxRGB", RatedLuminousFluxRGB::new,
          (source, rgb) -> source.m_ratedLuminousFluxRGB = rgb),
      new OptionalGenericParameter<>("PhotometryReference", PhotometryReference::new,
          (source, ref) -> source.m_photometryReference = ref));

  /**
   * The only scope names resolveScopeReference answers; any other name resolves to null.
   */
  private final static ImmutableList<String> SCOPES = Immutable.asList(
      "Spectrum",
      "Photometry");

  public ChangeableLightSource() {
    // Hands LightSource a factory for this source's maintenance type, which matches the second
    // type argument of the superclass.
    super(ChangeableLightSourceMaintenance::new);
  }

  // =================================[ Cloneable ]=================================

  @Override
  public ChangeableLightSource clone() {
    ChangeableLightSource result = super.clone();
    // Where the spectrum and photometry references are present, fresh copies replace the ones
    // taken over by super.clone.
    result.m_spectrumReference = m_spectrumReference.map(SpectrumReference::clone);
    result.m_photometryReference = m_photometryReference.map(PhotometryReference::clone);
    return result;
  }

  // =================================[ Traceable Element ]=================================

  @Override
  public void collectTraceableElements(final TraceableElement.Collector collector) {
    // References of the superclass are collected first, then the two optional ones; empty
    // Optionals are passed as they are.
    super.collectTraceableElements(collector);
    collector.addRef(m_spectrumReference);
    collector.addRef(m_photometryReference);
  }

  // =================================[ Parameterized Element ]=================================

  @Override
  public boolean hasParameter(final String paramName) {
    // Names in PARAMS are answered here; any other name is checked by the superclass.
    return PARAMS.containsKey(paramName) || super.hasParameter(paramName);
  }

  @Override
  public boolean setParameter(final String paramName, final Decoder decoder) throws OFMLObjectIteratorException {
    final Parameter<ChangeableLightSource> param = PARAMS.get(paramName);
    if (param != null) {
      // The parameter decodes the value and stores it through its setter lambda; the boolean
      // result is passed back unchanged.
      return param.apply(this, decoder);
    } else {
      return super.setParameter(paramName, decoder);
    }
  }

  @Override
  public List<String> getScopes() {
    return SCOPES;
  }

  @Override
  public ParameterizedElement resolveScopeReference(final String scope, final boolean vertical) {
    // With vertical false, getTarget receives null instead of this source.
    final ChangeableLightSource rootSource = vertical ? this : null;
    switch (scope) {
    case "Spectrum":
      // An absent reference yields null, the same result as an unknown scope.
      return m_spectrumReference.map((ref) -> ref.getTarget(rootSource)).orElse(null);
    case "Photometry":
      return m_photometryReference.map((ref) -> ref.getTarget(rootSource)).orElse(null);
    }
    return null;
  }

  // =================================[ XMLReadable ]=================================

  @Override
  protected void readElement(final GLDFReader reader, final String tagName)
      throws XMLStreamException, XMLSchemaException {
    switch (tagName) {
    case "SpectrumReference":
      m_spectrumReference = reader.readOptElement(SpectrumReference::new);
      break;
    case ZVEI.TAG_NAME:
      m_zvei = reader.readOptElement(ZVEI::new);
      break;
    case Socket.TAG_NAME:
      m_socket = reader.readOptElement(Socket::new);
      break;
    case ILCOS.TAG_NAME:
      m_ilcos = reader.readOptElement(ILCOS::new);
      break;
    case "RatedLuminousFlux":
      m_ratedLuminousFlux = reader.readElement(RatedLuminousFlux::new);
      break;
    case "RatedLuminousFluxRGB":
      m_ratedLuminousFluxRGB = reader.readOptElement(RatedLuminousFluxRGB::new);
      break;
    case "PhotometryReference":
      m_photometryReference = reader.readOptElement(PhotometryReference::new);
      break;
    default:
      super.readElement(reader, tagName);
      break;
    }
  }

  // =================================[ XMLWritable ]=================================

  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    // The order is LightSource block 1, spectrum reference, block 2, then ZVEI, Socket, ILCOS,
    // rated flux, RGB flux and photometry reference, then block 3; reordering these calls reorders
    // the elements in the written XML.
    writeLightSourceElements1(writer);
    writer.writeElement(m_spectrumReference);
    writeLightSourceElements2(writer);
    writer.writeElement(m_zvei);
    writer.writeElement(m_socket);
    writer.writeElement(m_ilcos);
    writer.writeElement(m_ratedLuminousFlux);
    writer.writeElement(m_ratedLuminousFluxRGB);
    writer.writeElement(m_photometryReference);
    writeLightSourceElements3(writer);
  }

  // =================================[ Complex XML Element ]=================================

  @Override
  protected String findMissingElement() {
    String missingElement = super.findMissingElement();
    if (missingElement != null) {
      return missingElement;
    } else if (m_ratedLuminousFlux == null) {
      // Only the rated luminous flux is mandatory here; every other field of this class may stay
      // empty.
      return "RatedLuminousFlux";
    }
    return null;
  }

  // ========================================[ Inner Classes ]========================================

  public final static class ZVEI extends XMLStringElement {
    public final static String TAG_NAME = "ZVEI";
  }

  /**
   * Socket and ILCOS, like ZVEI, are plain string elements that differ only by tag name.
   */
  public final static class Socket extends XMLStringElement {
    public final static String TAG_NAME = "Socket";
  }

  public final static class ILCOS extends XMLStringElement {
    public final static String TAG_NAME = "ILCOS";
  }
}
