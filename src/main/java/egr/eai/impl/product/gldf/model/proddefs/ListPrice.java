/*
 * A numeric list price tagged with a currency; the currency comes from an XML attribute or from
 * the decoder stream ahead of the base value.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Currency;

public final class ListPrice extends XMLDoubleElement {
public static final String TAG_NAME = "ListPrice";

private Currency m_currency;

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
   // Currency.getInstance takes an ISO 4217 code such as "EUR" and throws IllegalArgumentException
   // for unknown codes; toString gives that code back, so the written attribute reads the same.
   m_currency = reader.getAttribute("currency", Currency::getInstance);
}

@Override
protected void writeAttributes(GLDFWriter writer) throws IOException {
   super.writeAttributes(writer);
   writer.writeAttribute("currency", m_currency.toString());
}

@Override
public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
   // The currency code must precede the base value in the stream.
   m_currency = decoder.nextValue("currency", Currency::getInstance);
   super.decodeData(decoder);
}
}
