/*
 * A text element tagged EMail that also carries a mailto attribute, which is handled during
 * decoding, XML reading and XML writing.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

public final class EMail extends XMLStringElement
{
	private String m_mailto;

	public static final String TAG_NAME = "EMail";

	@Override
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
	{
		// The mailto value takes the decoder's first string, so it must be read before the base
		// class consumes the rest.
		m_mailto = decoder.nextString();
		super.decodeData(decoder);
	}

	@Override
	protected boolean hasSimpleType()
	{
		// Reports a non-simple type, as every element in these files that adds its own attributes
		// does.
		return false;
	}

	@Override
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException
	{
		super.readAttributes(reader);
		m_mailto = reader.getAttribute("mailto");
	}

	@Override
	protected void writeAttributes(GLDFWriter writer) throws IOException
	{
		super.writeAttributes(writer);
		writer.writeAttribute("mailto", m_mailto);
	}
}
