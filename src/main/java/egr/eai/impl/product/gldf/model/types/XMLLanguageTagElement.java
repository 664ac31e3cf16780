package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.epr.LanguageTag;

/**
 * Implements the language tag data type.
 * 
 */
public abstract class XMLLanguageTagElement extends XMLGenericSimpleElement<LanguageTag> {
	/**
	 * Creates an {@code XMLLanguageTagElement} that does not hold a value yet.
	 */
	protected XMLLanguageTagElement() {
	}

	/**
	 * Creates an {@code XMLLanguageTagElement} that is already set to a value.
	 * 
	 * @param value Initial value
	 * @throws NullArgumentException if {@code value} is {@code null}
	 */
	protected XMLLanguageTagElement(LanguageTag value) {
		super(value);
	}

	@Override
	protected LanguageTag decodeValue(GLDFReader reader, String data) throws XMLSchemaException {
		try {
			// Any IllegalArgumentException from getInstance becomes a schema error at the reader's
			// position.
			return LanguageTag.getInstance(data);
		} catch (IllegalArgumentException e) {
			throw reader.newSchemaException("invalid language tag");
		}
	}

	@Override
	protected LanguageTag decodeValue(OFMLObjectIterator iter) throws OFMLObjectIteratorException {
		String data = iter.nextString();
		try {
			return LanguageTag.getInstance(data);
		} catch (IllegalArgumentException e) {
			// In the iterator path there is no stream location, so the error names the tag
			// instead.
			throw new OFMLObjectIteratorException.InvalidValue(getTagName());
		}
	}
}
