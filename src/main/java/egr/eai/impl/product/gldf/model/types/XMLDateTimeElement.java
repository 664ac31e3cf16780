package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.util.xml.XSDateTime;

import java.text.ParseException;

/**
 * Implements the xs:dateTime data type.
 * 
 */
public abstract class XMLDateTimeElement extends XMLGenericSimpleElement<XSDateTime> {
	/**
	 * Creates an {@code XMLDateTimeElement} that does not hold a value yet.
	 */
	protected XMLDateTimeElement() {
	}

	/**
	 * Creates an {@code XMLDateTimeElement} that is already set to a value.
	 * 
	 * @param value
	 *            Initial value.
	 * @throws NullArgumentException
	 *             if {@code value} is {@code null}
	 */
	protected XMLDateTimeElement(XSDateTime value) {
		super(value);
	}

	@Override
	protected XSDateTime decodeValue(GLDFReader reader, String data) throws XMLSchemaException {
		try {
			// The ParseException detail is dropped; the error carries the reader's position
			// instead.
			return XSDateTime.parse(data);
		} catch (ParseException e) {
			throw reader.newSchemaException("invalid date-time");
		}
	}

	@Override
	protected XSDateTime decodeValue(OFMLObjectIterator iter) throws OFMLObjectIteratorException {
		String data = iter.nextString();
		try {
			return XSDateTime.parse(data);
		} catch (ParseException e) {
			// In the iterator path there is no stream location, so the error names the tag
			// instead.
			throw new OFMLObjectIteratorException.InvalidValue(getTagName());
		}
	}
}
