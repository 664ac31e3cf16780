/*
 * Holds a product's operations-and-maintenance data: six optional child elements and one ATEX
 * element that is always present. The data can be filled either by reading XML or by setting named
 * parameters from a decoder. Parameter names that begin with "ATEX-" are handed to the ATEX
 * object, and every other name is looked up in a static table that pairs each name with a
 * constructor and a field setter. readElement routes each child tag into its field. writeElements
 * emits the fields in a fixed order and skips ATEX when it has no content. hasContent lets a
 * parent skip this whole element in the same way.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.proddefs.atex.ATEX;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class OperationsAndMaintenanceAttributes extends XMLComplexElement implements ParameterizedElement {

  // =====================================================================================
  // Constants for XML representation
  // =====================================================================================
  public static final String TAG_NAME = "OperationsAndMaintenance";


  // =====================================================================================
  // Elements
  // =====================================================================================
  private Optional<UsefulLifeTimes> m_usefulLifeTimes = Optional.empty();
  private Optional<MedianUsefulLifeTimes> m_medianUsefulLifeTimes = Optional.empty();
  private Optional<OperatingTemperature> m_operatingTemperature = Optional.empty();
  private Optional<AmbientTemperature> m_ambientTemperature = Optional.empty();
  private Optional<RatedAmbientTemperature> m_ratedAmbientTemperature = Optional.empty();
  /**
   * Not wrapped in Optional like its siblings. It is created in the constructor and only replaced
   * by a read result, so the delegating calls below use it without a null check.
   */
  private ATEX m_atex;
  private Optional<AcousticAbsorptionRates> m_acousticAbsorptionRates = Optional.empty();
  
  
  // =====================================================================================
  // Constructors and cloning
  // =====================================================================================
  public OperationsAndMaintenanceAttributes() {
    // Created eagerly so that hasParameter, setParameter, hasContent and writeElements can call it
    // directly before any XML has been read.
    m_atex = new ATEX();
  }

  @Override
  public OperationsAndMaintenanceAttributes clone() {
    try {
      final OperationsAndMaintenanceAttributes clone = (OperationsAndMaintenanceAttributes) super.clone();
      // The ATEX object is mutable through setParameter, so it gets its own copy; parameters set
      // on the clone's ATEX then do not reach the original's. Other fields keep whatever
      // super.clone assigns.
      clone.m_atex = m_atex.clone();
      return clone;
    } catch (CloneNotSupportedException ex) {
      // A CloneNotSupportedException is treated as impossible and rethrown unchecked, which keeps
      // clone's signature free of checked exceptions.
      throw new AssertionError(ex);
    }
  }

  
  // =====================================================================================
  // Parameterization
  // =====================================================================================
  private static final Map<String, Parameter<OperationsAndMaintenanceAttributes>> PARAMS = ParameterizedElement.makeParameterMap(
      new OptionalGenericParameter<>("UsefulLifeTimes", UsefulLifeTimes::new, (oma, value) -> oma.m_usefulLifeTimes = value),
      new OptionalGenericParameter<>("MedianUsefulLifeTimes", MedianUsefulLifeTimes::new, (oma, value) -> oma.m_medianUsefulLifeTimes = value),
      new OptionalGenericParameter<>("OperatingTemperature", OperatingTemperature::new, (oma, value) -> oma.m_operatingTemperature = value),
      new OptionalGenericParameter<>("AmbientTemperature", AmbientTemperature::new, (oma, value) -> oma.m_ambientTemperature = value),
      new OptionalGenericParameter<>("RatedAmbientTemperature", RatedAmbientTemperature::new, (oma, value) -> oma.m_ratedAmbientTemperature = value),
      new OptionalGenericParameter<>("AcousticAbsorptionRates", AcousticAbsorptionRates::new, (oma, value) -> oma.m_acousticAbsorptionRates = value)
  );


  @Override
  public boolean hasParameter(final String name) {
    // Routing is by prefix only. "ATEX-Zone" is answered by the ATEX object, while
    // "OperatingTemperature" is answered by the PARAMS table.
    return name.startsWith("ATEX-")
        ? m_atex.hasParameter(name) : PARAMS.containsKey(name);
  }

  @Override
  public boolean setParameter(final String name, final Decoder decoder) throws OFMLObjectIteratorException {
    if (name.startsWith("ATEX-")) {
      return m_atex.setParameter(name, decoder);
    } else {
      final Parameter<OperationsAndMaintenanceAttributes> p = PARAMS.get(name);
      // An unknown name yields false instead of an exception; for a known name, the result is
      // whatever the parameter's apply reports.
      return p != null && p.apply(this, decoder);
    }
  }

  @Override
  public List<String> getScopes() {
    // There are no nested scopes, so resolveScopeReference has nothing to resolve.
    return Immutable.emptyList();
  }

  @Override
  public ParameterizedElement resolveScopeReference(final String scope, final boolean aux) {
    // Returns null for every scope name, matching the empty list from getScopes.
    return null;
  }


  // =====================================================================================
  // XML I/O Operations
  // =====================================================================================
  boolean hasContent() {
    // Package-private check used when writing: the element counts as non-empty if any optional
    // child is present or ATEX itself has content.
    return m_usefulLifeTimes.isPresent()
        || m_medianUsefulLifeTimes.isPresent()
        || m_operatingTemperature.isPresent()
        || m_ambientTemperature.isPresent()
        || m_ratedAmbientTemperature.isPresent()
        || m_atex.hasContent()
        || m_acousticAbsorptionRates.isPresent();
  }


  @Override
  protected void readElement(final GLDFReader reader, final String ns) throws XMLStreamException, XMLSchemaException {
    // ns carries the child tag name. Names not handled here fall through to the superclass at the
    // default branch.
    switch (ns) {
      case "UsefulLifeTimes":
        m_usefulLifeTimes = reader.readOptElement(UsefulLifeTimes::new);
        break;
      case "MedianUsefulLifeTimes":
        m_medianUsefulLifeTimes = reader.readOptElement(MedianUsefulLifeTimes::new);
        break;
      case "OperatingTemperature":
        m_operatingTemperature = reader.readOptElement(OperatingTemperature::new);
        break;
      case "AmbientTemperature":
        m_ambientTemperature = reader.readOptElement(AmbientTemperature::new);
        break;
      case RatedAmbientTemperature.TAG_NAME:
        m_ratedAmbientTemperature = reader.readOptElement(RatedAmbientTemperature::new);
        break;
      case "ATEX":
        // Uses readElement rather than readOptElement because this field is a plain object, not an
        // Optional.
        m_atex = reader.readElement(ATEX::new);
        break;
      case "AcousticAbsorptionRates":
        m_acousticAbsorptionRates = reader.readOptElement(AcousticAbsorptionRates::new);
        break;
      default:
        super.readElement(reader, ns);
    }
  }


  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    // Children are written in this fixed sequence. Only ATEX needs an explicit content check,
    // because it is not held in an Optional.
    writer.writeElement(m_usefulLifeTimes);
    writer.writeElement(m_medianUsefulLifeTimes);
    writer.writeElement(m_operatingTemperature);
    writer.writeElement(m_ambientTemperature);
    writer.writeElement(m_ratedAmbientTemperature);
    if (m_atex.hasContent()) writer.writeElement(m_atex);
    writer.writeElement(m_acousticAbsorptionRates);
  }
  
  
  // =====================================================================================
  // Inner types
  // =====================================================================================
	public static final class RatedAmbientTemperature extends XMLIntElement {
	  /**
	   * Also serves as the case label in readElement, so the tag name is stated only once.
	   */
	  public static final String TAG_NAME = "RatedAmbientTemperature";
	}
}
