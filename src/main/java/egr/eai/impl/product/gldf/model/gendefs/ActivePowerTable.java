package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Meta definition for dimming parameters in light controls:
 *  
 * xs:element name="ActivePowerTable"
 *  
 *  The table contains FluxFactor definitions.
 *  attribute name="type"
 *      "Steps" = graduated dimming in steps
 *      "Continuously" = continuous dimming
 *
 */
public final class ActivePowerTable extends DecodableXMLList<ActivePowerTable, FluxFactor> {
  /**
   * Each child element is handled as a FluxFactor, under the tag returned by getElementTagName.
   */
  public final static String TAG_NAME = "ActivePowerTable";
  
  // the meta type of the table
  private Type m_type;
  
  @Override
  protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
    super.readAttributes(reader);
    // The attribute must spell a constant name exactly, with matching case, such as "Steps".
    m_type = reader.getAttribute("type", Type::decode);
  }
  
  @Override
  protected void writeAttributes(GLDFWriter writer) throws IOException {
    super.writeAttributes(writer);  
    writer.writeAttribute("type", m_type);
  }
  
  @Override
  protected String getElementTagName() {
    // Child tag of each table entry. It is not the table's own TAG_NAME.
    return "FluxFactor";
  }

  @Override
  protected Supplier<FluxFactor> getElementConstructor() {
    return FluxFactor::new;
  }

  public enum Type {
    Steps, Continuously;

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null.
     */
    public static Type decode(final String value) throws IllegalArgumentException {
      return valueOf(value);
    }
  }
}
