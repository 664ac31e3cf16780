/*
 * An element carrying a double value plus an integer hours attribute that defaults to 0. It keeps
 * hours in step across decoding, reading and writing.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

/**
 * LED maintenance factor.
 */
public final class LedMaintenanceFactor extends XMLDoubleElement {

   private int m_hours;

   /** Tag name. */
   public static final String TAG_NAME = "LedMaintenanceFactor";


   /**
    * Decode element data.
    */
   @Override
   public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
   
      // The value named "hours" is read first, with 0 as its fallback, and only then the base
      // double value.
      m_hours = decoder.nextInt("hours", 0);
   
      super.decodeData(decoder);
   }

   
   /**
    * Check if this element has a simple type.
    */
   @Override
   protected boolean hasSimpleType() {

      return false;
   }
   
   /**
    * Read attributes
    */
   @Override
   protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
      
      super.readAttributes(reader);
   
      // A missing attribute gives 0 hours.
      m_hours = reader.getIntAttribute("hours", 0);
   }


   /**
    * Write attributes
    */
   @Override
   protected void writeAttributes(GLDFWriter writer) throws IOException {
      
      super.writeAttributes(writer);
   
      // Hours is always written. So an element read without the attribute is written back with
      // hours="0".
      writer.writeAttribute("hours", m_hours);
   }
}
