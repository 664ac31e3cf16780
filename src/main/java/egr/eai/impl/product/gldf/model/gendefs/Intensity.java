/*
 * An element carrying a double value plus a required integer wavelength attribute. It keeps the
 * wavelength in step across decoding, reading and writing, and reports that it is not a simple
 * type.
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
 * Intensity.
 */
public final class Intensity extends XMLDoubleElement {

   private int m_wavelength;

   /** Tag name. */
   public static final String TAG_NAME = "Intensity";

   
   /**
    * Decode element data.
    */
   @Override
   public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
   
      // The wavelength is taken from the decoder before the base double value, so it must come
      // first in the decoded data. Unlike the hours value in LedMaintenanceFactor, it is read with
      // no name and no default.
      m_wavelength = decoder.nextInt();
   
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
   
      // Read with no default value, in contrast to LedMaintenanceFactor, which falls back to 0
      // hours.
      m_wavelength = reader.getIntAttribute("wavelength");
   }


   /**
    * Write attributes
    */
   @Override
   protected void writeAttributes(GLDFWriter writer) throws IOException {
      
      super.writeAttributes(writer);
   
      // The wavelength is written every time, including when its value is 0.
      writer.writeAttribute("wavelength", m_wavelength);
   }
}
