/*
 * One product series entry: an id attribute, a required name, and an optional description,
 * pictures and hyperlinks. It can be filled from XML, with the id taken from an attribute and the
 * rest from child tags, or from a decoder that yields the same values in a fixed sequence. Only
 * the pictures are exposed for tracing, and findMissingElement requires only the name.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.Description;
import egr.eai.impl.product.gldf.model.types.Hyperlinks;
import egr.eai.impl.product.gldf.model.types.Name;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.util.xml.XML;

import java.io.IOException;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class ProductSerie extends XMLComplexElement implements TraceableElement, DecodableElement {

  public static final String TAG_NAME = "ProductSerie";

  /**
   * Comes from the id attribute when reading XML, or from the first value the decoder yields.
   */
  private String m_id;
  private Name m_name;
  private Optional<Description> m_description = Optional.empty();
  private Optional<Pictures> m_pictures = Optional.empty();
  private Optional<Hyperlinks> m_hyperlinks = Optional.empty();



  // =====================================================================================
  // Interface TraceableElement
  // =====================================================================================

  @Override
  public void collectTraceableElements(Collector collector) {
    // Only the pictures are traced; the name, description and hyperlinks are not passed to the
    // collector.
    collector.addChild(m_pictures);
  }

  // =====================================================================================
  // Interface DecodableElement
  // =====================================================================================

  @Override
  public void decodeData(final Decoder decoder) throws OFMLObjectIteratorException {
    // Values are consumed strictly in this order: id, name, description, pictures, hyperlinks.
    // Reordering these calls would assign decoded values to the wrong fields. The id must pass
    // XML::isValidNCName.
    m_id = decoder.nextString("id", XML::isValidNCName);
    m_name = decoder.nextElement(Name::new);
    m_description = decoder.nextOptionalElement(Description::new);
    m_pictures = decoder.nextOptionalElement(Pictures::new);
    m_hyperlinks = decoder.nextOptionalElement(Hyperlinks::new);
  }

  public String getId() {
    return m_id;
  }

  // =====================================================================================
  // XML I/O
  // =====================================================================================

  @Override
  protected void readAttributes(final GLDFReader reader) throws XMLSchemaException {
    super.readAttributes(reader);
    // The superclass reads its own attributes first; the id is then taken through the reader,
    // which receives this element.
    m_id = reader.getIdAttribute(this);
  }

  @Override
  protected void readElement(final GLDFReader reader, final String ns) throws XMLStreamException, XMLSchemaException {
    switch (ns) {
      case "Name":
        m_name = reader.readElement(Name::new);
        break;
      case "Description":
        m_description = reader.readOptElement(Description::new);
        break;
      case Pictures.TAG_NAME:
        m_pictures = reader.readOptElement(Pictures::new);
        break;
      case "Hyperlinks":
        m_hyperlinks = reader.readOptElement(Hyperlinks::new);
        break;
      default:
        super.readElement(reader, ns);
    }
  }

  @Override
  protected void writeAttributes(final GLDFWriter writer) throws IOException {
    super.writeAttributes(writer);
    // Writes the id after the superclass attributes, mirroring readAttributes.
    writer.writeIdAttribute(m_id);
  }

  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    // The written order of name, description, pictures and hyperlinks matches the decoder order in
    // decodeData.
    writer.writeElement(m_name);
    writer.writeElement(m_description);
    writer.writeElement(m_pictures);
    writer.writeElement(m_hyperlinks);
  }

  @Override
  protected String findMissingElement() {
    String e = super.findMissingElement();
    if (e != null) return e;
    // Only the name is required here; a null id is not reported by this check.
    if (m_name == null) return "Name";
    return null;
  }
}
