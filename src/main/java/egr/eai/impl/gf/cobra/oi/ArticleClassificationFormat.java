package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.util.TranslationMap;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Parses an article classification from a four-element sequence: classification type, selector
 * value, description, and translation map.
 */
public final class ArticleClassificationFormat
    extends CobraFormat<ArticleClassification> {

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final ArticleClassificationFormat INSTANCE =
        new ArticleClassificationFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Create a new format for OFML article classifications.
     */
    private ArticleClassificationFormat() { super(ArticleClassification.class); }

    // =========================================================================
    // Static Operations (Parse)
    // =========================================================================

    /**
     * Parse an <code>ArticleClassification</code> from its OFML text
     * representation read from the given parse context.
     * @param context the OFML parse context to read the classification from.
     * @return an <code>ArticleClassification</code> parsed form input.
     * @throws ParseException if parsing fails.
     */
    public static ArticleClassification parse(final IOFMLParseContext context)
        throws ParseException {

        // Parsing always begins with a sequence opener; this method has no NULL-literal branch.
        final char endOfSequence =
            parseBeginOfSequence(context);

        final String classificationType = parseString(context);
        skipToNextSequenceElement(context);

        final String selectorValue = parseString(context);
        skipToNextSequenceElement(context);

        final String description = parseString(context);
        skipToNextSequenceElement(context);

        // The translation map is the last element, and the sequence is closed immediately after
        // it.
        final TranslationMap translation =
            parseLanguageMap(context, false);

        skipToEndOfSequence(context, endOfSequence);
        // The three strings are passed on exactly as parseString returned them; no emptiness
        // checks are made here.
        return new ArticleClassification(classificationType, selectorValue, description, translation);
    }

    // =========================================================================
    // Inherited Operations
    // =========================================================================

    @Override
    protected ArticleClassification doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final ArticleClassification cls, final StringBuilder builder) {
        throw new UnsupportedOperationException();
    }
}
