package egr.eai.impl.fw.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IMLParser;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.generic.StringCharIterator;

import java.io.Writer;
import java.text.ParseException;

/**
 *  Abstract base class for classes that export a formatted text from
 *  an IML string.
 *
 */
public abstract class FormattedTextExporter extends IMLParser {

    /**
     * Accumulates the exported text for one parse run. It is never reset, so an exporter instance
     * must be used for one conversion only.
     */
    private final StringBuilder m_out = new StringBuilder();


    /**
     *  Constructor.
     *
     *  @param iml An IML string.
     *
     */
    protected FormattedTextExporter(String iml) {
        super(new StringCharIterator(iml));
    }

    /**
     *  Returns a string representation of the exporter's output.
     *
     *  The string returned by this method represents only the
     *  accumulated output characters.  It does not contain internal
     *  state information or pointers.
     *
     *  @return A string representation of this object.
     *
     */
    @Override
    public String toString() {
        return m_out.toString();
    }

    /**
     *  Public static conversion method.
     *
     *  This method exports an IML string to the given text format.
     *
     *  @param iml An IML string.
     *
     *  @param format The desired formatted text output format.
     *
     *  @return A formatted text object containing the exported text.
     *
     *  @throws ArgumentException Invalid format.
     *
     *  @throws ParseException The iml parameter is not a valid IML
     *          string.
     *
     */
    public static FormattedText convert(String iml, TextFormat format)
        throws ArgumentException, ParseException {
        FormattedTextExporter exporter;
        // A null format would throw a NullPointerException from this switch. The callers in
        // Converter reject null first.
        switch (format) {
        case IML:
            // IML output is returned unchanged without parsing. Its validity is only checked when
            // assertions are enabled, so no ParseException can arise for this format.
            assert isValidIML(iml);
            return new FormattedText(format, iml);
        case XML:
            exporter = new XMLExporter(iml);
            break;
        case JSON:
            exporter = new JSONExporter(iml);
            break;
        case HTML:
            exporter = new HTMLExporter(iml);
            break;
        default:
            // Any TextFormat value without an exporter, that is, anything other than IML, XML,
            // JSON or HTML, ends up here.
            throw new ArgumentException("format",
                                        "invalid format '%s'", format);
        }
        // parse() drives the subclass callbacks that write into m_out. The result can only be read
        // with toString() after parsing has finished.
        exporter.parse();
        return new FormattedText(format, exporter.toString());
    }


    /**
     *  Returns the output text builder.
     *
     *  Subclasses use the output text builder to represent the
     *  exported (formatted) text.  The final content of the output
     *  text builder has to be available through method {@link
     *  #toString()}.
     *
     *  @return A string builder representing the formatted text.
     *
     */
    protected final StringBuilder out() {
        return m_out;
    }
    
    /**
     *  Wraps the text builder with a Writer object.
     *
     *  Subclasses can use the returned object as the output target
     *  when the conversion is performed by a stream writer.
     *
     *  @return A Writer object that directly writes to the output
     *          text builder.
     *
     */
    protected final Writer getWriter() {
        // Each call creates a new wrapper over the same builder. flush and close do nothing, so a
        // stream writer that closes its target still leaves the output readable.
        return new Writer() {
            @Override
            public void write(char[] cbuf, int off, int len) {
                m_out.append(cbuf, off, len);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
    }

    /**
     *  Hands each code point of a character data block to
     *  {@link #character(int)}.
     */
    @Override
    protected void characters(char[] characters, int offs, int len) {
        final int end = offs + len;
        for (int i = offs; i < end; ) {
            final int cp = Character.codePointAt(characters, i, end);
            character(cp);
            i += Character.charCount(cp);
        }
    }

    /**
     *  Handles one code point of character data.
     *
     *  @param cp A Unicode code point.
     *
     */
    protected abstract void character(int cp);
}
