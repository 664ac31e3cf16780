/*
 * Stores the raw string of an enumerated element. Subclasses must define isValidValue, which both
 * decode paths apply before the value is stored.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * Implements the xs:string data type with enumeration restriction.
 * 
 */
public abstract class XMLEnumElement extends XMLGenericSimpleElement<String> {
	@Override
	protected WhiteSpaceMode getWhiteSpaceMode() {
		return WhiteSpaceMode.Preserve;
	}

	@Override
	protected String decodeValue(GLDFReader reader, String data) throws XMLSchemaException {
		// Nothing is trimmed here, so surrounding spaces stay in the value that isValidValue
		// checks.
		return data;
	}

	@Override
	protected String decodeValue(OFMLObjectIterator iter) throws OFMLObjectIteratorException {
		return iter.nextString();
	}

	/**
	 * Redeclared abstract so that every enum subclass must list its allowed strings.
	 */
	@Override
	protected abstract boolean isValidValue(String value);

	@Override
	protected String encodeValue(String value) {
		return value;
	}
}
