package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * Implements the xs:int data type.
 * 
 */
public abstract class XMLIntElement extends XMLPrimitiveSimpleElement {
	private int m_value;

	/**
	 * Creates an {@code XMLIntElement} that does not hold a value yet.
	 */
	public XMLIntElement() {
	}

	/**
	 * Creates an {@code XMLIntElement} that is already set to a value.
	 * 
	 * @param value Initial value
	 */
	protected XMLIntElement(int value) {
		m_value = value;
	}

	/**
	 * Parses a {@code int} literal as specified by XML schema.
	 * 
	 * @param reader - the reader
	 * @param data - text
	 * @return - parsed value
	 * @throws XMLSchemaException - if the input is not a valid {@code int}
	 *                            literal according to XML schema.
	 */
	public static int decode(GLDFReader reader, String data) throws XMLSchemaException {
		// Whitespace is collapsed first because Integer.parseInt rejects any whitespace; for
		// example, " 42 " parses as 42.
		return decodeValue(reader, WhiteSpaceMode.Collapse.normalize(data));
	}

	@Override
	public void decodeData(Decoder iter) throws OFMLObjectIteratorException {
		final int value = iter.nextInt();
		// The range check also applies to the decoder path, and the field changes only if the
		// value passes.
		if (!isValidValue(value))
			throw new OFMLObjectIteratorException.InvalidValue(getTagName());

		m_value = value;
	}

	@Override
	protected boolean hasSimpleType() {
		return true;
	}

	@Override
	protected final void decodeContent(GLDFReader reader, String data) throws XMLSchemaException {
		final int value = decodeValue(reader, data);
		if (!isValidValue(value)) {
			throw reader.newSchemaException("invalid or out-of-range value");
		}
		m_value = value;
	}

	@Override
	protected final String encodeContent() {
		// Writes the canonical form, so "+007" is written back as "7".
		return Integer.toString(m_value);
	}

	/**
	 * Tells whether the specified <code>int</code> value is within its
	 * intended range.
	 * 
	 * @param value <code>int</code> value to be tested.
	 * @return <code>true</code> if the specified value satisfies all input range
	 *         requirements; otherwise <code>false</code>.
	 */
	protected boolean isValidValue(int value) {
		return true;
	}

	private static int decodeValue(GLDFReader reader, String trimmedInput) throws XMLSchemaException {
		int value;
		try {
			// parseInt accepts a leading sign and rejects values outside the int range; for
			// example, "2147483648" is a schema error.
			value = Integer.parseInt(trimmedInput);
		} catch (NumberFormatException e) {
			throw reader.newSchemaException("invalid int");
		}
		return value;
	}
}
