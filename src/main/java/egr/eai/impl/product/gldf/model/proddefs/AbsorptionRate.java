package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;

/**
 * A double value carrying a "hertz" attribute. The hertz is handled before the value both when
 * decoding and when reading or writing XML.
 */
public final class AbsorptionRate extends XMLDoubleElement {

	/* The name of the XML tag that corresponds to this element. */
	public static final String TAG_NAME = "AbsorptionRate";

	/* The hertz. */
	private int m_hertz;
	
	/**
	 * It decodes the data and store it in this element.
	 *
	 * @param decoder The data decoder for the OFML file.
	 * @throws OFMLObjectIteratorException 
	 */
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException {
		/* Extract the hertz. */
		m_hertz = decoder.nextInt();
		
		/* Extract the value. */
		super.decodeData(decoder);
	}
	
	/**
	 * It's overridden because this element has a hertz attribute.
	 *
	 * @return Always false.
	 */
	protected boolean hasSimpleType() {
		// Returning false makes the base class treat this as an element with attributes, so the
		// hertz overrides below are used.
		return false;
	}

	/**
	 * It's overridden to read the hertz.
	 *
	 * @param reader The reader for this XML document.
	 * @throws XMLSchemaException 
	 */
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
		// The base attributes are read before the hertz, in the same order writeAttributes writes
		// them.
		super.readAttributes(reader);
		
		/* Obtain the hertz. */
		m_hertz = reader.getIntAttribute("hertz", 0);
	}

	/**
	 * It's overridden to write the hertz.
	 *
	 * @param writer The writer for this XML document.
	 * @throws IOException 
	 */
	protected void writeAttributes(GLDFWriter writer) throws IOException {
		super.writeAttributes(writer);
		
		/* Write the hertz. */
		writer.writeAttribute("hertz", m_hertz);
	}
}
