package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Parses an article feature line from a two-element sequence of field strings.
 */
public final class ArticleFeatureLineFormat
    extends CobraFormat<ArticleFeatureLine> {

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final ArticleFeatureLineFormat INSTANCE =
        new ArticleFeatureLineFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Create a new format for OFML article feature lines.
     */
    private ArticleFeatureLineFormat() { super(ArticleFeatureLine.class); }

    // =========================================================================
    // Static Operations
    // =========================================================================

    /**
     * Parse an <code>ArticleFeatureLine</code> from its OFML text
     * representation read from the given parse context.
     * @param context the OFML parse context to read the line from.
     * @return an <code>ArticleFeatureLine</code> parsed form input.
     * @throws ParseException if parsing fails.
     */
    public static ArticleFeatureLine parse(IOFMLParseContext context)
        throws ParseException {

        // A NULL literal yields null instead of a sequence.
        if(consumeNULL(context))
            return null;
        final char endOfSequence = parseBeginOfSequence(context);

        // Neither field is mandatory; both go through gEnsureNonNull instead of failing on NULL.
        final String name =
            Strings.gEnsureNonNull(StringFormat.parse(context));
        skipToNextSequenceElement(context);

        final String value =
            Strings.gEnsureNonNull(StringFormat.parse(context));

        skipToEndOfSequence(context, endOfSequence);
        return new ArticleFeatureLine(name, value);
    }

    @Override
    protected ArticleFeatureLine doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final ArticleFeatureLine line, final StringBuilder builder) {
        throw new UnsupportedOperationException();
    }
}
