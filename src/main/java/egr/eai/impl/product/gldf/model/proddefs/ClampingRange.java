package egr.eai.impl.product.gldf.model.proddefs;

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

/**
 * Both Lower and Upper are required. findMissingElement reports whichever is absent, checking
 * Lower first.
 */
public final class ClampingRange extends XMLComplexElement implements DecodableElement {
	
	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "ClampingRange";

	/* The elements that this element contains. */
	private Lower m_lower;
	private Upper m_upper;
	
	/**
	 * It decodes the data and store it in this element.
	 *
	 * @param decoder The data decoder for the OFML file.
	 * @throws OFMLObjectIteratorException 
	 */
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
		// The decoder supplies Lower before Upper. Swapping these two lines would exchange the
		// bounds.
		m_lower = decoder.nextElement(Lower::new);
		m_upper = decoder.nextElement(Upper::new);
	}

	/**
	 * Reads a child element of this XML element.
	 *
	 * @param reader The reader for this XML document.
	 * @param tagName The tag name of the child element.
	 * @throws XMLStreamException 
	 * @throws XMLSchemaException 
	 */
	protected void readElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException {
		// Any other tag is passed to the superclass, which decides how to handle it.
		switch (tagName) {
		case Lower.TAG_NAME:
			m_lower = reader.readElement(Lower::new);
			break;
		case Upper.TAG_NAME:
			m_upper = reader.readElement(Upper::new);
			break;
		default:
			super.readElement(reader, tagName);
		}
	}
	
	/**
	 * Writes the elements that this XML element contains.
	 *
	 * @param writer The writer for this XML document.
	 * @throws IOException 
	 */
	protected void writeElements(GLDFWriter writer) throws IOException {
		// Lower is always written before Upper, whatever order they were read in.
		writer.writeElement(m_lower);
		writer.writeElement(m_upper);
	}
	
	/**
	 * It finds a missing element in this element.
	 *
	 * @return The XML tag name of the missing element.
	 */
	protected String findMissingElement() {
		/* Find any missing element in this element's superclass. */
		String missingElem = super.findMissingElement();
		// Missing elements reported by the superclass take precedence over this class's own
		// checks.
		if(missingElem != null) return missingElem;
		
		/* Check if it misses a Lower element. */
		if(m_lower == null) return Lower.TAG_NAME;
		
		/* Check if it misses a Upper element. */
		if(m_upper == null) return Upper.TAG_NAME;
		
		/* No required element is missing. */
		return null;
	}

	/**
	 * The lower bound of the range, held as a double.
	 */
	public static final class Lower extends XMLDoubleElement {

		/* The name of the  XML tag that corresponds to this element. */
		public static final String TAG_NAME = "Lower";
	}

	/**
	 * The upper bound of the range, held as a double.
	 */
	public static final class Upper extends XMLDoubleElement {

		/* The name of the  XML tag that corresponds to this element. */
		public static final String TAG_NAME = "Upper";
	}
}
