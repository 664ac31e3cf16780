/*
 * Represents a light emitter that, on top of what LightEmitter provides, points at a photometry
 * definition and optionally at an equipment definition. The two references are set from XML in
 * readElement or from a Decoder in setParameter, which looks the name up in PARAMS and lets the
 * matching parameter store the value. Names and tags not handled here fall through to the
 * superclass. resolveScopeReference turns the scope names in SCOPES into the referenced targets,
 * and findMissingElement requires the photometry reference once reading ends.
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

public final class ChangeableLightEmitter extends LightEmitter<ChangeableLightEmitter> {
  public final static String TAG_NAME = "ChangeableLightEmitter";

  /**
   * Starts empty because the equipment reference is optional; writeElement and addRef receive the
   * Optional itself.
   */
  private Optional<EquipmentReference> m_equipmentReference = Optional.empty();
  /**
   * Required; it stays null until read or set, which findMissingElement reports.
   */
  private PhotometryReference m_photometryReference;

  // ========================================[ Parameters ]========================================

  private final static Map<String, Parameter<ChangeableLightEmitter>> PARAMS = ParameterizedElement.makeParameterMap(
      new GenericParameter<>("PhotometryReference", PhotometryReference::new,
          (emitter, ref) -> emitter.m_photometryReference = ref),
      new OptionalGenericParameter<>("EquipmentReference", EquipmentReference::new,
          (emitter, ref) -> emitter.m_equipmentReference = ref));

  /**
   * The only scope names resolveScopeReference answers; any other name resolves to null.
   */
  private final static ImmutableList<String> SCOPES = Immutable.asList(
      "Photometry",
      "Equipment");

  // =================================[ Cloneable ]=================================

  @Override
  public ChangeableLightEmitter clone() {
    ChangeableLightEmitter result = super.clone();
    // Dereferences the photometry reference, so clone expects it to be set; the copies keep the
    // clone from sharing reference objects with this emitter.
    result.m_photometryReference = m_photometryReference.clone();
    result.m_equipmentReference = m_equipmentReference.map(EquipmentReference::clone);
    return result;
  }

  // =================================[ Traceable Element ]=================================

  @Override
  public void collectTraceableElements(TraceableElement.Collector collector) {
    collector.addRef(m_photometryReference);
    collector.addRef(m_equipmentReference);
  }

  // =================================[ Parameterized Element ]=================================

  @Override
  public boolean hasParameter(final String paramName) {
    // Names in PARAMS are answered here; any other name is checked by the superclass.
    return PARAMS.containsKey(paramName) || super.hasParameter(paramName);
  }

  @Override
  public boolean setParameter(final String paramName, final Decoder decoder) throws OFMLObjectIteratorException {
    Parameter<ChangeableLightEmitter> param = PARAMS.get(paramName);
    if (param != null) {
      // The parameter decodes the value and stores it through the setter lambda given in PARAMS;
      // its boolean result is returned unchanged.
      return param.apply(this, decoder);
    } else {
      return super.setParameter(paramName, decoder);
    }
  }

  // =================================[ Parameterized Element ]=================================

  @Override
  public List<String> getScopes() {
    return SCOPES;
  }

  @Override
  public ParameterizedElement resolveScopeReference(final String scope, final boolean vertical) {
    // With vertical false, getTarget receives null instead of this emitter.
    final ChangeableLightEmitter rootEmitter = vertical ? this : null;
    switch (scope) {
    case "Equipment":
      // An absent equipment reference yields null, the same result as an unknown scope.
      return m_equipmentReference.map((ref) -> ref.getTarget(rootEmitter)).orElse(null);
    case "Photometry":
      return m_photometryReference.getTarget(rootEmitter);
    }
    return null;
  }

  // =================================[ XMLReadable ]=================================

  @Override
  protected void readElement(final GLDFReader reader, final String tagName)
      throws XMLStreamException, XMLSchemaException {
    switch (tagName) {
    case "PhotometryReference":
      m_photometryReference = reader.readElement(PhotometryReference::new);
      break;
    case "EquipmentReference":
      m_equipmentReference = reader.readOptElement(EquipmentReference::new);
      break;
    default:
      super.readElement(reader, tagName);
      break;
    }
  }

  // =================================[ XMLWritable ]=================================

  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    // Base emitter content is written first, then the photometry and equipment references, which
    // fixes their order in the output.
    writeEmitterContent(writer);
    writer.writeElement(m_photometryReference);
    writer.writeElement(m_equipmentReference);
  }

  // =================================[ Complex XML Element ]=================================

  @Override
  protected String findMissingElement() {
    String missingElement = super.findMissingElement();
    if (missingElement != null) {
      return missingElement;
    } else if (m_photometryReference == null) {
      // Only the photometry reference is mandatory at this level; the equipment reference may stay
      // empty.
      return "PhotometryReference";
    }
    return null;
  }
}
