/*
 * Holds a list of geometry definitions whose entries can be of two concrete kinds. Because no
 * single constructor fits every entry, readListElement picks the element type from each tag name
 * instead of using a shared supplier.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

/**
 * Geometries.
 */
public final class Geometries extends XMLList<Geometries, GeometryDefinition<?>> {

   private final ArrayList<GeometryDefinition<?>> m_geometries = new ArrayList<>();

   /** Tag name. */
   public static final String TAG_NAME = "Geometries";

   
   @Override
   protected String getElementTagName() {

      // Returns "SimpleGeometry/ModelGeometry". This is a combined label naming both accepted
      // tags, not one real tag name.
      return String.format(Locale.ROOT, "%s/%s", "SimpleGeometry", "ModelGeometry");
   }

   // elements are created by tag name in readListElement
   @Override
   protected Supplier<GeometryDefinition<?>> getElementConstructor() {
      throw new UnsupportedOperationException();
   }


   @Override
   protected GeometryDefinition<?> readListElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException {

      // "SimpleGeometry" builds a SimpleGeometry and "ModelGeometry" builds a ModelGeometry. Any
      // other tag returns null rather than an element or an exception.
      switch (tagName) {

         case "SimpleGeometry":
            return reader.readElement(SimpleGeometry::new);

         case "ModelGeometry":
            return reader.readElement(ModelGeometry::new);

         default:
            return null;
      }
   }
}
