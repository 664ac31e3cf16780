/*
 * Reads and writes Symbol values. Parsing returns null for NULL and otherwise defers to
 * parseSymbol. Formatting first turns a Symbol into its string form. It then writes "@name" when
 * that text is accepted as a Cobra identifier, and otherwise writes Symbol(...) around the
 * C-string form of the charset-encoded bytes.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.util.IDCheck;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class SymbolFormat extends CobraFormat<Symbol> {

    public static final SymbolFormat INSTANCE = new SymbolFormat();

    private SymbolFormat() {
        super(Symbol.class);
    }

    public static Symbol parse(IOFMLParseContext ctx) throws ParseException {
        if (consumeNULL(ctx)) {
            return null;
        }
        return parseSymbol(ctx);
    }

    public static void format(Charset charset, Symbol value, StringBuilder dst) {
        // A null Symbol is passed on as a null String, so it ends up written as NULL by the string
        // overload.
        format(charset, value != null ? value.toString() : null, dst);
    }

    public static void format(Charset charset, String value, StringBuilder dst) {
        if (formatNULL(value, dst)) {
            return;
        }

        // For example, if "foo" is accepted as an identifier, it is written as "@foo". A value
        // that is not accepted is wrapped, as in Symbol("...").
        if (IDCheck.isValidCobraIdentifier(value)) {
            dst.append('@').append(value);
        } else {
            byte[] bytes = value.getBytes(charset);

            dst.append("Symbol(");
            Strings.gConvertToCString(bytes, dst);
            dst.append(')');
        }
    }

    @Override
    protected Symbol doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset charset, Symbol value, StringBuilder dst) {
        format(charset, value, dst);
    }

}
