/*
 * Reads and writes Boolean values in the Cobra format, writing true as '1' and false as '0'. A
 * NULL token reads as null, a null value is left to formatNULL, and the instance methods delegate
 * to the static ones.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * {@code Format} implementation for {@code Boolean}s.
 *
 */
public final class BooleanFormat extends CobraFormat<Boolean> {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final BooleanFormat INSTANCE = new BooleanFormat();

    private BooleanFormat() {
        super(Boolean.class);
    }

    public static Boolean parse(IOFMLParseContext ctx) throws ParseException {
        return consumeNULL(ctx) ? null : parseBoolean(ctx);
    }

    public static void format(Charset encoding, Boolean obj, StringBuilder sb) {
        if (formatNULL(obj, sb)) {
            return;
        }
        sb.append(obj ? '1' : '0');
    }

    @Override
    protected Boolean doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset encoding, Boolean obj, StringBuilder sb) {
        format(encoding, obj, sb);
    }
}
