/*
 * Reads and writes currencies as their code inside a Cobra string. A null currency is written as
 * an empty string, and an empty or NULL string reads back as null.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Currency;

/**
 * {@code Format} implementation for comparing and parsing object types of kind
 * {@link Currency}.
 *
 */
public final class CurrencyFormat extends CobraFormat<Currency> {
    public static final CurrencyFormat INSTANCE = new CurrencyFormat();

    private CurrencyFormat() {
        super(Currency.class);
    }

    public static Currency parse(IOFMLParseContext ctx) throws ParseException {
        String code = StringFormat.parse(ctx);
        if (Strings.gIsNullOrEmpty(code)) {
            return null;
        }
        try {
            // A code the currency lookup rejects with IllegalArgumentException is reported as a
            // ParseException that names the code.
            return Util.gGetCurrencyInstance(code);
        } catch (IllegalArgumentException ex) {
            throw newParseException(ctx, "not a valid currency code: %s", code);
        }
    }

    public static void format(Charset encoding, Currency obj, StringBuilder sb) {
        StringFormat.format(encoding, obj != null ? obj.getCurrencyCode() : "", sb);
    }

    @Override
    protected Currency doParse(IOFMLParseContext ctx) throws ParseException {
        return parse(ctx);
    }

    @Override
    protected void doFormat(Charset encoding, Currency obj, StringBuilder sb) {
        format(encoding, obj, sb);
    }

    /**
     * Simple callback results carry the bare code, e.g. "EUR", instead of going through
     * StringFormat as format does.
     */
    @Override
    protected String doFormatSimpleCallbackResult(Charset encoding, Currency obj) {
        return obj.getCurrencyCode();
    }
}
