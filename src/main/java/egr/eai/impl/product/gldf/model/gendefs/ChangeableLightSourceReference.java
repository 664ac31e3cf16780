/*
 * Refers to a ChangeableLightSource by id through the changeableLightSourceId attribute and
 * carries an optional lightSourceCount with default 1. The id and count come from XML attributes
 * in readAttributes. The count can also come from a Decoder, after the superclass has decoded its
 * own part. setTargetId fills the id from a target element. Both attributes are written back, and
 * the element has no children.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.OptionalInt;

/**
 * Reference to a previously declared single lightSource:
 * 
 * xs:element name="LightSourceReference"
 *
 * Fields of a light source reference:
 * <ul>
 * <li>
 * attribute name="changeableLightSourceId"
 * [reference to changeableLightSource] 
 * attribute name="lightSourceCount" default="1"<br/>
 * [number of light sources] 
 * </li>
 * </ul>
 * 
 * XML example: 
 * <ul>
 * <li>
 * &lt;LightSourceReference changeableLightSourceId="Changeable1" lightSourceCount="2" /&gt;
 * </li>
 * </ul>
 *
 */
public final class ChangeableLightSourceReference
    extends DefinitionReference<ChangeableLightSourceReference, ChangeableLightSource> {
  public final static String TAG_NAME = "LightSourceReference";

  private String m_changeableLightSourceId;
  /**
   * Empty until read or decoded; both the reader and the decoder are given 1 as the default for
   * this count.
   */
  private OptionalInt m_lightSourceCount = OptionalInt.empty();

  // ==========================[ Cloneable ]==========================

  @Override
  public ChangeableLightSourceReference clone() {
    return super.clone();
  }
  
  @Override
  public String getIdRefAttributeName() {
    return "changeableLightSourceId";
  }

  @Override
  public Class<ChangeableLightSource> getTargetType() {
    return ChangeableLightSource.class;
  }

  @Override
  public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
    super.decodeData(decoder);
    // Runs after super.decodeData, so the count is taken after whatever the superclass consumes
    // from the decoder.
    m_lightSourceCount = decoder.nextOptionalInt("lightSourceCount", 1);
  }

  @Override
  protected boolean isSimpleReference() {
    return false;
  }

  @Override
  protected void readAttributes(final GLDFReader reader) throws XMLSchemaException {
    super.readAttributes(reader);
    m_changeableLightSourceId = getIdRefAttribute(reader);
    m_lightSourceCount = reader.getOptIntAttribute("lightSourceCount", 1);
  }

  @Override
  protected void writeAttributes(final GLDFWriter writer) throws IOException {
    super.writeAttributes(writer);
    writer.writeAttribute("changeableLightSourceId", m_changeableLightSourceId);
    writer.writeAttribute("lightSourceCount", m_lightSourceCount);
  }

  @Override
  protected void writeElements(final GLDFWriter writer) {
    // no child elements
  }

  @Override
  protected void setTargetId(final ChangeableLightSource element) {
    // Takes the target's id so that the written changeableLightSourceId names that light source.
    m_changeableLightSourceId = element.getId();
  }
}
