/*
 * Serializes and parses named access methods as "accessMethod" XML elements. Writing emits the
 * name and type attributes, then lets subclasses add attributes and then child elements through
 * two empty hook methods. Reading takes the name and type from the current start element and
 * rejects a name the reader already holds. It then picks a subclass by the type string and
 * registers the result with the reader. A type string that matches none of the known constants
 * falls back to an unknown-method subclass instead of failing.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IAccessMethod;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.generic.Strings;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represents an access method.
 */
abstract class AccessMethod implements IAccessMethod {
   protected AccessMethod(String name) {
      // The name must be a Unicode identifier; this is checked only when assertions are enabled.
      assert Strings.gIsUnicodeIdentifier(name);
      m_name = name;
   }

   @Override
   public final String getName() {
      return m_name;
   }

   abstract String getType();

   abstract boolean isBuiltin();

   void write(IXMLWriter writer) throws IOException {
      writer.startElement("accessMethod", ElementFormat.SingleLine);
      writer.attribute("name", m_name);
      writer.attribute("type", getType());
      // Subclass attributes are written before any child elements so that they stay on the start
      // tag.
      writeAttributes(writer);
      writeElements(writer);
      writer.endElement();
   }

   protected void writeAttributes(IXMLWriter writer) throws IOException {
   }

   protected void writeElements(IXMLWriter writer) throws IOException {
   }

   static void read(CalculationReader reader) throws XMLStreamException, XMLSchemaException {
      XMLStreamReader xr = reader.getStreamReader();

      // Precondition: the stream reader is positioned on an accessMethod start element.
      assert xr.isStartElement() && xr.getLocalName().equals("accessMethod");

      final AttributeParser nameParser = XML.unicodeIdentifierParser();
      String name = (String) XML.getAttribute(xr, "name", nameParser);

      // Names must be unique per reader; this check runs before the type is read, so a duplicate
      // is rejected even when its type is unknown.
      if (reader.getAccessMethod(name) != null)
         throw XML.newSchemaException(xr, "duplicate access method '%s'", name);

      String type = (String) XML.getAttribute(xr, "type", nameParser);

      final AccessMethod m;
      switch (type) {
      case BUILTIN:
         m = BuiltinAccessMethod.read(reader, name, type);
         break;
      case PLUGIN:
         m = PluginAccessMethod.read(reader, name, type);
         break;
      case FIXED_VALUE:
         m = FixedValueAccessMethod.read(reader, name, type);
         break;
      default:
         m = UnknownAccessMethod.read(reader, name, type);
         break;
      }

      reader.addAccessMethod(m);
   }

   private final String m_name;

   /**
    * Type strings that read matches to choose the subclass; any other value goes to the default
    * branch.
    */
   static final String BUILTIN = "builtin";
   static final String PLUGIN = "plugin";
   static final String FIXED_VALUE = "fixed_value";
}
