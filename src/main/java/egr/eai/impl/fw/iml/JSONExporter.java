/*
 * Turns IML into nested JSON arrays through a JSON generator that writes to the shared output
 * builder. The result has the form ["iml", null, [content]]. Each element is [tag, attributes or
 * null, [content]], and an empty element is [tag] or [tag, {attributes}]. Text and whitespace
 * collect in a buffer and are written as a single JSON string just before the next structural
 * value or the closing arrays.
 */
package egr.eai.impl.fw.iml;

import egr.eai.iml.ElementType;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.text.ParseException;
import java.util.Map;

/**
 *  Converts an IML string to a JSON string.
 *
 */
final class JSONExporter extends FormattedTextExporter {

    private final JsonGenerator m_gen;
    private final StringBuilder m_text = new StringBuilder();


    JSONExporter(String iml) {
        super(iml);
        m_gen = Json.createGenerator(getWriter());
    }

    @Override
    public JSONExporter parse() throws ParseException {
        // Opens the root array with the name iml, a null attribute slot and the content array that
        // the parser callbacks fill.
        m_gen.writeStartArray().write("iml").writeNull().writeStartArray();
        super.parse();
        // Flushes the trailing text, then the two ends close the content array and the root array.
        // flush pushes the generator's output into the builder before toString reads it.
        flushText().writeEnd().writeEnd().flush();
        return this;
    }

    @Override
    protected void beginElement(ElementType t, Map<String, String> attrs) {
        JsonGenerator gen = flushText();
        gen.writeStartArray();
        gen.write(t.toTag());
        writeAttributes(gen, attrs);
        gen.writeStartArray();
    }

    @Override
    protected void endElement(ElementType t) {
        // One end closes the element's content array and the other closes the element array.
        flushText().writeEnd().writeEnd();
    }

    @Override
    protected void emptyElement(ElementType t, Map<String, String> attrs) {
        JsonGenerator gen = flushText();
        gen.writeStartArray();
        gen.write(t.toTag());
        if (!attrs.isEmpty())
            writeAttributes(gen, attrs);
        gen.writeEnd();
    }

    @Override
    protected void whitespace() {
        m_text.append(' ');
    }

    @Override
    protected void character(int cp) {
        m_text.appendCodePoint(cp);
    }


    private void writeAttributes(JsonGenerator gen, Map<String, String> attrs) {
        if (attrs.isEmpty()) {
            gen.writeNull();
        } else {
            gen.writeStartObject();
            for (Map.Entry<String, String> me : attrs.entrySet())
                gen.write(me.getKey(), me.getValue());
            gen.writeEnd();
        }
    }

    private JsonGenerator flushText() {
        JsonGenerator gen = m_gen;
        StringBuilder text = m_text;
        if (text.length() != 0) {
            gen.write(text.toString());
            text.setLength(0);
        }
        return gen;
    }
}
