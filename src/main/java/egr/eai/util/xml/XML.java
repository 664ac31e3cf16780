/*
 * Builds XML readers, writers and DOM documents from lazily created shared factories, and offers
 * helpers that walk a StAX XMLStreamReader and turn its attributes into typed values. The element
 * helpers advance the reader through events and leave it on the matching END_ELEMENT, so callers
 * chain them in document order. Attribute getters either require a non-empty value or fall back to
 * a default, and they route any parse failure to an XMLSchemaException carrying the reader's
 * current location. Typed conversion goes through AttributeParser instances, each created on first
 * request and cached in a static volatile field alongside the three factories.
 */
package egr.eai.util.xml;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.IDCheck;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal128;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.Digest;
import egr.generic.LanguageTags;
import egr.generic.ObjectKey;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Class with utility methods for generating and parsing XML structures.
 */
public final class XML
{
	
	/**
	 * No instances; every member is static.
	 */
	private XML() {}
	
	/**
	 * Creates a new DOM {@link Document}.
	 */
	public static Document newDOMDocument() {
		// Each call makes a fresh DocumentBuilder from the shared factory, so callers never share
		// a builder.
		return newDocumentBuilder().newDocument();
	}
	
	/**
	 * Parses with the shared factory settings, so CDATA sections are merged into text and comments
	 * are dropped from the tree.
	 */
	public static Document newDOMDocument(InputStream is) throws SAXException, IOException {
		return newDocumentBuilder().parse(is);
	}
	
	/**
	 * The checked ParserConfigurationException is wrapped in an AssertionError because the factory
	 * is configured only by getDocumentBuilderFactory, and callers are not expected to handle that
	 * case.
	 */
	public static DocumentBuilder newDocumentBuilder() {
		try {
			return getDocumentBuilderFactory().newDocumentBuilder();
		} catch(ParserConfigurationException e) {
			throw new AssertionError("unexpected invalid parser configuration", e);
		}
	}
	
	/**
	 * The input factory has coalescing turned off, so one run of text may arrive as several
	 * CHARACTERS events; readElementText and readElement handle that.
	 */
	public static XMLStreamReader newXMLStreamReader(InputStream stream) throws XMLStreamException {
		return getXMLInputFactory().createXMLStreamReader(stream);
	}
	
	public static XMLStreamReader newXMLStreamReader(InputStream stream, String encoding) throws XMLStreamException {
		return getXMLInputFactory().createXMLStreamReader(stream, encoding);
	}
	
	public static XMLStreamReader newXMLStreamReader(Reader reader) throws XMLStreamException {
		return getXMLInputFactory().createXMLStreamReader(reader);
	}
	
	/**
	 * The systemId goes to the factory with the input and can then show up in Location values that
	 * locationToString puts into error messages.
	 */
	public static XMLStreamReader newXMLStreamReader(String systemId, InputStream stream)
		throws XMLStreamException
	{
		return getXMLInputFactory().createXMLStreamReader(systemId, stream);
	}
	
	public static XMLStreamReader newXMLStreamReader(String systemId, Reader reader)
		throws XMLStreamException
	{
		return getXMLInputFactory().createXMLStreamReader(systemId, reader);
	}
	
	/**
	 * Writers come from one shared XMLOutputFactory created with default settings.
	 */
	public static XMLStreamWriter newXMLStreamWriter(OutputStream stream) throws XMLStreamException {
		return getXMLOutputFactory().createXMLStreamWriter(stream);
	}
	
	public static XMLStreamWriter newXMLStreamWriter(OutputStream stream, String encoding)
		throws XMLStreamException
	{
		return getXMLOutputFactory().createXMLStreamWriter(stream, encoding);
	}
	
	public static XMLStreamWriter newXMLStreamWriter(Writer writer) throws XMLStreamException {
		return getXMLOutputFactory().createXMLStreamWriter(writer);
	}
	
	/**
	 * Skips every event other than START_ELEMENT and END_ELEMENT, such as text, comments and
	 * whitespace. Returns the next child's local name with the reader on its START_ELEMENT, or
	 * null with the reader on the END_ELEMENT of the enclosing element, so a loop while((tag =
	 * readNextStartElementTag(r)) != null) walks the children of one element.
	 */
	public static String readNextStartElementTag(XMLStreamReader r) throws XMLStreamException {
		for(;;) {
			final int eventType = r.next();
			
			switch(eventType) {
			case XMLEvent.START_ELEMENT:
				return r.getLocalName();
			case XMLEvent.END_ELEMENT:
				return null;
			}
		}
	}
	
	/**
	 * Call with the reader on a START_ELEMENT; on return the reader sits on its END_ELEMENT.
	 * Non-empty text chunks are joined in order with whitespace kept, comments and processing
	 * instructions are skipped, and a nested element is a schema error.
	 */
	public static String readElementText(XMLStreamReader r) throws XMLStreamException, XMLSchemaException
	{
		assert r.getEventType() == XMLEvent.START_ELEMENT;
		
		// str holds the first non-empty chunk, and sb is made only when a second one arrives, so
		// the common single-chunk case returns the reader's string without copying. Example:
		// chunks "ab" then "cd" give str = "ab", then sb = "ab" + "cd" = "abcd".
		String str = null;
		StringBuilder sb = null;
		
		for(;;) {
			final int eventType = r.next();
			
			switch(eventType) {
			case XMLEvent.END_ELEMENT:
				// str is still null when the element had no non-empty text, as in <a/> or <a></a>,
				// and that case is handed to Strings.gEnsureNonNull.
				return sb != null ? sb.toString() : Strings.gEnsureNonNull(str);
			case XMLEvent.CHARACTERS:
			case XMLEvent.CDATA:
			case XMLEvent.ENTITY_REFERENCE:
			case XMLEvent.SPACE:
				final String text = r.getText();
				if(!Strings.gIsNullOrEmpty(text)) {
					if(str == null)
						str = text;
					else {
						if(sb == null)
							sb = new StringBuilder(str);
						
						sb.append(text);
					}
				}
				break;
			case XMLEvent.START_ELEMENT:
				throw newSchemaException(r, "text-only element may not contain start-element");
			case XMLEvent.END_DOCUMENT:
				throw new XMLStreamException(
					"unexpected end of document when reading content of text-only element",
					r.getLocation());
			case XMLEvent.COMMENT:
			case XMLEvent.PROCESSING_INSTRUCTION:
				break;
			default:
				throw new XMLStreamException("unexpected event type " + eventType, r.getLocation());
			}
		}
	}
	
	public static void skipElement(XMLStreamReader r) throws XMLStreamException
	{
		assert r.getEventType() == XMLEvent.START_ELEMENT;
		
		// The depth starts at 1 for the element the reader is on. Example for <a><b/>x</a> with
		// the reader on a: b's start raises it to 2, b's end lowers it to 1, the text leaves it
		// unchanged, and a's end lowers it to 0, so the loop stops on a's END_ELEMENT.
		int elementCount = 1;
		
		do {
			switch(r.next()) {
			case XMLEvent.START_ELEMENT:
				++elementCount;
				break;
			case XMLEvent.END_ELEMENT:
				--elementCount;
			
				// break is inside the switch statement!
			}
		} while(elementCount > 0);
		
		assert r.getEventType() == XMLEvent.END_ELEMENT;
	}
	
	/**
	 * Copies the element the reader is on, with all its content, into new nodes of start's owner
	 * document, appends the copy as the last child of start and returns that copy. The loop
	 * handles the current START_ELEMENT before calling next, and element always points at the
	 * innermost open copy.
	 */
	public static Element readElement(XMLStreamReader r, Element start) throws XMLStreamException
	{
		// This is checked with an exception rather than an assert, so the precondition holds even
		// when assertions are disabled.
		if(r.getEventType() != XMLEvent.START_ELEMENT)
			throw new IllegalStateException("reader not at START_ELEMENT");
		
		final Document doc = start.getOwnerDocument();
		int eventType = XMLEvent.START_ELEMENT;
		Element element = start;
		
		do {
			Node node;
			
			switch(eventType) {
			case XMLEvent.START_ELEMENT:
				node = createElement(r, doc);
				element.appendChild(node);
				element = (Element)node;
				break;
			case XMLEvent.END_ELEMENT:
				// An end tag whose copy's parent is start closes the top element, so the copy is
				// returned with the reader on its END_ELEMENT; otherwise the walk climbs one
				// level. Example: for <a><b/></a>, b's end moves element from b to a, and a's end
				// finds parent start and returns a.
				node = element.getParentNode();
				if(node == start)
					return element;
				
				element = (Element)node;
				break;
			case XMLEvent.CHARACTERS:
				// With coalescing off, one text run can produce several adjacent text nodes here.
				node = doc.createTextNode(r.getText());
				element.appendChild(node);
				
				// break is inside the switch statement!
				break;
			case XMLEvent.CDATA:
				node = doc.createCDATASection(r.getText());
				element.appendChild(node);
				
				// break is inside the switch statement!
				break;
			case XMLEvent.ENTITY_REFERENCE:
				node = doc.createEntityReference(r.getLocalName());
				element.appendChild(node);
				
				// break is inside the switch statement!
				break;
			case XMLEvent.PROCESSING_INSTRUCTION:
				node = doc.createProcessingInstruction(r.getPITarget(), r.getPIData());
				element.appendChild(node);
				
				// break is inside the switch statement!
				break;
			case XMLEvent.COMMENT:
				node = doc.createComment(r.getText());
				element.appendChild(node);
				break;
			// Whitespace reported as SPACE adds no node, while whitespace inside CHARACTERS events
			// is still copied above.
			case XMLEvent.SPACE:
				// ignore
				break;
			default:
				throw new XMLStreamException(String.format(Locale.ROOT, "unexpected event %d", eventType),
					r.getLocation());
			}
			
			eventType = r.next();
		} while(true);
	}
	
	/**
	 * The element and its attributes are named by local name only, so namespace prefixes and URIs
	 * do not reach the DOM copy; attributes are set in the reader's order.
	 */
	private static Element createElement(XMLStreamReader r, Document doc)
	{
		final Element e = doc.createElement(r.getLocalName());
		final int attributeCount = r.getAttributeCount();
		
		for(int i = 0; i < attributeCount; ++i)
			e.setAttribute(r.getAttributeLocalName(i), r.getAttributeValue(i)); 
		
		return e;
	}
	
	/**
	 * For a required attribute, both null and "" raise the missing-or-empty schema error, and any
	 * other value is returned raw. A null namespace URI in the StAX lookup means the namespace is
	 * not checked.
	 */
	public static String getAttribute(XMLStreamReader r, String name) throws XMLSchemaException {
		final String value = r.getAttributeValue(null, name);
		return Strings.gIsNullOrEmpty(value) ? XML.<String>missingOrEmptyAttribute(r, name) : value;
	}
	
	public static String getAttribute(XMLStreamReader r, String name, String def) {
		final String value = r.getAttributeValue(null, name);
		// An absent attribute gives def, and an empty one gives def only when def is non-null.
		// Example: value "" with def "x" gives "x", and with def null gives "".
		return value == null || (value.isEmpty() && def != null) ? def : value;
	}
	
	/**
	 * The value must be present and non-empty; a parser that throws IllegalArgumentException or
	 * ParseException produces an invalid-value schema error naming the attribute and its raw text.
	 */
	public static <T> T getAttribute(XMLStreamReader r, String name, AttributeParser<T> parser)
		throws XMLSchemaException
	{
		final String value = getAttribute(r, name);
		
		try {
			return parser.parse(value);
		} catch(IllegalArgumentException | ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}

	public static <T> T getAttribute(XMLStreamReader r, String name, AttributeParser<T> parser, T def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		// Unlike the three-argument form, an empty value is not rejected here; the parser's
		// isDefault decides which present values count as absent. Several parsers below treat ""
		// and a two-space string that way, so those inputs return def without reaching parse.
		if(value == null || parser.isDefault(value))
			return def;
		
		try {
			return parser.parse(value);
		} catch(IllegalArgumentException | ParseException e) {
			return XML.invalidAttributeValue(r, name, value);
		}
	}
	
	/**
	 * Accepts exactly "true", "1", "false" and "0", case-sensitively, through
	 * parseBooleanAttribute.
	 */
	public static boolean getBooleanAttribute(XMLStreamReader r, String name) throws XMLSchemaException {
		return parseBooleanAttribute(r, name, getAttribute(r, name));
	}
	
	public static boolean getBooleanAttribute(XMLStreamReader r, String name, boolean def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		// An absent or empty attribute gives def, and any other text must be one of the four
		// accepted forms.
		return Strings.gIsNullOrEmpty(value) ? def : parseBooleanAttribute(r, name, value);
	}
	
	public static Boolean getBooleanAttribute(XMLStreamReader r, String name, Boolean def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		// The boxed form lets a caller pass null as def to tell an absent attribute from an
		// explicit false.
		return Strings.gIsNullOrEmpty(value) ? def : Boolean.valueOf(parseBooleanAttribute(r, name, value));
	}
	
	public static int getIntegerAttribute(XMLStreamReader r, String name) throws XMLSchemaException
	{
		final String value = getAttribute(r, name);
		
		try {
			// Decimal digits are read by Strings.gParseInt with radix 10, and its ParseException
			// turns into an invalid-value schema error.
			return Strings.gParseInt(value, 10);
		} catch(ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}
	
	public static int getIntegerAttribute(XMLStreamReader r, String name, int def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		if(Strings.gIsNullOrEmpty(value))
			return def;
		
		try {
			return Strings.gParseInt(value, 10);
		} catch(ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}
	
	public static Integer getIntegerAttribute(XMLStreamReader r, String name, Integer def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		// The boxed form lets a null def mark an absent attribute, and empty text counts as absent
		// here.
		if(Strings.gIsNullOrEmpty(value))
			return def;
		
		try {
			return Strings.gParseInt(value, 10);
		} catch(ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}
	
	public static double getDoubleAttribute(XMLStreamReader r, String name) throws XMLSchemaException
	{
		final String value = getAttribute(r, name);
		
		try {
			// Same shape as the integer getters, with Strings.gParseDouble doing the conversion.
			return Strings.gParseDouble(value);
		} catch(ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}
	
	public static double getDoubleAttribute(XMLStreamReader r, String name, double def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		if(Strings.gIsNullOrEmpty(value))
			return def;
		
		try {
			return Strings.gParseDouble(value);
		} catch(ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}
	
	public static Double getDoubleAttribute(XMLStreamReader r, String name, Double def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		if(Strings.gIsNullOrEmpty(value))
			return def;
		
		try {
			return Strings.gParseDouble(value);
		} catch(ParseException e) {
			return invalidAttributeValue(r, name, value);
		}
	}
	
	public static Decimal64 getDecimal64Attribute(XMLStreamReader r, String name) throws XMLSchemaException
	{
		final String value = getAttribute(r, name);
		
		try {
			final Decimal64 dec = Decimal64.parse(value);
			// Only finite values pass. A result that fails isFinite falls through to the
			// invalid-value error, as a NumberFormatException from parse does.
			if(dec.isFinite())
				return dec;
		} catch(NumberFormatException e) {
			// thrown on invalid input
		}
		
		return invalidAttributeValue(r, name, value);
	}
	
	public static Decimal64 getDecimal64Attribute(XMLStreamReader r, String name, Decimal64 def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		if(Strings.gIsNullOrEmpty(value))
			return def;
		
		try {
			final Decimal64 dec = Decimal64.parse(value);
			// && binds before ||, so a non-finite value such as NaN or infinity is accepted only
			// when def is a non-null NaN; a caller opts in to such input by passing a NaN default.
			if(dec.isFinite() ||def != null && def.isNaN())
				return dec;
		} catch(NumberFormatException e) {
			// thrown on invalid input
		}
		
		return invalidAttributeValue(r, name, value);
	}
	
	public static Decimal128 getDecimal128Attribute(XMLStreamReader r, String name) throws XMLSchemaException
	{
		final String value = getAttribute(r, name);
		
		try {
			final Decimal128 dec = Decimal128.parse(value);
			// Same rules as the Decimal64 getters, applied to the wider Decimal128 type.
			if(dec.isFinite())
				return dec;
		} catch(NumberFormatException e) {
			// thrown on invalid input
		}
		
		return invalidAttributeValue(r, name, value);
	}
	
	public static Decimal128 getDecimal128Attribute(XMLStreamReader r, String name, Decimal128 def)
		throws XMLSchemaException
	{
		final String value = r.getAttributeValue(null, name);
		
		if(Strings.gIsNullOrEmpty(value))
			return def;
		
		try {
			final Decimal128 dec = Decimal128.parse(value);
			// As with Decimal64, non-finite results pass only when def is a non-null NaN.
			if(dec.isFinite() ||def != null && def.isNaN())
				return dec;
		} catch(NumberFormatException e) {
			// thrown on invalid input
		}
		
		return invalidAttributeValue(r, name, value);
	}
	
	public static String locationToString(Location loc)
	{
		if(loc == null)
			return "";
		
		String str = loc.getSystemId();
		if(str == null)
			str = loc.getPublicId();
		
		final int lineNumber = loc.getLineNumber();
		if(lineNumber == -1)
			return str != null ? str : "";
		
		final StringBuilder sb;
		
		if(str != null)
			sb = new StringBuilder(17 + str.length()).append(str).append(", ");
		else
			sb = new StringBuilder(17);
		
		sb.append("line ").append(lineNumber);
		return sb.toString();
	}
	
	/**
	 * Always throws. The generic return type lets callers write return error(...) in a method of
	 * any return type, as the attribute getters do.
	 */
	public static <T> T error(XMLStreamReader r, String fmt, Object... args) throws XMLSchemaException {
		throw newSchemaException(r, fmt, args);
	}
	
	public static <T> T error(XMLStreamReader r, Throwable cause, String fmt, Object... args)
		throws XMLSchemaException
	{
		throw newSchemaException(r, cause, fmt, args);
	}
	
	/**
	 * Builds the exception without throwing it, for callers that throw it themselves; the location
	 * is the reader's current one.
	 */
	public static XMLSchemaException newSchemaException(XMLStreamReader r, String fmt, Object... args)
	{
		return new XMLSchemaException(r.getLocation(), fmt, args);
	}
	
	public static XMLSchemaException newSchemaException(XMLStreamReader r, Throwable cause, String fmt,
		Object... args)
	{
		return new XMLSchemaException(r.getLocation(), cause, fmt, args);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T missingOrEmptyAttribute(XMLStreamReader r, String name) throws XMLSchemaException {
		// Covers both an absent attribute and one whose value is "", and it never returns
		// normally.
		return error(r, "attribute '%s' is missing or empty", name);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T invalidAttributeValue(XMLStreamReader r, String name, String value)
		throws XMLSchemaException
	{
		// The message shows the raw value after a colon, while newInvalidAttributeValueException
		// below quotes it instead.
		return error(r, "attribute '%s' has invalid value: %s", name, value);
	}
	
	public static XMLSchemaException newInvalidAttributeValueException(XMLStreamReader r, String name,
		String value)
	{
		return new XMLSchemaException(r.getLocation(), "attribute '%s' has invalid value '%s'", name, value);
	}
	
	public static XMLSchemaException newInvalidAttributeValueException(XMLStreamReader r, String name,
		String value, String reason)
	{
		// reason must be non-null. An empty reason gives the plain message, and any other reason
		// is appended in parentheses.
		return reason.isEmpty()
			? newInvalidAttributeValueException(r, name, value)
			: new XMLSchemaException(r.getLocation(),
				"attribute '%s' has invalid value '%s' (%s)", name, value, reason);
	}
	
	private static boolean parseBooleanAttribute(XMLStreamReader r, String name, String str)
		throws XMLSchemaException
	{
		// The string switch is case-sensitive, so "TRUE" or "yes" reach invalidAttributeValue,
		// which throws.
		switch(str) {
		case "1":
		case "true":
			return true;
		case "0":
		case "false":
			return false;
		default:
			return invalidAttributeValue(r, name, str);
		}
	}
	
	public static AttributeParser<UUID> uuidParser() {
		// Each parser factory here creates its parser on the first call and caches it in a static
		// volatile field. Two racing callers may each build one, and the last write stays cached;
		// the parsers have no fields, so such instances behave the same.
		if(s_uuidParser == null) {
			s_uuidParser = new AttributeParser<UUID>() {
				@Override
				public UUID parse(String s) throws IllegalArgumentException {
					// UUID.fromString rejects malformed text with IllegalArgumentException, which
					// the attribute getters turn into a schema error.
					return UUID.fromString(s);
				}
			};
		}
		
		return s_uuidParser;
	}
	
	public static AttributeParser<ObjectKey> objectKeyParser() {
		if(s_objectKeyParser == null)
			s_objectKeyParser = new AttributeParser<ObjectKey>() {
				@Override
				public ObjectKey parse(String s) throws IllegalArgumentException {
					return ObjectKey.fromString(s);
				}
			};
		
		return s_objectKeyParser;
	}
	
	public static AttributeParser<String> isoLanguageCodeParser() {
		if(s_isoLanguageCodeParser == null)
			s_isoLanguageCodeParser = new AttributeParser<String>() {
				@Override
				public String parse(String s) throws IllegalArgumentException {
					// Text is accepted only when IDCheck.isValidISOLanguageCode approves it, and
					// it is returned unchanged.
					if(IDCheck.isValidISOLanguageCode(s))
						return s;
					
					throw new IllegalArgumentException("str: invalid ISO language code: " + s);
				}
				
				@Override
				public boolean isDefault(String s) {
					// Empty text or exactly two spaces counts as absent, so the getter with a
					// default returns def without parsing.
					return s.isEmpty() || s.equals("  ");
				}
			};
		
		return s_isoLanguageCodeParser;
	}
	
	public static AttributeParser<LanguageTag> languageTagParser()
	{
		if(s_languageTagParser == null)
			s_languageTagParser = new AttributeParser<LanguageTag>() {
				@Override
				public LanguageTag parse(String s) throws IllegalArgumentException {
					return LanguageTag.getInstance(s);
				}

				@Override
				public boolean isDefault(String s) {
					return s.isEmpty() || s.equals("  ");
				}
			};
		
		return s_languageTagParser;
	}
	
	public static AttributeParser<LanguageTag> alpha2LanguageSubtagParser()
	{
		if(s_alpha2LanguageSubtagParser == null)
			s_alpha2LanguageSubtagParser = new AttributeParser<LanguageTag>() {
				@Override
				public LanguageTag parse(String s) throws IllegalArgumentException {
					// Any tag is parsed first and then kept only when isISO639Alpha2Compatible
					// holds; otherwise the getters report an invalid value.
					final LanguageTag lt = LanguageTag.getInstance(s);
					if(lt.isISO639Alpha2Compatible())
						return lt;
					
					throw new IllegalArgumentException("only ISO 639-1 (Alpha 2) tags allowed");
				}

				@Override
				public boolean isDefault(String s) {
					return s.isEmpty() || s.equals("  ");
				}
			};
		
		return s_alpha2LanguageSubtagParser;
	}
	
	public static AttributeParser<LanguageTags> languageTagsParser()
	{
		if(s_languageTagsParser == null)
			s_languageTagsParser = new AttributeParser<LanguageTags>() {
				@Override
				public LanguageTags parse(String s) throws ParseException
				{
					// Parses a comma-separated list of language tags with nothing between comma
					// and tag; each LanguageTag.parse call advances the shared iterator past one
					// tag.
					if(s.isEmpty())
						return LanguageTags.EMPTY;
					
					final CharacterIterator it = new StringCharacterIterator(s);
					LanguageTag tag = LanguageTag.parse(it);
					char ch = it.current();
					
					if(ch == CharacterIterator.DONE)
						return LanguageTags.of(tag);
					
					// The array starts with room for three tags and grows to i * 2 + 1 slots when
					// full, and only the first i entries go to LanguageTags.of. Example: "en,de"
					// leaves {en, de, null} with i = 2, and a fourth tag grows the array from 3 to
					// 7 slots.
					LanguageTag[] subtags = { tag, null, null };
					int i = 1;
					
					do {
						if(ch != ',')
							throw Util.gNewParseException(it, "',' expected");
						
						// Steps past the comma before the next tag is parsed, so a trailing comma
						// leaves LanguageTag.parse at the end of the text.
						ch = it.next();
						tag = LanguageTag.parse(it);
						
						if(subtags.length == i)
							subtags = Arrays.copyOf(subtags, i << 1 | 1);
						
						subtags[i++] = tag;
						ch = it.current();
					} while(ch != CharacterIterator.DONE);
					
					return LanguageTags.of(subtags, 0, i);
				}
			};
		
		return s_languageTagsParser;
	}
	
	public static AttributeParser<String> unicodeIdentifierParser()
	{
		if(s_unicodeIdentifierParser == null)
			s_unicodeIdentifierParser = new AttributeParser<String>() {
				@Override
				public String parse(String s) throws IllegalArgumentException {
					// Strings.gValidateUnicodeIdentifier signals rejection with null; otherwise
					// its result, not s, is returned.
					final String result = Strings.gValidateUnicodeIdentifier(s);
					
					if(result == null)
						throw new IllegalArgumentException("str: invalid Unicode identifier: " + s);
					
					return result;
				}
			};
		
		return s_unicodeIdentifierParser;
	}
	
	public static AttributeParser<String> ncNameParser()
	{
		if(s_ncNameParser == null)
			s_ncNameParser = new AttributeParser<String>() {
				@Override
				public String parse(String s) throws IllegalArgumentException
				{
					// Relies on isValidNCName, so empty text and any text containing ':' are
					// rejected.
					if(XML.isValidNCName(s))
						return s;
					
					throw new IllegalArgumentException("str: invalid NCName");
				}
			};
		
		return s_ncNameParser;
	}
	
	/**
	 * Maps each of the eight RoundingMode constants to a short name, and roundingModeParser maps
	 * the same names back, so the two must change together. Example: HALF_EVEN gives "HalfEven"
	 * and UNNECESSARY gives "None". None of the eight constants reaches the final return.
	 */
	public static String toOBXString(RoundingMode rm)
	{
		switch(rm) {
		case CEILING:	return "Ceiling";
		case DOWN:		return "Down";
		case FLOOR:		return "Floor";
		case HALF_DOWN:	return "HalfDown";
		case HALF_EVEN:	return "HalfEven";
		case HALF_UP:	return "HalfUp";
		case UNNECESSARY:	return "None";
		case UP:		return "Up";
		}
		
		return "";
	}
	
	public static AttributeParser<RoundingMode> roundingModeParser()
	{
		if(s_roundingModeParser == null)
			s_roundingModeParser = new AttributeParser<RoundingMode>() {
				@Override
				public RoundingMode parse(String s) throws IllegalArgumentException
				{
					switch(s) {
					case "Ceiling":
						return RoundingMode.CEILING;
					case "Down":
						return RoundingMode.DOWN;
					case "Floor":
						return RoundingMode.FLOOR;
					case "HalfDown":
						return RoundingMode.HALF_DOWN;
					case "HalfEven":
						return RoundingMode.HALF_EVEN;
					case "HalfUp":
						return RoundingMode.HALF_UP;
					case "None":
						return RoundingMode.UNNECESSARY;
					case "Up":
						return RoundingMode.UP;
					default:
						// Unknown or differently cased names, such as "halfeven", throw here and
						// become an invalid-value schema error.
						throw new IllegalArgumentException();
					}
				}
			};
		
		return s_roundingModeParser;
	}
	
	public static AttributeParser<Currency> currencyParser()
	{
		if(s_currencyParser == null)
			s_currencyParser = new AttributeParser<Currency>() {
				@Override
				public Currency parse(String s) throws IllegalArgumentException {
					// Lookup is delegated to Util.gGetCurrencyInstance, and only an
					// IllegalArgumentException from it is mapped to a schema error by the getters.
					return Util.gGetCurrencyInstance(s);
				}
			};
		
		return s_currencyParser;
	}
	
	public static AttributeParser<Charset> charsetParser()
	{
		if(s_charsetParser == null)
			s_charsetParser = new AttributeParser<Charset>() {
				@Override
				public Charset parse(String s) throws IllegalArgumentException {
					// Charset.forName reports a bad or unsupported name with
					// IllegalArgumentException subclasses, which the getters catch.
					return Charset.forName(s);
				}
			};
		
		return s_charsetParser;
	}
	
	public static AttributeParser<URI> uriParser()
	{
		if(s_uriParser == null)
			s_uriParser = new AttributeParser<URI>() {
				@Override
				public URI parse(String s) throws IllegalArgumentException {
					// URI.create throws IllegalArgumentException on a syntax error, where the URI
					// constructor throws a checked exception.
					return URI.create(s);
				}
			};
		
		return s_uriParser;
	}
	
	public static AttributeParser<Instant> instantParser()
	{
		if(s_instantParser == null)
			s_instantParser = new AttributeParser<Instant>() {
				@Override
				public Instant parse(String s) throws ParseException {
					try {
						// DateTimeParseException is rewrapped as a ParseException with its error
						// index, so the getters report it like other parse failures.
						return Instant.parse(s);
					} catch(DateTimeParseException e) {
						throw new ParseException(e.getMessage(), e.getErrorIndex());
					}
				}
			};
		
		return s_instantParser;
	}
	
	/**
	 * Accepts two forms. Text containing 'T' or 't' goes to LocalDateTime.parse, and any other
	 * text must be digits shaped year-month-day hour:minute:second with a single space between
	 * date and time and no fraction or zone.
	 */
	public static AttributeParser<LocalDateTime> localDateTimeParser() {
		if(s_localDateTimeParser == null) {
			s_localDateTimeParser = new AttributeParser<LocalDateTime>() {
				@Override
				public LocalDateTime parse(String s) throws ParseException, IllegalArgumentException
				{
					if(Strings.gFindFirstOf(s, "Tt") != -1)
						try {
							return LocalDateTime.parse(s);
						} catch(DateTimeParseException e) {
							throw new ParseException(e.getMessage(), e.getErrorIndex());
						} catch(DateTimeException e) {
							throw new IllegalArgumentException(e.getMessage());
						}
					
					// Each field may have any number of digits, so single-digit months or hours
					// pass, and range checks are left to LocalDateTime.of.
					final CharacterIterator it = new StringCharacterIterator(s);
					final int year = parseInt(it);
					
					consume(it, '-');
					
					final int month = parseInt(it);
					consume(it, '-');
					
					final int day = parseInt(it);
					consume(it, ' ');
					
					final int hour = parseInt(it);
					consume(it, ':');
					
					final int minute = parseInt(it);
					consume(it, ':');
					
					final int second = parseInt(it);
					
					// Trailing text after the seconds, such as a fraction, is rejected at its
					// index.
					if(it.current() != CharacterIterator.DONE) {
						throw new ParseException("end of string expected", it.getIndex());
					}
					
					try {
						return LocalDateTime.of(year, month, day, hour, minute, second);
					} catch(DateTimeException e) {
						throw new IllegalArgumentException(e.getMessage());
					}
				}
				
				// Reads one or more ASCII digits and leaves the iterator on the first non-digit.
				// The shifts compute value * 10, so for "42" the 4 becomes 32 + 8 + 2 = 42. The
				// number of digits has no cap.
				private int parseInt(CharacterIterator it) throws ParseException
				{
					char ch = it.current();
					
					if(!CType.isAsciiDigit(ch))
						throw new ParseException("digit expected", it.getIndex());
					
					int value = ch - '0';
					
					while(CType.isAsciiDigit(ch = it.next()))
						value = (value << 3) + (value << 1) + (ch - '0');
					
					return value;
				}
				
				// Fails at the current index unless the expected separator is there, and otherwise
				// steps over it.
				private void consume(CharacterIterator it, char expectedChar) throws ParseException
				{
					if(it.current() != expectedChar)
						throw new ParseException(
							String.format(Locale.ROOT, "'%c' expected", expectedChar), it.getIndex());
					
					it.next();
				}
			};
		}
		
		return s_localDateTimeParser;
	}
	
	public static AttributeParser<LocalDate> localDateParser() {
		if(s_localDateParser == null) {
			s_localDateParser = new AttributeParser<LocalDate>() {
				@Override
				public LocalDate parse(String s) throws IllegalArgumentException {
					try {
						// LocalDate.parse takes the ISO form, and a failure becomes an
						// IllegalArgumentException, which the getters catch.
						return LocalDate.parse(s);
					} catch(DateTimeParseException e) {
						throw new IllegalArgumentException("str: " + e.getMessage());
					}
				}
			};
		}
		
		return s_localDateParser;
	}
	
	public static AttributeParser<ZoneId> timeZoneIdParser()
	{
		if(s_timeZoneIdParser == null)
			s_timeZoneIdParser = new AttributeParser<ZoneId>() {
				@Override
				public ZoneId parse(String s) throws IllegalArgumentException {
					try {
						// ZoneId.of throws DateTimeException for malformed or unknown IDs, and it
						// is rewrapped so the getters' IllegalArgumentException catch applies.
						return ZoneId.of(s);
					} catch(DateTimeException e) {
						throw new IllegalArgumentException("invalid time-zone ID", e);
					}
				}
			};
		
		return s_timeZoneIdParser;
	}
	
	public static AttributeParser<Digest> base64Parser()
	{
		if(s_base64Parser == null)
			s_base64Parser = new AttributeParser<Digest>() {
				@Override
				public Digest parse(String s) throws IllegalArgumentException {
					// Decoding is done by Digest.fromBase64, and only an IllegalArgumentException
					// from it maps to a schema error.
					return Digest.fromBase64(s);
				}
			};
		
		return s_base64Parser;
	}
	
	public static AttributeParser<Path> pathParser() {
		if(s_pathParser == null)
			s_pathParser = new AttributeParser<Path>() {
				@Override
				public Path parse(String s) throws IllegalArgumentException {
					// Paths.get throws InvalidPathException, an IllegalArgumentException, for text
					// the default file system rejects.
					return Paths.get(s);
				}
			};
		
		return s_pathParser;
	}
	
	/**
	 * A valid name must be non-empty, start with a name-start character, continue with name
	 * characters and contain no ':' anywhere, even though isNameStartChar accepts ':'. Checks run
	 * one UTF-16 char at a time.
	 */
	public static boolean isValidNCName(String name)
	{
		final int length = name.length();
		
		if(length == 0)
			return false;
		
		char ch = name.charAt(0);
		if(!isNameStartChar(ch) || ch == ':')
			return false;
		
		int i = 1;
		
		while(i < length) {
			ch = name.charAt(i++);
			if(!isNameChar(ch) || ch == ':')
				return false;	
		}
		
		return true;
	}
	
	private static boolean isNameStartChar(char ch)
	{
		// A single char is tested against fixed ranges. None of them covers 0xD800 to 0xF8FF, so
		// each half of a surrogate pair returns false and names with supplementary characters
		// fail.
		return ch >= 0x41 && ch <= 0x5A
			|| ch >= 0x61 && ch <= 0x7A
			|| ch == 0x5F
			|| ch == 0x3A
			|| ch >= 0xC0 && ch <= 0xD6
			|| ch >= 0xD8 && ch <= 0xF6
			|| ch >= 0xF8 && ch <= 0x2FF
			|| ch >= 0x370 && ch <= 0x37D
			|| ch >= 0x37F && ch <= 0x1FFF
			|| ch >= 0x200C && ch <= 0x200D
			|| ch >= 0x2070 && ch <= 0x218F
			|| ch >= 0x2C00 && ch <= 0x2FEF
			|| ch >= 0x3001 && ch <= 0xD7FF
			|| ch >= 0xF900 && ch <= 0xFDCF
			|| ch >= 0xFDF0 && ch <= 0xFFFD;
	}
	
	private static boolean isNameChar(char ch)
	{
		// Adds further ranges on top of isNameStartChar, so every name-start character is also a
		// name character.
		return isNameStartChar(ch)
			|| ch == 0x2D
			|| ch == 0x2E
			|| ch >= 0x30 && ch <= 0x39
			|| ch == 0xB7
			|| ch >= 0x300 && ch <= 0x36F
			|| ch >= 0x203F && ch <= 0x2040;
	}

	private static DocumentBuilderFactory getDocumentBuilderFactory()
	{
		// The volatile field is read once into a local. On first use the factory is fully
		// configured before it is stored, so other threads only ever read a configured instance.
		DocumentBuilderFactory factory = s_docBuilderFactory;
		
		if(factory == null) {
			factory = DocumentBuilderFactory.newInstance();
			// Coalescing merges CDATA into adjacent text, and ignoring comments drops them, for
			// every document built through newDOMDocument.
			factory.setCoalescing(true);
			factory.setIgnoringComments(true);
			
			// The three features are set in order inside one try, so if the parser rejects one,
			// the exception is ignored and the features after it keep their defaults.
			try {
				// keep external entities and DTDs from being loaded
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch(ParserConfigurationException e) {
				// features not supported by this parser
			}
			
			s_docBuilderFactory = factory;
		}
		
		return factory;
	}
	
	private static XMLInputFactory getXMLInputFactory()
	{
		XMLInputFactory factory = s_xmlInpFactory;
		
		if(factory == null) {
			factory = XMLInputFactory.newFactory();
			// Coalescing is off, so text can be split into several events, and readElementText
			// joins them itself.
			factory.setProperty(XMLInputFactory.IS_COALESCING, false);
			// keep external entities from being resolved
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			s_xmlInpFactory = factory;
		}
		
		return factory;
	}
	
	private static XMLOutputFactory getXMLOutputFactory()
	{
		XMLOutputFactory factory = s_xmlOutputFactory;
		
		if(factory == null) {
			factory = XMLOutputFactory.newFactory();
			s_xmlOutputFactory = factory;
		}
		
		return factory;
	}
	
	/**
	 * These shared factories are built lazily, and each getter publishes a fully configured
	 * instance through its field.
	 */
	private static volatile DocumentBuilderFactory s_docBuilderFactory;
	private static volatile XMLInputFactory s_xmlInpFactory;
	private static volatile XMLOutputFactory s_xmlOutputFactory;
	
	/**
	 * These parser caches are filled by the matching factory methods above and stay null until
	 * first requested.
	 */
	private static volatile AttributeParser<UUID> s_uuidParser;
	private static volatile AttributeParser<ObjectKey> s_objectKeyParser;
	private static volatile AttributeParser<String> s_isoLanguageCodeParser;
	private static volatile AttributeParser<LanguageTag> s_languageTagParser;
	private static volatile AttributeParser<LanguageTag> s_alpha2LanguageSubtagParser;
	private static volatile AttributeParser<LanguageTags> s_languageTagsParser;
	private static volatile AttributeParser<String> s_unicodeIdentifierParser;
	private static volatile AttributeParser<String> s_ncNameParser;
	private static volatile AttributeParser<RoundingMode> s_roundingModeParser;
	private static volatile AttributeParser<Currency> s_currencyParser;
	private static volatile AttributeParser<Charset> s_charsetParser;
	private static volatile AttributeParser<URI> s_uriParser;
	private static volatile AttributeParser<Instant> s_instantParser;
	private static volatile AttributeParser<LocalDateTime> s_localDateTimeParser;
	private static volatile AttributeParser<LocalDate> s_localDateParser;
	private static volatile AttributeParser<ZoneId> s_timeZoneIdParser;
	private static volatile AttributeParser<Digest> s_base64Parser;
	private static volatile AttributeParser<Path> s_pathParser;
}
