/*
 * A text element tagged LicenseKey that carries an application attribute, which decoding, XML
 * reading and XML writing all handle alongside the base element's data.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

public final class LicenseKey extends XMLStringElement
{
	private String m_application;

	public static final String TAG_NAME = "LicenseKey";

	@Override
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
	{
		// The first decoded string is the application, so it must be taken before the base class
		// decodes the remaining data.
		m_application = decoder.nextString();
		super.decodeData(decoder);
	}

	@Override
	protected boolean hasSimpleType()
	{
		return false;
	}

	@Override
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException
	{
		// Base attributes are read first, then the application attribute.
		super.readAttributes(reader);
		m_application = reader.getAttribute("application");
	}

	@Override
	protected void writeAttributes(GLDFWriter writer) throws IOException
	{
		super.writeAttributes(writer);
		writer.writeAttribute("application", m_application);
	}
}
