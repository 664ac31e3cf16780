package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * A base class for GeneralDefinition derivatives that have complex elements.
 *
 * @param <DefT> The type of the derived class
 */
public abstract class ComplexDefinition<DefT extends ComplexDefinition<DefT>> extends GeneralDefinition<DefT> {
	protected ComplexDefinition() {
	}

	protected ComplexDefinition(final String id) {
		super(id);
	}

	/** {@inheritDoc} */
	@Override
	public DefT clone() {
		return super.clone();
	}

	@Override
	protected final boolean hasSimpleContent() {
		return false;
	}

	/**
	 * Calls readElement once for each child start tag until nextStartElementTag returns null.
	 * Subclasses cannot change this loop, only the per-element handling.
	 */
	@Override
	protected final void readContent(GLDFReader reader) throws XMLStreamException, XMLSchemaException {
		String elementName;
		while ((elementName = reader.nextStartElementTag()) != null) {
			readElement(reader, elementName);
		}
	}

	@Override
	protected final void writeContent(GLDFWriter writer) throws IOException {
		writeElements(writer);
	}

	/**
	 * Reads an element wth the specified name.
	 *
	 * <p>
	 * Derived classes should override this method if they have any elements.
	 * </p>
	 *
	 * @param reader      The reader
	 * @param elementName The name of the element
	 */
	protected void readElement(GLDFReader reader, String elementName) throws XMLStreamException, XMLSchemaException {
		// Unrecognised elements are skipped, not rejected, so an unknown child does not fail the
		// read.
		reader.skipElement();
	}

	/**
	 * Writes the elements of this element.
	 *
	 * @param writer The writer
	 */
	protected abstract void writeElements(GLDFWriter writer) throws IOException;

	/** {@inheritDoc} */
	@Override
	protected void validate(final GLDFReader reader) throws XMLSchemaException {
		super.validate(reader);

		// This runs after the base validation, so a base-class error is reported before any
		// missing element.
		String missing = findMissingElement();
		if (missing != null) {
			throw reader.newSchemaException("%s element missing", missing);
		}
	}

	/**
	 * Returns the name of a missing element, if one is missing.
	 *
	 * <p>
	 * This allows the derived classes to override this method, call
	 * super.findMissingElement(), and possibly override its return value.
	 * </p>
	 *
	 * @return The name of a missing element, or null.
	 */
	protected String findMissingElement() {
		return null;
	}
}
