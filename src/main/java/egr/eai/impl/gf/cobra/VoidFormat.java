/*
 * Handles the Void type, whose only value is null. The only input accepted is the NULL keyword,
 * and the only output is "NULL".
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class VoidFormat extends CobraFormat<Void> {

    public static final VoidFormat INSTANCE = new VoidFormat();

    private VoidFormat() {
        super(Void.class);
    }

    public static Void parse(IOFMLParseContext ctx) throws ParseException {
        // Any text other than NULL is rejected with a ParseException.
        if (!consumeNULL(ctx)) {
            throw newParseException(ctx, "'NULL' expected");
        }
        return null;
    }

    public static void format(Charset charset, Void value, StringBuilder dst) {
        // Always NULL, because a Void value can only be null.
        dst.append("NULL");
    }

    @Override
    protected Void doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, Void value, StringBuilder dst) {
        format(charset, value, dst);
    }

}
