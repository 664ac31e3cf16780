/*
 * Builds IML from the nested-array JSON form, where each element is [tag, optional attributes,
 * optional content]. Content is an array of strings and further element arrays. A top array tagged
 * iml is a wrapper: its attributes are checked but dropped, and only its content becomes IML. A
 * top array with any other tag is converted as a single element. The pull parser is walked
 * recursively, and each helper takes the current event and returns the event after its part.
 * Structural errors are raised as JsonParsingException, turned into ArgumentException, and the
 * built IML is normalized at the end.
 */
package egr.eai.impl.fw.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IMLNormalizer;
import egr.eai.iml.IMLParser;
import egr.generic.Flags;
import egr.generic.Strings;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.text.ParseException;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 *  Converter from JSON to IML.
 *
 */
final class JSONImporter extends FormattedTextImporter {

    /**
     * Accumulates the IML; an instance serves one conversion, as the assertion in convert
     * requires.
     */
    private final StringBuilder m_iml = new StringBuilder();


    JSONImporter() {}


    @Override
    protected String convert(String json) throws ArgumentException {
        assert m_iml.length() == 0;
        json = Strings.gTrim(json);
        // Blank input converts to empty IML without being parsed.
        if (json.isEmpty())
            return "";
        try (JsonParser parser = Json.createParser(new StringReader(json))) {
            JsonParser.Event event;
            event = next(parser);
            if (event != JsonParser.Event.START_ARRAY)
                throw newJsonParsingException(parser, "start of array expected");
            event = next(parser);
            if (event != JsonParser.Event.VALUE_STRING)
                throw newJsonParsingException(parser, "tag name expected");
            String value = parser.getString();
            // Example: ["iml",null,["Hi ",["b",null,["x"]]]] yields Hi @b{x} before normalization.
            if (value.equals("iml")) {
                event = next(parser);
                event = skipAttributes(parser, event);
                event = convertContent(parser, event);
                if (event != JsonParser.Event.END_ARRAY)
                    throw
                        newJsonParsingException(parser,
                                                "end of array (element) expected");
                event = next(parser);
            } else {
                // The tag string has already been read, so the overload that starts at the
                // attribute slot is used.
                convertElement(parser, value);
                event = next(parser);
            }
            // next returns null only when the parser has no more events, so any value after the
            // top array is rejected.
            if (event != null)
                throw newJsonParsingException(parser, "end of input expected");
        } catch (JsonParsingException exc) {
            throw new ArgumentException("text",
                                        "failed to convert JSON to IML: %s",
                                        exc.getMessage());
        }
        try {
            // The collected IML is normalized with AllowEmptyAsNoContent, and a ParseException is
            // rethrown as ArgumentException with its message.
            Flags flags = IMLParser.Option.AllowEmptyAsNoContent.flags();
            return IMLNormalizer.normalize(m_iml.toString(), flags);
        } catch (ParseException exc) {
            throw new ArgumentException("text", "%s", exc.getMessage());
        }
    }

    /**
     * Entered after the opening bracket of a nested element; it reads the tag string first.
     */
    private void convertElement(JsonParser parser) {
        JsonParser.Event event = next(parser);
        if (event != JsonParser.Event.VALUE_STRING)
            throw newJsonParsingException(parser, "tag name expected");
        String tag = parser.getString();
        convertElement(parser, tag);
    }

    private void convertElement(JsonParser parser, String name) {
        // The tag name is checked against the XML name rules before anything is appended.
        if (!isWellFormedTagName(name))
            throw newJsonParsingException(parser, "invalid tag name '%s'", name);
        StringBuilder iml = m_iml;
        iml.append('@').append(name).append('{');
        JsonParser.Event event = next(parser);
        event = convertAttributes(parser, event);
        event = convertContent(parser, event);
        // An element array takes at most three items; a fourth leaves a non-END_ARRAY event here
        // and fails.
        if (event != JsonParser.Event.END_ARRAY)
            throw newJsonParsingException(parser,
                                          "end of array (element) expected");
        iml.append('}');
    }

    /**
     * Validates the wrapper's attribute object as convertAttributes does, but writes nothing. An
     * END_ARRAY means the slot is absent, and it is returned unconsumed for the caller's check.
     */
    private JsonParser.Event skipAttributes(JsonParser parser,
                                            JsonParser.Event event) {
        if (event == JsonParser.Event.END_ARRAY)
            return event;
        if (event == JsonParser.Event.VALUE_NULL)
            return next(parser);
        if (event != JsonParser.Event.START_OBJECT)
            throw newJsonParsingException(parser,
                                          "optional attribute object expected");
        while (true) {
            event = next(parser);
            if (event == JsonParser.Event.END_OBJECT)
                break;
            if (event != JsonParser.Event.KEY_NAME)
                throw newJsonParsingException(parser, "attribute name expected");
            event = next(parser);
            if (event != JsonParser.Event.VALUE_STRING)
                throw
                    newJsonParsingException(parser,
                                            "attribute value (string) expected");
        }
        return next(parser);
    }

    /**
     * A null slot is consumed as one event. The first attribute is prefixed with [ and later ones
     * with ;. The closing ] is added only if at least one attribute was written, so {} produces
     * nothing. Example: {"a":"x","b":"it's"} becomes [a='x';b='it''s'].
     */
    private JsonParser.Event convertAttributes(JsonParser parser,
                                               JsonParser.Event event) {
        if (event == JsonParser.Event.END_ARRAY)
            return event;
        if (event == JsonParser.Event.VALUE_NULL)
            return next(parser);
        if (event != JsonParser.Event.START_OBJECT)
            throw newJsonParsingException(parser,
                                          "optional attribute object expected");
        StringBuilder iml = m_iml;
        int sep = '[';
        while (true) {
            event = next(parser);
            if (event == JsonParser.Event.END_OBJECT)
                break;
            iml.append((char)sep);
            sep = ';';
            if (event != JsonParser.Event.KEY_NAME)
                throw newJsonParsingException(parser, "attribute name expected");
            String name = parser.getString();
            if (!isWellFormedAttributeName(name))
                throw newJsonParsingException(parser,
                                              "invalid attribute name '%s'",
                                              name);
            event = next(parser);
            if (event != JsonParser.Event.VALUE_STRING)
                throw
                    newJsonParsingException(parser,
                                            "attribute value (string) expected");
            appendAttribute(iml, name, parser.getString());
        }
        if (sep == ';')
            iml.append(']');
        return next(parser);
    }

    private JsonParser.Event convertContent(JsonParser parser,
                                            JsonParser.Event event) {
        if (event == JsonParser.Event.END_ARRAY)
            return event;
        if (event == JsonParser.Event.VALUE_NULL)
            return next(parser);
        if (event != JsonParser.Event.START_ARRAY)
            throw
                newJsonParsingException(parser,
                                        "optional content array expected");
        while (true) {
            event = next(parser);
            if (event == JsonParser.Event.END_ARRAY)
                break;
            if (event == JsonParser.Event.VALUE_STRING) {
                StringBuilder iml = m_iml;
                String text = parser.getString();
                for (int i = 0, end = text.length();  i < end;  i++) {
                    char c = text.charAt(i);
                    if (c == '\\' || c == '@' || c == '}')
                        iml.append('\\');
                    iml.append(c);
                }
                continue;
            }
            if (event != JsonParser.Event.START_ARRAY)
                throw
                    newJsonParsingException(parser,
                                            "text (string) or element (array) expected");
            convertElement(parser);
        }
        // Returns the event after the content array, which callers expect to be the element's
        // END_ARRAY.
        return next(parser);
    }


    /**
     * Maps end of input to null, so callers can test for it like any other unexpected event.
     */
    private JsonParser.Event next(JsonParser parser) {
        return (parser.hasNext() ? parser.next() : null);
    }

    /**
     * Formats with Locale.ROOT. If the format does not match its arguments, the raw format plus
     * the formatter's message is used, so building the error never throws. The parser's location
     * is attached.
     */
    private static JsonParsingException newJsonParsingException(JsonParser parser,
                                                                String format,
                                                                Object ... args) {
        String msg;
        try {
            msg = String.format(Locale.ROOT, format, args);
        } catch (IllegalFormatException exc) {
            msg = format + " (" + exc.getMessage() + ')';
        }
        return new JsonParsingException(msg, parser.getLocation());
    }
}
