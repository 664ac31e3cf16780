/*
 * A file reference to geometry content. It adds an optional level-of-detail value and keeps it in
 * step across three paths: decoding from a Decoder, reading XML attributes, and writing them back.
 * Each override first runs the base class step and then handles levelOfDetail. The reference
 * declares itself non-simple and uses the content category "geo".
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.LevelOfDetail;

import java.io.IOException;
import java.util.Optional;

/**
 * Geometry file reference.
 */
public final class GeometryFileReference extends FileDefinitionReference<GeometryFileReference> {

   /**
    * Empty when no level of detail was given, read or decoded.
    */
   private Optional<LevelOfDetail> m_levelOfDetail = Optional.empty();

   /** Tag name. */
   public static final String TAG_NAME = "GeometryFileReference";


   /**
    * Constructor.
    */
   public GeometryFileReference() {
   }

   /**
    * Constructor.
    * @param definition       referenced file definition
    * @param levelOfDetail    level of detail (or none)
    */
   public GeometryFileReference(FileDefinition definition, Optional<LevelOfDetail> levelOfDetail) {

      super(definition);

      // The Optional is stored exactly as passed, so an empty Optional means no level of detail.
      m_levelOfDetail = levelOfDetail;
   }


   /**
    * Clone this object.
    */
   @Override
   public GeometryFileReference clone() {
      return super.clone();
   }

   
   /**
    * Decode data
    */
   @Override
   public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {

      // The base reference data is consumed from the decoder first, and then the optional level
      // value is read. The decoder hands out values in sequence, so swapping these two steps would
      // read the wrong items.
      super.decodeData(decoder);

      m_levelOfDetail = decoder.nextOptionalValue("levelOfDetail", LevelOfDetail::decode);
   }


   @Override
   protected boolean isSimpleReference() {
      return false;
   }


   @Override
   protected void readAttributes(GLDFReader reader) throws XMLSchemaException {

      super.readAttributes(reader);

      // If the attribute is absent the field becomes empty. If it is present, its text is
      // converted by LevelOfDetail.decode.
      m_levelOfDetail = reader.getOptAttribute("levelOfDetail", LevelOfDetail::decode);
   }

   @Override
   protected void writeAttributes(GLDFWriter writer) throws IOException {

      super.writeAttributes(writer);

      // Writes the enum constant's toString text, the same text LevelOfDetail.decode turns back
      // into a value when the attribute is read.
      writer.writeAttribute("levelOfDetail", m_levelOfDetail, Enum::toString);
   }

   /**
    * Get content category used for this reference.
    */
   @Override
   protected String getContentCategory() {
      return "geo";
   }
}
