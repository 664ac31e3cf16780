package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.product.gldf.GLDFException;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

/**
 * Base class for XML elements.
 * 
 */
public abstract class XMLElement {
	/**
	 * Gets the tag name.
	 * 
	 * @return The tag name.
	 */
	public final String getTagName() {
		// The tag name comes from per-class metadata, not from a field of the instance.
		return ElementMetadata.get(this).getTagName();
	}

	/**
	 * Reads an {@code XMLElement} from a {@code GLDFReader}.
	 * 
	 * @param gldfReader
	 *            Reader from which the current {@code XMLElement} is to be
	 *            read.
	 * @param factory
	 *            The factory used to create the element instance.
	 * @return The parsed and validated element.
	 * @throws XMLStreamException
	 *             Low-level parsing error.
	 * @throws XMLSchemaException
	 *             Semantic parsing error.
	 */
	public static <T extends XMLElement> T read(GLDFReader gldfReader, Supplier<T> factory)
			throws XMLStreamException, XMLSchemaException {
		// The factory must supply a fresh instance, since reading fills it in place.
		final T instance = factory.get();

		// This is checked only when assertions are enabled; the caller must have positioned the
		// reader on this element's start tag.
		assert gldfReader.isStartElement(instance.getTagName());

		// Attributes must be read first: StAX exposes them only while positioned on the
		// START_ELEMENT event, before the content advances the reader.
		instance.readAttributes(gldfReader);
		instance.readContent(gldfReader);
		// Validation runs last because it checks the complete element, attributes and children
		// together.
		instance.validate(gldfReader);

		return instance;
	}

	/**
	 * Writes the element to a {@code GLDFWriter}.
	 * 
	 * @param gldfWriter
	 *            Writer to which the current {@code XMLElement} is to be
	 *            written.
	 * @throws IOException
	 *             Low-level I/O error
	 */
	public final void write(GLDFWriter gldfWriter) throws IOException {
		// The second argument tells the writer whether the content is text; attributes must follow
		// the start tag and precede any content.
		gldfWriter.startElement(getTagName(), hasSimpleContent());
		writeAttributes(gldfWriter);
		writeContent(gldfWriter);
		gldfWriter.endElement();
	}

	/**
	 * Checks the specified element, that is assumed to be about to be set as a
	 * child of this element, for null and the element itself for validity.
	 * 
	 * @param elem
	 *            an element that is assumed to be about to be set as a child of
	 *            this element, which is to be tested for validity
	 * @param argname
	 *            the name of the argument, which holds the element to be tested
	 * @return the input element
	 * @throws NullArgumentException
	 *             if {@code elem} is {@code null}
	 * @throws GLDFException
	 *             if {@code elem.isValid()} returns {@code false}
	 */
	public <ElemT extends XMLElement & SequenceElement> ElemT check(ElemT elem, String argname)
			throws GLDFException {
		// The null check comes first so the error names the argument instead of failing inside
		// isValid().
		if (elem == null)
			throw new NullArgumentException(argname);
		// Invalid elements are rejected before they are attached, so a parent only receives
		// elements that were valid when set.
		if (!elem.isValid())
			throw new GLDFException("attempt to set invalid %s on %s",
					new Object[] { elem.getTagName(), getTagName() });
		return elem;
	}

	/**
	 * Checks the specified {@link Optional} holding a {@link SequenceElement}
	 * for invalid elements.
	 * <p>
	 * If the specified {@code Optional} is not empty, its element value is
	 * checked for validity; empty instances are always accepted.
	 * </p>
	 * 
	 * @param optElem
	 *            an optional element that is about to be set as a child element
	 *            of this element
	 * @param argname
	 *            the name of the argument, which holds the element to be tested
	 * @return the input value
	 * @throws NullArgumentException
	 *             if {@code optElem} (the {@code Optional} instance, not the
	 *             element value) is {@code null}
	 * @throws GLDFException
	 *             if {@code optElem.isPresent()} returns {@code true} and
	 *             {@code optElem.get().isValid()} returns {@code false}
	 */
	public <ElemT extends XMLElement & SequenceElement> Optional<ElemT> check(Optional<ElemT> optElem, String argname)
			throws GLDFException {
		if (optElem == null)
			throw new NullArgumentException(argname);
		// An empty Optional is accepted as is; only the Optional reference itself must be
		// non-null.
		if (optElem.isPresent())
			check(optElem.get(), argname);
		return optElem;
	}

	/**
	 * Gets a flag indicating whether this element has text content.
	 * 
	 * @return <code>true</code> if the element does have a simple type;
	 *         otherwise <code>false</code>.
	 */
	protected abstract boolean hasSimpleContent();

	/**
	 * Reads and sets all attributes of this XMLElement.
	 * <p>
	 * The default implementation of this method does nothing.
	 * </p>
	 * 
	 * @param reader
	 *            - reader from element attributes
	 * @throws XMLSchemaException
	 *             Semantic parsing error
	 */
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException {
	}

	/**
	 * Reads and sets the content of this XMLElement.
	 * 
	 * @param reader
	 *            Reader from which the element is to be read.
	 * @throws XMLStreamException
	 *             Low-level parsing error.
	 * @throws XMLSchemaException
	 *             Semantic parsing error.
	 */
	protected abstract void readContent(GLDFReader reader) throws XMLStreamException, XMLSchemaException;

	/**
	 * Writes all attributes of this XMLElement.
	 * <p>
	 * The default implementation of this method does nothing.
	 * </p>
	 * 
	 * @param writer
	 *            Writer to which the current {@code XMLElement} is to be
	 *            written.
	 * @throws IOException
	 *             Low-level I/O error.
	 */
	protected void writeAttributes(GLDFWriter writer) throws IOException {
	}

	/**
	 * Writes the content of this XMLElement.
	 * 
	 * @param writer
	 *            Writer to which the current {@code XMLElement} is to be
	 *            written.
	 * @throws IOException
	 *             Low-level I/O error.
	 */
	protected abstract void writeContent(GLDFWriter writer) throws IOException;

	/**
	 * Validates this element. It is called by
	 * {@link #read(GLDFReader, Supplier)} after the attributes and the content
	 * have been read.
	 * <p>
	 * The default implementation of this method does nothing.
	 * </p>
	 * 
	 * @param reader
	 *            A GLDF reader - but without making any assumptions about its
	 *            current position in the stream. The stream is only used to
	 *            generate appropriate error messages.
	 * @throws XMLSchemaException
	 *             when the validation fails with a schema error
	 */
	protected void validate(GLDFReader reader) throws XMLSchemaException {
	}

	/**
	 * Writes a {@link LocalizedText} element if the given optional holds a
	 * {@code LocalizedText} instance that has content.
	 * 
	 * @param writer
	 *            - the writer
	 * @param optText
	 *            - wrapper for {@code LocalizedText} instance to be written, if
	 *            it has content
	 * @throws IOException
	 *             low-level I/O error
	 */
	protected static void writeOptionalText(GLDFWriter writer, Optional<? extends LocalizedText> optText)
			throws IOException {
		// Both an empty Optional and a text without content write nothing, so no empty element is
		// emitted.
		if (optText.isPresent()) {
			final LocalizedText text = optText.get();
			if (text.hasContent()) {
				text.write(writer);
			}
		}
	}
}
