/*
 * Holds the maintenance data of a changeable light source as three optional alternatives:
 * Cie97LampType, CieLampMaintenanceFactors and LedMaintenanceFactor. When reading, at most one may
 * be present, which validate checks, and at least one must be, which findMissingElement checks.
 * XML reading fills whichever tags occur. The parameter path goes through
 * decodeLightSourceMaintenance, which clears all three fields before setParameter assigns the
 * decoded one, so setting a second alternative replaces the first. hasContent reports whether any
 * alternative is set.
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

/**
 * Maintenance data of a changeable light source. Exactly one of Cie97LampType,
 * CieLampMaintenanceFactors and LedMaintenanceFactor is expected.
 */
public final class ChangeableLightSourceMaintenance
    extends LightSourceMaintenance<ChangeableLightSourceMaintenance> {

  private Optional<Cie97LampType> m_cie97LampType = Optional.empty();
  private Optional<CieLampMaintenanceFactors> m_cieLampMaintenanceFactors = Optional.empty();
  private Optional<LedMaintenanceFactor> m_ledMaintenanceFactor = Optional.empty();

  @Override
  public ChangeableLightSourceMaintenance clone() {
    // Relies on cloneImpl returning an instance of this class.
    return (ChangeableLightSourceMaintenance) cloneImpl();
  }

  @Override
  boolean hasParameter(final String paramName) {
    // Exactly the three alternative names count as parameters; everything else returns false
    // without asking a superclass.
    switch (paramName) {
    case "Cie97LampType":
    case "CieLampMaintenanceFactors":
    case "LedMaintenanceFactor":
      return true;
    default:
      return false;
    }
  }

  @Override
  boolean setParameter(final String paramName, final Decoder decoder) throws OFMLObjectIteratorException {
    switch (paramName) {
    case "Cie97LampType":
      // decodeLightSourceMaintenance empties all three fields before this assignment, so only
      // Cie97LampType remains set. For example, setting LedMaintenanceFactor and then
      // Cie97LampType leaves just Cie97LampType.
      m_cie97LampType = decodeLightSourceMaintenance(decoder, Cie97LampType::new);
      return true;
    case "CieLampMaintenanceFactors":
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
  boolean hasContent() {
    // Non-short-circuit | evaluates all three checks; the result is true when any alternative is
    // present.
    return m_cie97LampType.isPresent()
        | m_cieLampMaintenanceFactors.isPresent()
        | m_ledMaintenanceFactor.isPresent();
  }

  @Override
  protected void readElement(final GLDFReader reader, final String tagName)
      throws XMLStreamException, XMLSchemaException {
    switch (tagName) {
    case "Cie97LampType":
      m_cie97LampType = reader.readOptElement(Cie97LampType::new);
      break;
    case "CieLampMaintenanceFactors":
      m_cieLampMaintenanceFactors = reader.readOptElement(CieLampMaintenanceFactors::new);
      break;
    case "LedMaintenanceFactor":
      m_ledMaintenanceFactor = reader.readOptElement(LedMaintenanceFactor::new);
      break;
    default:
      super.readElement(reader, tagName);
      break;
    }
  }

  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    writer.writeElement(m_cie97LampType);
    writer.writeElement(m_cieLampMaintenanceFactors);
    writer.writeElement(m_ledMaintenanceFactor);
  }

  @Override
  protected void validate(final GLDFReader reader) throws XMLSchemaException {
    super.validate(reader);

    // Counts the alternatives read from XML; if both Cie97LampType and LedMaintenanceFactor occur,
    // the count is 2 and reading fails.
    int emittersPresent = 0;
    if (m_cie97LampType.isPresent()) {
      ++emittersPresent;
    }
    if (m_cieLampMaintenanceFactors.isPresent()) {
      ++emittersPresent;
    }
    if (m_ledMaintenanceFactor.isPresent()) {
      ++emittersPresent;
    }
    if (emittersPresent > 1) {
      throw reader.newSchemaException("%s, %s, and %s are mutually exclusive", "Cie97LampType",
          "CieLampMaintenanceFactors", "LedMaintenanceFactor");
    }
  }

  @Override
  protected String findMissingElement() {
    String missingElement = super.findMissingElement();
    if (missingElement != null) {
      return missingElement;
    } else if (m_cie97LampType.isEmpty() && m_cieLampMaintenanceFactors.isEmpty() && m_ledMaintenanceFactor.isEmpty()) {
      // When none is set, all three names are reported joined by slashes as
      // "Cie97LampType/CieLampMaintenanceFactors/LedMaintenanceFactor"; Locale.ROOT keeps the text
      // independent of the default locale.
      return String.format(Locale.ROOT, "%s/%s/%s", "Cie97LampType", "CieLampMaintenanceFactors",
          "LedMaintenanceFactor");
    }
    return null;
  }

  @Override
  protected <ElemT extends XMLElement & DecodableElement> Optional<ElemT> decodeLightSourceMaintenance(
      Decoder decoder, Supplier<ElemT> supplier) throws OFMLObjectIteratorException {
    // Decoding happens first and clearing afterwards; the caller then assigns the result to the
    // one field it chose, keeping the alternatives exclusive.
    Optional<ElemT> result = super.decodeLightSourceMaintenance(decoder, supplier);
    m_cie97LampType = Optional.empty();
    m_cieLampMaintenanceFactors = Optional.empty();
    m_ledMaintenanceFactor = Optional.empty();
    return result;
  }
}
