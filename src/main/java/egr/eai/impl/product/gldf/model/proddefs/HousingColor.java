/*
 * Localized housing-color text that may also carry a RAL number in an optional ral attribute.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.LocalizedText;

import java.io.IOException;
import java.util.Locale;
import java.util.OptionalInt;

public final class HousingColor extends LocalizedText {
public static final String TAG_NAME = "HousingColor";

private OptionalInt m_ral = OptionalInt.empty();

@Override
protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
   super.readAttributes(reader);
   // The reader gets the range 1000 to 9999; when m_ral is empty, writeAttributes emits no ral
   // attribute.
   m_ral = reader.getOptIntAttribute("ral", 1000, 9999);
}

@Override
protected void writeAttributes(GLDFWriter writer) throws IOException {
   super.writeAttributes(writer);
   // Locale.ROOT keeps the digits ASCII whatever the default locale; e.g. 9010 is written "9010".
   if (m_ral.isPresent()) writer.writeAttribute("ral", String.format(Locale.ROOT, "%04d", m_ral.getAsInt()));
}
}
