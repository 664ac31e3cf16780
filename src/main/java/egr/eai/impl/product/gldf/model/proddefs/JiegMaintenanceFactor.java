/*
 * A numeric maintenance factor written under the LuminaireMaintenanceFactor tag, qualified by a
 * number of years and a room condition held as attributes. readAttributes and writeAttributes
 * carry them in XML, and decodeData reads them from the decoder stream before the base value.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

public final class JiegMaintenanceFactor extends XMLDoubleElement {
public static final String TAG_NAME = "LuminaireMaintenanceFactor";

public enum RoomCondition {
   //@formatter:off

   Clean, Normal, Dirty;

   //@formatter:on

   public static RoomCondition decode(String value) throws IllegalArgumentException {
      // valueOf matches constant names exactly, so only Clean, Normal and Dirty decode, anything
      // else throwing IllegalArgumentException; with no toString override, each constant's text is
      // its name, which decode accepts back.
      return RoomCondition.valueOf(value);
   }
}

private int m_years;
private RoomCondition m_roomCondition;

// --------------------------------
// Overridden XMLDoubleElement methods
// --------------------------------

@Override
protected boolean hasSimpleType() {
   return false;
}

@Override
protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
   super.readAttributes(reader);
   m_years = reader.getIntAttribute("years");
   m_roomCondition = reader.getAttribute("roomCondition", RoomCondition::decode);
}

@Override
protected void writeAttributes(GLDFWriter writer) throws IOException {
   super.writeAttributes(writer);
   writer.writeAttribute("years", m_years);
   writer.writeAttribute("roomCondition", m_roomCondition);
}

@Override
public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
   // Order matters: years, then roomCondition, then the base class decodes its part.
   m_years = decoder.nextInt();
   m_roomCondition = decoder.nextValue("roomCondition", RoomCondition::decode);
   super.decodeData(decoder);
}
}
