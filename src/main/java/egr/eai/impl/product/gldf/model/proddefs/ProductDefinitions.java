/*
 * The root of the product definitions: it pairs the required product metadata with the variants.
 * Both are read from XML by tag name and written metadata first, then variants. findMissingElement
 * reports the first of the two that is still unset, and collectTraceableElements exposes both as
 * children for tracing.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class ProductDefinitions extends XMLComplexElement implements TraceableElement {

	public static final String TAG_NAME = "ProductDefinitions";
	
  /**
   * Null until the matching element has been read; findMissingElement reports it while it is still
   * null.
   */
  private ProductMetaData m_productMetaData;
  private Variants m_variants;

  public ProductDefinitions() {
    // void
  }
  
  @Override
  public void collectTraceableElements(final Collector collector) {
    // Both children are passed on even when they have not been read yet and are still null.
    collector.addChild(m_productMetaData);
    collector.addChild(m_variants);
  }

  public ProductMetaData getProductMetaData() {
    return m_productMetaData;
  }

  public Variants getVariants() {
    return m_variants;
  }

  @Override
  protected void readElement(final GLDFReader reader, final String ns) throws XMLStreamException, XMLSchemaException {
    switch (ns) {
      case ProductMetaData.TAG_NAME:
        m_productMetaData = reader.readElement(ProductMetaData::new);
        break;

      // This literal must match the name that findMissingElement returns for an absent variants
      // element.
      case "Variants":
        m_variants = reader.readElement(Variants::new);
        break;

      default:
        super.readElement(reader, ns);
    }
  }

  @Override
  protected void writeElements(final GLDFWriter writer) throws IOException {
    writer.writeElement(m_productMetaData);
    writer.writeElement(m_variants);
  }

  @Override
  protected String findMissingElement() {
    // The superclass's own missing element takes priority, then the metadata, then the variants.
    // Null means the element is complete.
    String e = super.findMissingElement();
    if (e != null) return e;
    if (m_productMetaData == null) return ProductMetaData.TAG_NAME;
    if (m_variants == null) return "Variants";
    return null;
  }
}
