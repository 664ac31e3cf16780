/*
 * Abstract element holding two peak divergence values, tagged C0-C180 and C90-C270, each a double
 * child element. Values come either from XML children in any order or from a decoder in fixed
 * order, and both are required by findMissingElement. Reading, writing and the missing-element
 * check are final here, so subclasses cannot change them.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public abstract class PeakDivergence extends XMLComplexElement implements DecodableElement
{
	/**
	 * Both stay null until read or decoded; findMissingElement reports whichever is still null.
	 */
	private C0_C180  m_c0_c180;
	private C90_C270 m_c90_c270;	
	
	
	public static final class C0_C180 extends XMLDoubleElement
	{
		public static final String TAG_NAME = "C0-C180";
	}

	public static final class C90_C270 extends XMLDoubleElement
	{
		public static final String TAG_NAME = "C90-C270";
	}
	
	@Override
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
	{
		// Decoder order matters: the first value goes to C0-C180, the second to C90-C270.
		m_c0_c180 = decoder.nextElement(C0_C180::new);
		m_c90_c270 = decoder.nextElement(C90_C270::new);
		
	}

	@Override
	protected final void readElement(GLDFReader input, String tagName) throws XMLStreamException, XMLSchemaException
	{
		switch(tagName)
		{
			case C0_C180.TAG_NAME:
				m_c0_c180 = input.readElement(C0_C180::new);
				break;

			case C90_C270.TAG_NAME:
				m_c90_c270 = input.readElement(C90_C270::new);
				break;

			// Other tags go to XMLComplexElement's reader.
			default:
				super.readElement(input, tagName);
				break;
		}
	}

	@Override
	protected final void writeElements(GLDFWriter output) throws IOException
	{
		// Written in the same order they are decoded.
		output.writeElement(m_c0_c180);
		output.writeElement(m_c90_c270);
	}

	@Override
	protected final String findMissingElement()
	{
		final String elementTag = super.findMissingElement();
		if (elementTag != null)
			return elementTag;

		// Checked in order, so when both are missing only C0-C180 is reported.
		if (m_c0_c180 == null)
			return C0_C180.TAG_NAME;

		if (m_c90_c270 == null)
			return C90_C270.TAG_NAME;

		return null;
	}
}
