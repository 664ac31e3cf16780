package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.ListFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

/**
 * Parses an article feature description from a sequence of feature name, value key, and a list
 * of description lines.
 */
public final class ArticleFeatureDescrFormat
    extends CobraFormat<ArticleFeatureDescr> {

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final ArticleFeatureDescrFormat INSTANCE =
        new ArticleFeatureDescrFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Creates a new format object for OFML article feature descriptions.
     */
    private ArticleFeatureDescrFormat() { super(ArticleFeatureDescr.class); }

    // =========================================================================
    // Static Operations
    // =========================================================================

    /**
     * Parses an OFML article feature description and returns it as new
     * <code>ArticleFeatureDescr</code> instance.
     * @param context the parse context to read the feature description from.
     * @return an <code>ArticleFeatureDescr</code> instance from parsed
     *         OFML text.
     * @throws ParseException if parsing fails.
     */
    public static ArticleFeatureDescr parse(IOFMLParseContext context)
        throws ParseException {

        // A NULL literal yields null instead of a sequence.
        if(consumeNULL(context))
            return null;
        final char endOfSequence =
            parseBeginOfSequence(context);

        final String featureName =
            StringFormat.parse(context);
        // The feature name is mandatory: both NULL and an empty string fail parsing.
        if(Strings.gIsNullOrEmpty(featureName))
            throw newParseException(
                context, "feature name must not be NULL or empty");
        skipToNextSequenceElement(context);

        // A missing value key goes through gEnsureNonNull instead of failing.
        final String valueKey = Strings.gEnsureNonNull(StringFormat.parse(context));
        skipToNextSequenceElement(context);

        // A NULL list becomes an empty list, but a list that contains a NULL line is rejected. The
        // resulting description therefore never holds null lines.
        List<ArticleFeatureLine> fields = ListFormat.parse(ArticleFeatureLine.class, context);
        if(fields == null)
            fields = Immutable.emptyList();
        else if(fields.stream().anyMatch(field -> (field == null)))
            throw newParseException(null,"description line must not be NULL");

        skipToEndOfSequence(context, endOfSequence);
        return new ArticleFeatureDescr(featureName, valueKey, fields);
    }

    // =========================================================================
    // Inherited Operations
    // =========================================================================

    @Override
    protected ArticleFeatureDescr doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final ArticleFeatureDescr descr, final StringBuilder builder) {

        throw new UnsupportedOperationException(
            "formatting of " + ArticleFeatureDescr.class.getSimpleName() + " not supported");
    }
}
