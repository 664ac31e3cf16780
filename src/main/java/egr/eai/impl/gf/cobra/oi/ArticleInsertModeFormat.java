package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ArticleInsertMode;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ArticleInsertModeFormat
    extends CobraFormat<ArticleInsertMode> {

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final ArticleInsertModeFormat INSTANCE =
        new ArticleInsertModeFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Create a new format for article insert modes.
     */
    private ArticleInsertModeFormat() { super(ArticleInsertMode.class); }

    // =========================================================================
    // Static Operations
    // =========================================================================

    /**
     * Parse an <code>ArticleInsertMode</code> from its OFML symbol
     * representation read from the specified parse context.
     * @param context the OFML context to read the insert mode from.
     * @return an <code>ArticleInsertMode</code> parsed from input.
     * @throws ParseException if parsing fails.
     */
    public static ArticleInsertMode parse(IOFMLParseContext context)
        throws ParseException {

        // The insert mode is a plain symbol, not a sequence. A null symbol yields null.
        final Symbol symbol = SymbolFormat.parse(context);
        if(symbol == null)
            return null;
        // Only CR and PA are accepted; any other symbol fails parsing.
        if (symbol.equals("CR"))
            return ArticleInsertMode.Create;
        if (symbol.equals("PA"))
            return ArticleInsertMode.Paste;
        throw newParseException(context, "invalid article insert mode: " + symbol);
    }

    // =========================================================================
    // Inherited Operations
    // =========================================================================

    @Override
    protected ArticleInsertMode doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final ArticleInsertMode type, final StringBuilder builder) {

        format(cs, type, builder);
    }

    public static void format(
        final Charset cs, final ArticleInsertMode type, final StringBuilder builder) {

        if(!formatNULL(type, builder))
            switch(type) {
                case Create:
                    builder.append("@CR");
                    break;

                case Paste:
                    builder.append("@PA");
                    break;

                default:
                    // Reached only when an ArticleInsertMode constant has no case here.
                    throw new AssertionError();
            }
    }
}
