/*
 * Holds a product's identifying metadata: the required id, number and name, optional texts, series
 * and pictures, and two nested attribute groups that always exist. Direct parameters go through a
 * static name-to-setter table. Names listed in SCOPES resolve to the two nested groups, so
 * parameters can also be aimed at those groups. The XML methods read children by tag, write them
 * in a fixed order that skips empty nested groups, and report the first missing required child.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Description;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.GLDFException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class ProductMetaData extends XMLComplexElement implements TraceableElement, ParameterizedElement {

	public static final String TAG_NAME = "ProductMetaData";
	
  /**
   * Required, with no default: it stays null until it is read or set, and findMissingElement
   * reports it while it is null.
   */
  private UniqueProductId m_uniqueProductId;
  private ProductNumber m_productNumber;
  private Name m_name;
  private Optional<Description> m_description = Optional.empty();
  private Optional<TenderText> m_tenderText = Optional.empty();
  private Optional<ProductSeries> m_productSeries = Optional.empty();
  private Optional<Pictures> m_pictures = Optional.empty();
  /**
   * Created eagerly, like the descriptive attributes below, so resolveScopeReference and
   * writeElements never see null.
   */
  private LuminaireMaintenance m_luminaireMaintenance = new LuminaireMaintenance();
  private DescriptiveAttributes m_descriptiveAttributes = new DescriptiveAttributes();

  public ProductMetaData() {
    // void
  }

  @Override
  public ProductMetaData clone() {
    try {
      final ProductMetaData clone = (ProductMetaData) super.clone();
      // Only the two eagerly created groups are copied. They are mutable through scope references,
      // so sharing them would let changes made on the clone reach the original.
      clone.m_luminaireMaintenance = m_luminaireMaintenance.clone();
      clone.m_descriptiveAttributes = m_descriptiveAttributes.clone();
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new AssertionError(ex);
    }
  }

  // =====================================================================================
  // Interface TraceableElement
  // =====================================================================================

  @Override
  public void collectTraceableElements(final Collector collector) {
    // Only the series, the pictures and the descriptive attributes are traced. Luminaire
    // maintenance and the plain value fields are not passed to the collector.
    collector.addChild(m_productSeries);
    collector.addChild(m_pictures);
    collector.addChild(m_descriptiveAttributes);
  }

  // =====================================================================================
  // Interface ParameterizedElement
  // =====================================================================================

  private static final Map<String, Parameter<ProductMetaData>> PARAMS = ParameterizedElement.makeParameterMap(
      new GenericParameter<>("UniqueProductId", UniqueProductId::new, (p, v) -> p.m_uniqueProductId = v),
      new GenericParameter<>("ProductNumber", ProductNumber::new, (p, v) -> p.m_productNumber = v),
      new GenericParameter<>("Name", Name::new, (p, v) -> p.m_name = v),
      new OptionalGenericParameter<>("Description", Description::new, (p, v) -> p.m_description = v),
      new OptionalGenericParameter<>("TenderText", TenderText::new, (p, v) -> p.m_tenderText = v),
      new ProductSeries.Parameter<>(p -> p.m_productSeries, (p, v) -> p.m_productSeries = v),
      new OptionalGenericParameter<>("Pictures", Pictures::new, (p, v) -> p.m_pictures = v)
  );


  
  /**
   * Each name here has a matching case in resolveScopeReference; any name added here needs a case
   * there too.
   */
  private static final ImmutableList<String> SCOPES = Immutable.asList(
      "LuminaireMaintenance",
      "DescriptiveAttributes"
  );
  
  @Override
  public boolean hasParameter(final String name) {
    return PARAMS.containsKey(name);
  }

  @Override
  public boolean setParameter(final String name, final Decoder decoder) throws OFMLObjectIteratorException {
    final Parameter<ProductMetaData> p = PARAMS.get(name);
    // An unknown name returns false instead of throwing. Nested-group parameters are not found
    // here; they are reached through resolveScopeReference.
    return p != null && p.apply(this, decoder);
  }

  @Override
  public List<String> getScopes() {
    return SCOPES;
  }

  @Override
  public ParameterizedElement resolveScopeReference(final String ns, final boolean aux) {
    // Returns the live nested object, not a copy, so parameters set on the result change this
    // metadata.
    switch (ns) {
      case "LuminaireMaintenance":
        return m_luminaireMaintenance;
      case "DescriptiveAttributes":
        return m_descriptiveAttributes;
    }
    // Any other scope name resolves to null.
    return null;
  }

  // =====================================================================================
  // Value Accessors
  // =====================================================================================

  public String getUniqueProductId() {
    // Throws NullPointerException if no unique product id has been read or set yet.
    return m_uniqueProductId.getValue();
  }

  public void setUniqueProductId(final String value) {
    // Wraps the plain string in a new element, replacing any earlier one.
    m_uniqueProductId = new UniqueProductId(value);
  }

  public ProductNumber getProductNumber() {
    return m_productNumber;
  }

  public void setProductNumber(final ProductNumber value) throws GLDFException {
    // The value first passes through check, which can throw GLDFException; the field is assigned
    // only if check returns.
    m_productNumber = check(value, "productNumber");
  }

  public Name getName() {
    return m_name;
  }

  public void setName(final Name value) throws GLDFException {
    m_name = check(value, "name");
  }

  public Optional<Description> getDescription() {
    return m_description;
  }

  public void setDescription(final Optional<Description> value) throws GLDFException {
    m_description = check(value, "description");
  }

  // =====================================================================================
  // XML I/O
  // =====================================================================================

  @Override
  protected void readElement(final GLDFReader reader, final String ns) throws XMLStreamException, XMLSchemaException {
    // The two nested groups are replaced by the read result here, not merged into the existing
    // objects.
    switch (ns) {
      case UniqueProductId.TAG_NAME:
        m_uniqueProductId = reader.readElement(UniqueProductId::new);
        break;
      case ProductNumber.TAG_NAME:
        m_productNumber = reader.readElement(ProductNumber::new);
        break;
      case "Name":
        m_name = reader.readElement(Name::new);
        break;
      case "Description":
        m_description = reader.readOptElement(Description::new);
        break;
      case "TenderText":
        m_tenderText = reader.readOptElement(TenderText::new);
        break;
      case "ProductSeries":
        m_productSeries = reader.readOptElement(ProductSeries::new);
        break;
      case Pictures.TAG_NAME:
        m_pictures = reader.readOptElement(Pictures::new);
        break;
      case "LuminaireMaintenance":
        m_luminaireMaintenance = reader.readElement(LuminaireMaintenance::new);
        break;
      case "DescriptiveAttributes":
        m_descriptiveAttributes = reader.readElement(DescriptiveAttributes::new);
        break;
      default:
        super.readElement(reader, ns);
    }
  }

  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    writer.writeElement(m_uniqueProductId);
    writer.writeElement(m_productNumber);
    writer.writeElement(m_name);
    writer.writeElement(m_description);
    // Tender text is the only child written through writeOptionalText instead of
    // writer.writeElement.
    writeOptionalText(writer, m_tenderText);
    writer.writeElement(m_productSeries);
    writer.writeElement(m_pictures);
    // Empty nested groups are left out of the output, so a product with no maintenance data writes
    // no such element.
    if (m_luminaireMaintenance.hasContent()) writer.writeElement(m_luminaireMaintenance);
    if (m_descriptiveAttributes.hasContent()) writer.writeElement(m_descriptiveAttributes);
  }

  @Override
  protected String findMissingElement() {
    String e = super.findMissingElement();
    if (e != null) return e;
    // Checked in the same order as they are written. With the id present but no number,
    // "ProductNumber" is returned even if the name is missing too.
    if (m_uniqueProductId == null) return UniqueProductId.TAG_NAME;
    if (m_productNumber == null) return ProductNumber.TAG_NAME;
    if (m_name == null) return "Name";
    return null;
  }

  // =====================================================================================
  // Inner type class for unique product id
  // =====================================================================================

  public final static class UniqueProductId extends XMLStringElement {

    public static final String TAG_NAME = "UniqueProductId";

    /**
     * An empty instance for the reader to fill.
     */
    public UniqueProductId() {
      // void
    }

    /**
     * Used by setUniqueProductId to build the element from a plain string.
     */
    public UniqueProductId(String value) {
      super(value);
    }
  }

}
