/*
 * Reads and writes Decimal64 values. A NULL token reads as null and a null value is left to
 * formatNULL; otherwise parsing reads the number straight from the parse context and writing
 * appends the value's toString form.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.epr.ieee754.Decimal64;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * {@code Format} for {@link Decimal64} values.
 *
 */
public final class Decimal64Format extends CobraFormat<Decimal64> {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final Decimal64Format INSTANCE = new Decimal64Format();

    private Decimal64Format() {
        super(Decimal64.class);
    }

    public static Decimal64 parse(IOFMLParseContext ctx) throws ParseException {
        return consumeNULL(ctx) ? null : Strings.gParseDecimal64(ctx);
    }

    public static void format(Charset encoding, Decimal64 obj, StringBuilder sb) {
        if (formatNULL(obj, sb)) {
            return;
        }
        sb.append(obj.toString());
    }

    @Override
    protected Decimal64 doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset encoding, Decimal64 obj, StringBuilder sb) {
        format(encoding, obj, sb);
    }
}
