package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Base type of non-simple XML elements. Complex elements are characterized by
 * either having empty content or comprising child elements, as opposed to text
 * content.
 * 
 */
public abstract class XMLComplexElement extends XMLElement {
	@Override
	protected final boolean hasSimpleContent() {
		return false;
	}

	@Override
	protected final void readContent(GLDFReader reader) throws XMLStreamException, XMLSchemaException {
		String name;
		// Children are dispatched by tag name until none is left; this relies on each readElement
		// call consuming its whole child up to the end tag.
		while ((name = reader.nextStartElementTag()) != null) {
			readElement(reader, name);
		}
	}

	@Override
	protected final void writeContent(GLDFWriter writer) throws IOException {
		writeElements(writer);
	}

	/**
	 * Reads an element of this complex element.
	 * <p>
	 * When parsing a complex element, elements become known only when iterating
	 * over the child elements of the complex element. The subclass' override
	 * must ensure that the next event available on the stream after the
	 * execution of this method is the {@code END_ELEMENT} event whose tag name
	 * equals the specified tag name.
	 * <p>
	 * The default implementation of this method skips the current element.
	 * </p>
	 * 
	 * @param reader
	 *            - the reader
	 * @param name
	 *            - start element tag name
	 * @throws XMLStreamException
	 *             low-level parsing error
	 * @throws XMLSchemaException
	 *             semantic parsing error
	 */
	protected void readElement(GLDFReader reader, String name) throws XMLStreamException, XMLSchemaException {
		// Unknown children are skipped rather than rejected, so unexpected elements are ignored
		// without error.
		reader.skipElement();
	}

	/**
	 * Writes the elements of this complex element.
	 * 
	 * @param writer
	 *            - the writer
	 * @throws IOException
	 *             low-level I/O error
	 */
	protected abstract void writeElements(GLDFWriter writer) throws IOException;

	@Override
	protected void validate(GLDFReader reader) throws XMLSchemaException {
		// Inherited checks run first, so their errors take precedence over missing children.
		super.validate(reader);

		String missing = findMissingElement();
		if (missing != null) {
			// Only the first missing element is reported, even if several are absent.
			throw reader.newSchemaException("%s element missing", missing);
		}
	}

	/**
	 * Checks for missing mandatory elements.
	 * <p>
	 * A typical implementation of this method has the following form:
	 * </p>
	 * 
	 * <pre>
	 * {
	 * 	String name;
	 * 	return (name = super.findMissingElement()) != null ? name
	 * 			: requiredFoo == null ? XMLFoo.TAG_NAME
	 * 					: requiredBar == null ? XMLBar.TAG_NAME
	 * 							: null;
	 * 
	 * }
	 * </pre>
	 * <p>
	 * The default implementation just returns <code>null</code> which indicates
	 * that no mandatory elements are missing.
	 * </p>
	 * 
	 * @return the name of the <em>first missing element</em> or <code>null</code>
	 *         if all mandatory elements are present.
	 */
	protected String findMissingElement() {
		return null;
	}
}
