/*
 * Holds an xs:boolean value as a primitive field. It is filled either from XML text in
 * decodeContent or from an object iterator in decodeData, and written back by encodeContent.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * Implements the xs:boolean data type.
 * 
 */
public abstract class XMLBooleanElement extends XMLPrimitiveSimpleElement {
	private boolean m_value;

	@Override
	public void decodeData(Decoder iter) throws OFMLObjectIteratorException {
		// Any nonzero integer counts as true.
		m_value = iter.nextInt() != 0;
	}

	@Override
	protected boolean hasSimpleType() {
		return true;
	}

	@Override
	protected final void decodeContent(GLDFReader reader, String data) throws XMLSchemaException {
		final boolean value;
		// Only these four schema literals are accepted; any other text, such as "TRUE", raises a
		// schema exception.
		switch (data) {
		case "0":
		case "false":
			value = false;
			break;

		case "1":
		case "true":
			value = true;
			break;

		default:
			throw reader.newSchemaException("invalid boolean");
		}

		m_value = value;
	}

	@Override
	protected final String encodeContent() {
		// Always writes "true" or "false", even when the text read was "1" or "0".
		return Boolean.toString(m_value);
	}
}
