/*
 * Parses an OFML article feature from a sequence of symbolic name, label, unit, layout and an
 * optional integer flag set, and builds an ArticleFeature; formatting is not supported. The name
 * must be present and non-empty, and the other strings go through gEnsureNonNull. Whether an empty
 * label is acceptable depends on the flags, which are read last.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.IntegerFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureFlag;
import egr.generic.Flags;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ArticleFeatureFormat
    extends CobraFormat<ArticleFeature> {

    // =========================================================================
    // Static Members
    // =========================================================================

    /** An instance of this format. */
    public static final ArticleFeatureFormat INSTANCE =
        new ArticleFeatureFormat();

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Creates a new format object for OFML article features.
     */
    private ArticleFeatureFormat() { super(ArticleFeature.class); }

    // =========================================================================
    // Static Operations
    // =========================================================================

    /**
     * Parses an OFML article feature definition and returns it as a new
     * <code>ArticleFeature</code> instance.
     * @param context the parse context to read the feature definition from.
     * @return an <code>ArticleFeature</code> instance from text read from
     *         the given context.
     * @throws ParseException if parsing fails.
     */
    public static ArticleFeature parse(final IOFMLParseContext context)
        throws ParseException {

        // A NULL token yields no feature at all.
        if(consumeNULL(context))
            return null;
        final char endOfSequence = parseBeginOfSequence(context);

        final String name = StringFormat.parse(context);
        // The symbolic name is the only string that is rejected outright when it is NULL or empty.
        if(Strings.gIsNullOrEmpty(name))
            throw newParseException(
                context, "symbolic feature name is NULL or empty");
        skipToNextSequenceElement(context);

        // Label, unit and layout go through gEnsureNonNull instead of failing; the label is judged
        // only after the flags are known.
        final String label =
            Strings.gEnsureNonNull(StringFormat.parse(context));
        skipToNextSequenceElement(context);

        final String unit =
            Strings.gEnsureNonNull(StringFormat.parse(context));
        skipToNextSequenceElement(context);

        final String layout =
            Strings.gEnsureNonNull(StringFormat.parse(context));

        final Flags<ArticleFeatureFlag> flags;
        // The flags element is optional. A four-element sequence gets the Visible flag alone,
        // while an explicit fifth element must be a non-NULL integer, which
        // ArticleFeatureFlag.flags converts.
        if(!trySkipToNextSequenceElement(context))
            flags = ArticleFeatureFlag.Visible.flags();
        else {
            final Integer rawFlags = IntegerFormat.parse(context);
            if(rawFlags == null)
                throw newParseException(context, "article feature flags are NULL");
            flags = ArticleFeatureFlag.flags(rawFlags);
        }

        skipToEndOfSequence(context, endOfSequence);
        // An empty label is an error only for visible features. For example, a four-element
        // sequence with an empty label fails because the default flags are Visible, while an
        // explicit flag value without Visible accepts it.
        if(label.isEmpty() && flags.isSet(ArticleFeatureFlag.Visible))
            throw newParseException(context, "descriptive feature name is NULL or empty");
        return new ArticleFeature(name, label, unit, layout, flags);
    }

    // =========================================================================
    // Inherited Operations
    // =========================================================================

    @Override
    protected ArticleFeature doParse(final IOFMLParseContext context)
        throws ParseException {

        return parse(context);
    }

    @Override
    protected void doFormat(
        final Charset cs, final ArticleFeature feature, final StringBuilder builder) {

        // Formatting throws, with a message naming the unsupported type.
        throw new UnsupportedOperationException(
            "formatting of " + ArticleFeature.class.getSimpleName() + " not supported");
    }
}
