/*
 * Base for definitions whose XML element holds only text. Reading takes the element text and
 * normalizes its white space using the mode from getWhiteSpaceMode, which is Collapse unless a
 * subclass overrides it. The result is handed to decodeContent. Writing asks encodeContent for the
 * text and emits it only when it is not null. The content hooks are final, so subclasses implement
 * only the decode and encode pair.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.WhiteSpaceMode;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Simple definition
 * 
 *
 */
public abstract class SimpleDefinition<DefT extends GeneralDefinition<DefT>> extends GeneralDefinition<DefT> {

	// ========================================
	// Constructors
	// ========================================

	protected SimpleDefinition(final String tag) {
		super(tag);
	}
	
	protected SimpleDefinition() { }
	
	// ========================================
	// Implementation - Object
	// ========================================

	@Override
	public DefT clone() {
		// Only narrows the inherited clone to DefT, since this class adds no fields to copy.
		return super.clone();
	}

	// ========================================
	// Implementation - GeneralDefinition
	// ========================================

	@Override
	protected final boolean hasSimpleContent() {
		// Because this is final, no subclass can report non-simple content.
		return true;
	}

	@Override
	protected final void readContent(final GLDFReader reader) throws XMLStreamException, XMLSchemaException {
		// The raw text is normalized before decoding, so decodeContent never sees the unnormalized
		// white space.
		final var encodedContent = reader.readElementText();
		decodeContent(reader, getWhiteSpaceMode().normalize(encodedContent));
	}

	@Override
	protected final void writeContent(final GLDFWriter writer) throws IOException {
		// A null result from encodeContent means no character content is written at all.
		final var encodedContent = encodeContent();
		if (encodedContent != null)
			writer.characterContent(encodedContent);
	}

	/**
	 * Returns the white space mode for content parsing
	 */
	protected WhiteSpaceMode getWhiteSpaceMode() {
		// Collapse is the default; a subclass that needs text kept differently overrides this
		// method.
		return WhiteSpaceMode.Collapse;
	}
	
	// ========================================
	// Subclass contract
	// ========================================
	
	/**
	 * Decodes the element's normalized content
	 */
	protected abstract void decodeContent(final GLDFReader reader, final String encodedContent) throws XMLSchemaException;

	/**
	 * Encodes and returns the element's content
	 */
	protected abstract String encodeContent();

}
