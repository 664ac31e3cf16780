package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.LinkedHashSet;

import javax.xml.stream.XMLStreamException;

/**
 * Abstract base type for a set of enumeration items. This is simply a set of
 * enum-based elements, kept in insertion order.
 * 
 * @param <ST> self type
 * 
 */
public abstract class XMLEnumSet<ST extends XMLEnumSet<ST>> extends XMLComplexElement implements DecodableElement {
	/**
	 * Keeps first-insertion order and drops duplicates without error; for example, A, B, A is
	 * stored and written as A, B.
	 */
	private final LinkedHashSet<String> m_value = new LinkedHashSet<>();

	@Override
	public void decodeData(Decoder iter) throws OFMLObjectIteratorException {
		// At least one string is always read before the end of the list is tested.
		do {
			String elem = iter.nextString();
			if (!isValidValue(elem)) {
				// The error names the item tag, not the tag of the set element.
				throw new OFMLObjectIteratorException.InvalidValue(getElementTagName());
			}
			m_value.add(elem);
		} while (!iter.atEndOfList());
	}

	/**
	 * Gets the element tag name for the collection items.
	 * 
	 * @return the element tag name for the collection items.
	 */
	protected abstract String getElementTagName();

	/**
	 * Gets a flag indicating whether the given enum value is valid.
	 * 
	 * @param enumValue The enum value to be checked.
	 * @return <code>true</code> if the given enum value is valid; otherwise
	 *         <code>false</code>.
	 */
	protected abstract boolean isValidValue(String enumValue);

	@Override
	protected final void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
		final String tagName = getElementTagName();
		if (name.equals(tagName)) {
			final String value = reader.readElementText();
			if (!isValidValue(value))
				throw reader.newSchemaException("'%s' is not a valid %s", value, tagName);

			m_value.add(value);
		} else {
			// Other children fall back to the default behavior of skipping the element.
			super.readElement(reader, name);
		}
	}

	@Override
	protected final void writeElements(GLDFWriter writer) throws IOException {
		final String tagName = getElementTagName();
		for (String value : m_value) {
			// Each item is written as its own text element, in stored order.
			writer.startElement(tagName, true);
			writer.characterContent(value);
			writer.endElement();
		}
	}

	@Override
	protected String findMissingElement() {
		String missing = super.findMissingElement();
		// An empty set reports the item tag as missing, so at least one item is required.
		return missing != null ? missing
				: m_value.isEmpty() ? getElementTagName()
						: null;
	}
}
