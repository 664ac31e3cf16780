package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.NullArgumentException;

/**
 * Base class for {@link XMLSimpleElement} with any value type.
 * 
 * @param <T> The value type.
 * 
 */
public abstract class XMLGenericSimpleElement<T> extends XMLSimpleElement {
	/**
	 * Stays null after the no-argument constructor until a decode succeeds, so getValue() may
	 * return null.
	 */
	private T m_value;

	/**
	 * Creates an {@code XMLGenericSimpleElement} that does not hold a value
	 * yet.
	 */
	protected XMLGenericSimpleElement() {
	}

	/**
	 * Creates an {@code XMLGenericSimpleElement} that is already set to a
	 * value.
	 * 
	 * @param value Initial value
	 * @throws NullArgumentException if {@code value} is {@code null}
	 */
	protected XMLGenericSimpleElement(T value) {
		if (value == null)
			throw new NullArgumentException("value");
		m_value = value;
	}

	@Override
	public void decodeData(Decoder iter) throws OFMLObjectIteratorException {
		// The value is stored only after it passes isValidValue, so a failed decode keeps the
		// previous value.
		final T value = decodeValue(iter);
		if (!isValidValue(value))
			throw new OFMLObjectIteratorException.InvalidValue(getTagName());

		m_value = value;
	}

	/**
	 * Gets the element value.
	 * 
	 * @return the element value.
	 */
	public final T getValue() {
		return m_value;
	}

	@Override
	protected boolean hasSimpleType() {
		return true;
	}

	@Override
	protected final void decodeContent(GLDFReader reader, String data) throws XMLSchemaException {
		// Same rule as decodeData: a rejected value never replaces the current one.
		final T value = decodeValue(reader, data);
		if (!isValidValue(value)) {
			throw reader.newSchemaException("invalid or out-of-range value");
		}
		m_value = value;
	}

	@Override
	protected final String encodeContent() {
		// With the default encodeValue, writing before a value is set throws NullPointerException.
		return encodeValue(m_value);
	}

	/**
	 * Parses the element value from the given string.
	 * 
	 * @param reader The reader to be used to obtain error locations.
	 * @param data The data to parse the element value from.
	 * @return The element value.
	 * @throws XMLSchemaException if the input is not a valid literal of the
	 *             value type according to XML schema.
	 */
	protected abstract T decodeValue(GLDFReader reader, String data) throws XMLSchemaException;

	/**
	 * Reads the element value from the given iterator.
	 * 
	 * @param iter The iterator to be used for parsing.
	 * @return The element value.
	 * @throws OFMLObjectIteratorException if a parsing error occurs.
	 */
	protected abstract T decodeValue(OFMLObjectIterator iter) throws OFMLObjectIteratorException;

	/**
	 * Tells whether the specified element value is valid.
	 * 
	 * @param value The element value to be tested.
	 * @return <code>true</code> if the specified value satisfies all input
	 *         requirements; otherwise <code>false</code>.
	 */
	protected boolean isValidValue(T value) {
		// By default every decoded value is accepted.
		return true;
	}

	/**
	 * Formats the element value encoded as a string.
	 * 
	 * @param value The element value.
	 * @return The encoded element value.
	 */
	protected String encodeValue(T value) {
		// Relies on toString() producing the schema literal of the value type.
		return value.toString();
	}
}
