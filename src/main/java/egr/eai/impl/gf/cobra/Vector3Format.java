/*
 * Reads and writes Vector3 values. NULL is handled here. Every non-null value is parsed and
 * written by the Vector3 class itself.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.types.Vector3;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class Vector3Format extends CobraFormat<Vector3> {

    public static final Vector3Format INSTANCE = new Vector3Format();

    private Vector3Format() {
        super(Vector3.class);
    }

    public static Vector3 parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }

        // Only reached once NULL has been ruled out, so Vector3.parse sees the actual vector text.
        return Vector3.parse(ctx);
    }

    public static void format(Charset charset, Vector3 value, StringBuilder dst) {
        if (formatNULL(value, dst)) {
            return;
        }

        // Text layout is owned entirely by Vector3.format, and the charset plays no part.
        value.format(dst);
    }

    @Override
    protected Vector3 doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, Vector3 value, StringBuilder dst) {
        format(charset, value, dst);
    }

}
