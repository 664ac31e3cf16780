/*
 * A numeric dirt-depreciation value qualified by years and a room condition, read and written as
 * attributes or taken from the decoder stream before the base value. Its RoomCondition enum uses
 * display strings with spaces, so it keeps its own text mapping rather than relying on valueOf.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Util;

import java.io.IOException;

public final class LuminaireDirtDepreciation extends XMLDoubleElement {
public static final String TAG_NAME = "LuminaireDirtDepreciation";

public enum RoomCondition {
   //@formatter:off

   VeryClean("Very Clean"),
   Clean("Clean"),
   Moderate("Moderate"), 
   Dirty("Dirty"),
   VeryDirty("Very Dirty");

   //@formatter:on

   private final String m_str;

   private RoomCondition(String str) {
      m_str = str;
   }

   @Override
   public String toString() {
      return m_str;
   }

   /**
    * Looks the string up in the hash index built over the display texts: a negative slot means no
    * match and throws IllegalArgumentException, otherwise the slot holds an index into s_values.
    * Matching goes through stringEquals on m_str, so "Very Clean" yields VeryClean.
    */
   public static RoomCondition decode(String value) throws IllegalArgumentException {
      RoomCondition[] values = s_values;
      short[] hashIndex = s_xmlToEnumHash;
      int i = Util.gHashLookup(hashIndex, value, values, RoomCondition::stringEquals);
      if (i < 0) throw new IllegalArgumentException();
      return values[hashIndex[i]];
   }

   private boolean stringEquals(String value) {
      return m_str.equals(value);
   }

   /**
    * s_values must stay declared before s_xmlToEnumHash, since static fields initialise in order
    * and the index is built from it.
    */
   private static final RoomCondition[] s_values = RoomCondition.values();
   private static final short[] s_xmlToEnumHash = Util.gMakeHashIndex(s_values, RoomCondition::toString, RoomCondition::stringEquals);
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
   // As in the XML form, years and roomCondition are taken first, then the base class decodes its
   // part.
   m_years = decoder.nextInt();
   m_roomCondition = decoder.nextValue("roomCondition", RoomCondition::decode);
   super.decodeData(decoder);
}
}
