/*
 * Reads and writes plain strings. NULL parses to null, and a null value is written as NULL. A
 * non-null string is encoded with the given charset, and those bytes are converted to C-string
 * text. An empty result from a simple callback is turned into "NULL".
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class StringFormat extends CobraFormat<String> {

    public static final StringFormat INSTANCE = new StringFormat();

    private StringFormat() {
        super(String.class);
    }

    /**
     * The NULL keyword is consumed first, so only non-NULL input reaches parseString.
     */
    public static String parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }
        return parseString(ctx);
    }

    public static void format(Charset charset, String value, StringBuilder dst) {
        if (formatNULL(value, dst)) {
            return;
        }

        // The text is encoded with the caller's charset before conversion, so the same string can
        // produce different output under different charsets.
        byte[] bytes = value.getBytes(charset);

        Strings.gConvertToCString(bytes, dst);
    }

    @Override
    protected String doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, String value, StringBuilder dst) {
        format(charset, value, dst);
    }

    @Override
    protected String doFormatSimpleCallbackResult(Charset charset, String result) {
        //
        // Format an empty result as "NULL", not as a blank.
        //
        if (result.isEmpty()) {
            return "NULL";
        }

        return result;
    }

}
