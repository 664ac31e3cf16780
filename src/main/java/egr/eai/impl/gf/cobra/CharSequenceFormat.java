/*
 * Reads a quoted string or a symbol from Cobra text, picking by the current character, and returns
 * it as a CharSequence; writing is not supported.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * {@code Format} implementation for comparing and parsing {@code
 * CharSequence}s (i.e., {@code StringBuilder}s and {@code String}s).
 *
 */
public final class CharSequenceFormat extends CobraFormat<CharSequence> {
    public static final CharSequenceFormat INSTANCE = new CharSequenceFormat();

    private CharSequenceFormat() {
        super(CharSequence.class);
    }

    public static CharSequence parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }
        // A leading '"' means a quoted string; anything else, once NULL is ruled out, is read as a
        // symbol.
        if (ctx.current() == '"') {
            return parseString(ctx);
        }
        return parseSymbol(ctx);
    }

    @Override
    protected CharSequence doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset encoding, CharSequence obj, StringBuilder sb) {
        // Throws on every call, so this format can only parse.
        throw new UnsupportedOperationException();
    }
}
