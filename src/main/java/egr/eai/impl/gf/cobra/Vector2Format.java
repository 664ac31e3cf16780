/*
 * Reads and writes Vector2 values. NULL is handled here. Every non-null value is parsed and
 * written by the Vector2 class itself.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.types.Vector2;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class Vector2Format extends CobraFormat<Vector2> {

    public static final Vector2Format INSTANCE = new Vector2Format();

    private Vector2Format() {
        super(Vector2.class);
    }

    public static Vector2 parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }

        // Only reached once NULL has been ruled out, so Vector2.parse sees the actual vector text.
        return Vector2.parse(ctx);
    }

    public static void format(Charset charset, Vector2 value, StringBuilder dst) {
        if (formatNULL(value, dst)) {
            return;
        }

        // Text layout is owned entirely by Vector2.format, and the charset plays no part.
        value.format(dst);
    }

    @Override
    protected Vector2 doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, Vector2 value, StringBuilder dst) {
        format(charset, value, dst);
    }

}
