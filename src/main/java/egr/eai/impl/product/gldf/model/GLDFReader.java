/*
 * Wraps a StAX reader inside a GLDF document and gives element classes typed access to attributes
 * and simple text content. Every missing, unparsable or out-of-range value becomes an
 * XMLSchemaException built from the reader's current location. IDs read with getIdAttribute are
 * registered on the document at once, while IDREF attributes are only recorded together with their
 * location and a setter. Because a reference may point to an element that appears later,
 * resolveIdRefs must run after the whole document has been read; it then hands each resolved
 * element to its setter in the order the references were read.
 */
package egr.eai.impl.product.gldf.model;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.types.XMLDocument;
import egr.eai.impl.product.gldf.model.types.XMLDoubleElement;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.eai.impl.product.gldf.model.types.XMLIntElement;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class GLDFReader
{
	private final XMLDocument<?> m_doc;
	private final XMLStreamReader m_xmlReader;
	/**
	 * Pending IDREFs in reading order; getIdRefAttribute appends to this list and resolveIdRefs
	 * walks it, and nothing here ever clears it.
	 */
	private final ArrayList<Reference<?>> m_references =
		new ArrayList<>();

	public GLDFReader(XMLDocument<?> doc, XMLStreamReader xmlReader)
	{
		if (doc == null)
			throw new NullArgumentException("doc");
		if (xmlReader == null)
			throw new NullArgumentException("xmlReader");

		m_doc = doc;
		m_xmlReader = xmlReader;
	}

	public boolean isStartElement(String name)
	{
		var reader = m_xmlReader;
		// Only the local name is compared, so the element's namespace plays no part in the match.
		return reader.isStartElement()
			&& reader.getLocalName().equals(name);
	}

	public String nextStartElementTag()
		throws XMLStreamException
	{
		return XML.readNextStartElementTag(m_xmlReader);
	}

	public void skipElement()
		throws XMLStreamException
	{
		XML.skipElement(m_xmlReader);
	}

	public void skipMiscToEndOfDocument()
		throws XMLStreamException, XMLSchemaException
	{
		var reader = m_xmlReader;

		int eventType;
		// Only comments and processing instructions may follow the root element; any other event
		// before END_DOCUMENT, text included, fails with an XMLStreamException carrying the reader
		// location.
		while ((eventType = reader.next()) != XMLStreamConstants.END_DOCUMENT) {
			switch (eventType) {
				case XMLStreamConstants.PROCESSING_INSTRUCTION:
					continue;

				case XMLStreamConstants.COMMENT:
					continue;
			}

			throw new XMLStreamException(
				"unexpected event type " + eventType, reader.getLocation());
		}
	}

	public String readElementText()
		throws XMLStreamException, XMLSchemaException
	{
		return XML.readElementText(m_xmlReader);
	}

	public XMLSchemaException newSchemaException(String fmt, Object... args)
	{
		return XML.newSchemaException(m_xmlReader, fmt, args);
	}

	public XMLSchemaException newMissingOrEmptyAttributeException(String name)
	{
		return newSchemaException("attribute '%s' is missing or empty", name);
	}

	public XMLSchemaException newInvalidAttributeValueException(
		String name, String value)
	{
		return newSchemaException("attribute '%s' has invalid value: %s", name, value);
	}

	public String getAttribute(String name)
		throws XMLSchemaException
	{
		// A null namespace URI makes StAX match the attribute by local name without checking its
		// namespace; absent and empty values both count as missing.
		String value = m_xmlReader.getAttributeValue(null, name);
		if (Strings.gIsNullOrEmpty(value))
			throw newMissingOrEmptyAttributeException(name);
		return value;
	}

	public String getAttribute(String name, String defValue)
	{
		String value = m_xmlReader.getAttributeValue(null, name);
		// An absent attribute returns defValue, but an empty one returns defValue only when that
		// is non-null. Example: id="" with a null default yields "", not null.
		if ((value == null) || (value.isEmpty() && (defValue != null)))
			return defValue;
		return value;
	}

	public <T> T getAttribute(String name, AttributeParser<T> parser)
		throws XMLSchemaException
	{
		return XML.getAttribute(m_xmlReader, name, parser);
	}

	public <T> T getAttribute(String name, AttributeParser<T> parser,
		T defValue)
		throws XMLSchemaException
	{
		String value = m_xmlReader.getAttributeValue(null, name);
		// The parser decides which raw values mean "use the default"; such values and an absent
		// attribute both return defValue without being parsed.
		if ((value != null) && !parser.isDefault(value)) {
			try {
				return parser.parse(value);
			}
			catch (IllegalArgumentException | ParseException ignore) {
				throw newInvalidAttributeValueException(name, value);
			}
		}
		return defValue;
	}

	public Optional<String> getOptAttribute(String name)
	{
		// Through the null-default rule of getAttribute(name, defValue), a present but empty
		// attribute gives Optional.of("") rather than an empty Optional.
		return Optional.ofNullable(getAttribute(name, (String)null));
	}

	public <T> Optional<T> getOptAttribute(String name,
		AttributeParser<T> parser)
		throws XMLSchemaException
	{
		// With a null default, both an absent attribute and one the parser treats as default come
		// back as an empty Optional.
		T value = getAttribute(name, parser, null);
		return Optional.ofNullable(value);
	}

	public int getIntAttribute(String name)
		throws XMLSchemaException
	{
		String value = getAttribute(name);
		try {
			// Parsed in base 10; a parse error becomes a schema exception naming the attribute and
			// quoting its text.
			return Strings.gParseInt(value, 10);
		}
		catch (ParseException ignore) {
			throw newInvalidAttributeValueException(name, value);
		}
	}

	public OptionalInt getOptIntAttribute(String name)
		throws XMLSchemaException
	{
		// Only an absent attribute yields empty; an empty value goes on to parsing like any other
		// text.
		String value = getAttribute(name, (String)null);
		if (value == null)
			return OptionalInt.empty();
		try {
			int intValue = Strings.gParseInt(value, 10);
			return OptionalInt.of(intValue);
		}
		catch (ParseException ignore) {
			throw newInvalidAttributeValueException(name, value);
		}
	}

	public int getIntAttribute(String name, int min)
		throws XMLSchemaException
	{
		// The bound is inclusive: with min 1, a value of 1 passes and 0 throws.
		return checkRange(name, getIntAttribute(name), min);
	}

	public OptionalInt getOptIntAttribute(String name, int min)
		throws XMLSchemaException
	{
		OptionalInt result = getOptIntAttribute(name);
		if (result.isPresent())
			checkRange(name, result.getAsInt(), min);
		return result;
	}

	public OptionalInt getOptIntAttribute(String name, int min, int max)
		throws XMLSchemaException
	{
		OptionalInt result = getOptIntAttribute(name);
		if (result.isPresent())
			checkRange(name, result.getAsInt(), min, max);
		return result;
	}

	public double getDoubleAttribute(String name)
		throws XMLSchemaException
	{
		String value = getAttribute(name);
		try {
			return Strings.gParseDouble(value);
		}
		catch (ParseException ignore) {
			throw newInvalidAttributeValueException(name, value);
		}
	}

	public double getDoubleAttribute(
		String name, double min, double max)
		throws XMLSchemaException
	{
		return checkRange(name, getDoubleAttribute(name), min, max);
	}

	public String getIdAttribute(XMLElement elem)
		throws XMLSchemaException
	{
		if (elem == null)
			throw new NullArgumentException("elem");

		// The id must parse as an NCName. It is registered with the document at once, together
		// with this reader and the element, so IDREFs resolved later can find it.
		String id = getNCNameAttribute("id");
		m_doc.registerID(this, id, elem);
		return id;
	}

	public <T extends XMLElement> String getIdRefAttribute(String name,
		Class<T> type, Consumer<T> setter)
		throws XMLSchemaException
	{
		String id = getNCNameAttribute(name);
		// The location is captured now, while the reader is still on the referencing element, so a
		// failed resolution can point back to it; the setter is not called until resolveIdRefs.
		m_references.add(new Reference<>(m_xmlReader.getLocation(), id, type, setter));
		return id;
	}

	public String getNCNameAttribute(String name)
		throws XMLSchemaException
	{
		return getAttribute(name, XML.ncNameParser());
	}

	public <T extends XMLElement> T readElement(Supplier<T> factory)
		throws XMLStreamException, XMLSchemaException
	{
		return XMLElement.read(this, factory);
	}

	public <T extends XMLElement> Optional<T> readOptElement(Supplier<T> factory)
		throws XMLStreamException, XMLSchemaException
	{
		// Reads the element unconditionally and always returns a present Optional, so the caller
		// must check beforehand that the element is there.
		return Optional.of(readElement(factory));
	}

	public int readIntElement()
		throws XMLStreamException, XMLSchemaException
	{
		return XMLIntElement.decode(this, readElementText());
	}

	public int readIntElement(int min)
		throws XMLStreamException, XMLSchemaException
	{
		return checkRange(readIntElement(), min);
	}

	public int readIntElement(int min, int max)
		throws XMLStreamException, XMLSchemaException
	{
		return checkRange(readIntElement(), min, max);
	}

	public double readDoubleElement()
		throws XMLStreamException, XMLSchemaException
	{
		return XMLDoubleElement.decode(this, readElementText());
	}

	public double readDoubleElement(double min)
		throws XMLStreamException, XMLSchemaException
	{
		// Only the lower bound matters here: the upper bound is positive infinity, so any value
		// not below min passes.
		return checkRange(readDoubleElement(), min, Double.POSITIVE_INFINITY);
	}

	public double readDoubleElement(double min, double max)
		throws XMLStreamException, XMLSchemaException
	{
		return checkRange(readDoubleElement(), min, max);
	}

	public void resolveIdRefs(XMLDocument<?> doc)
		throws XMLSchemaException
	{
		// Call once the whole document is read, so that targets registered after their reference
		// are found. If one resolution throws, the setters of later references are not called.
		for (Reference<?> ref: m_references) {
			resolveIdRef(doc, ref);
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends XMLElement> void resolveIdRef(
		XMLDocument<?> doc, Reference<T> ref)
		throws XMLSchemaException
	{
		XMLElement elem = doc.resolveIdRef(ref.location, ref.id, ref.type);
		// The cast is unchecked; it relies on the document returning an element of ref.type for
		// the requested id.
		ref.setter.accept((T)elem);
	}

	/**
	 * The attribute variants put the attribute name in the message; the element variants below use
	 * the reader's local name at the moment of the check instead.
	 */
	private int checkRange(String name, int value, int min)
		throws XMLSchemaException
	{
		if (value < min) {
			throw newSchemaException(
				"value of attribute '%s' is out of range", name);
		}
		return value;
	}

	private int checkRange(String name, int value, int min, int max)
		throws XMLSchemaException
	{
		if ((value < min) || (value > max)) {
			throw newSchemaException(
				"value of attribute '%s' is out of range", name);
		}
		return value;
	}

	/**
	 * The element name comes from wherever the reader stands when the check runs, which for
	 * readIntElement is after readElementText has returned.
	 */
	private int checkRange(int value, int min)
		throws XMLSchemaException
	{
		if (value < min) {
			throw newSchemaException(
				"value of element <%s> is out of range",
				m_xmlReader.getLocalName());
		}
		return value;
	}

	private int checkRange(int value, int min, int max)
		throws XMLSchemaException
	{
		if ((value < min) || (value > max)) {
			throw newSchemaException(
				"value of element <%s> is out of range",
				m_xmlReader.getLocalName());
		}
		return value;
	}

	private double checkRange(
		String name, double value, double min, double max)
		throws XMLSchemaException
	{
		if ((value < min) || (value > max)) {
			throw newSchemaException(
				"value of attribute '%s' is out of range", name);
		}
		return value;
	}

	private double checkRange(double value, double min, double max)
		throws XMLSchemaException
	{
		if ((value < min) || (value > max)) {
			throw newSchemaException(
				"value of element <%s> is out of range",
				m_xmlReader.getLocalName());
		}
		return value;
	}

	/**
	 * One recorded IDREF: where it was read, the id text, the required target class and the
	 * callback that receives the resolved target.
	 */
	private record Reference<T extends XMLElement>(
		Location location,
		String id,
		Class<T> type,
		Consumer<T> setter) {}
}
