package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * Implements the xs:double data type.
 * 
 */
public abstract class XMLDoubleElement extends XMLPrimitiveSimpleElement {
	private double m_value;

	/**
	 * Creates an {@code XMLDoubleElement} that does not hold a value yet.
	 */
	public XMLDoubleElement() {
	}

	/**
	 * Creates an {@code XMLDoubleElement} that is already set to a value.
	 * 
	 * @param value
	 *            Initial value
	 */
	protected XMLDoubleElement(double value) {
		m_value = value;
	}

	/**
	 * Parses a {@code double} literal as specified by XML schema.
	 * 
	 * @param reader
	 *            - the reader
	 * @param data
	 *            - text
	 * @return - parsed value
	 * @throws XMLSchemaException
	 *             - if the input is not a valid {@code double} literal
	 *             according to XML schema
	 */
	public static double decode(GLDFReader reader, String data) throws XMLSchemaException {
		// Whitespace is collapsed first because decodeValue expects trimmed input; for example, "
		// 1.5 " parses as 1.5.
		return decodeValue(reader, WhiteSpaceMode.Collapse.normalize(data));
	}

	/**
	 * Formats a {@code double} value as an XML schema literal.
	 * 
	 * @param value
	 *            - the input
	 * @return the value of the {@code value} argument formatted as an XML
	 *         schema literal
	 */
	public static String encode(double value) {
		// Double.toString already gives "NaN", but it would give "Infinity" for infinities, so
		// those are mapped to the XSD forms.
		return !Double.isInfinite(value) ? Double.toString(value)
				: value < 0 ? "-INF" : "INF";
	}

	@Override
	public void decodeData(Decoder iter) throws OFMLObjectIteratorException {
		final double value = iter.nextDouble();
		// The subclass range check also applies to the decoder path, and the field changes only if
		// the value passes.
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
		final double value = decodeValue(reader, data);
		if (!isValidValue(value)) {
			throw reader.newSchemaException("invalid or out-of-range value");
		}
		m_value = value;
	}

	@Override
	protected final String encodeContent() {
		return encode(m_value);
	}

	/**
	 * Tells whether the specified <code>double</code> value is within its
	 * intended range.
	 * 
	 * @param value
	 *            <code>double</code> value to be tested.
	 * @return <code>true</code> if the specified value satisfies all input range
	 *         requirements.
	 */
	protected boolean isValidValue(double value) {
		// By default every value passes, including NaN and both infinities.
		return true;
	}

	/**
	 * Parses a <code>double</code> literal as specified by XML schema. The input
	 * is assumed to be already trimmed.
	 * 
	 * @param reader
	 *            GLDF reader used for parsing.
	 * @param stringValue
	 *            String representation.
	 * @return The parsed value.
	 * @throws XMLSchemaException
	 *             if the input is not a valid <code>double</code> literal
	 *             according to XML schema.
	 */
	private static double decodeValue(GLDFReader reader, String stringValue) throws XMLSchemaException {
		double value;
		// The XSD special literals are matched exactly and before parseDouble.
		switch (stringValue) {
		case "NaN":
			value = Double.NaN;
			break;

		case "-INF":
			value = Double.NEGATIVE_INFINITY;
			break;

		case "INF":
		case "+INF":
			value = Double.POSITIVE_INFINITY;
			break;

		default:
			try {
				value = Double.parseDouble(stringValue);
				// Only finite results pass the default branch, so "Infinity", "NaN" and
				// overflowing literals such as "1e400" are rejected.
				if (Double.isFinite(value)) {
					break;
				}
			} catch (NumberFormatException e) {
				// fall through
			}
			throw reader.newSchemaException("invalid double");
		}
		return value;
	}
}
