/*
 * Reads a sub-article record from the parse context as a four-element sequence: an ID string, an
 * object path, an article configuration and a sub-position flag. Each element must be non-NULL,
 * otherwise a ParseException is thrown, and the four values are passed to the SubArticleData
 * constructor. A NULL in place of the whole sequence yields null, and formatting is not supported.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.BooleanFormat;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.ObjectPathFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.xoi.ArticleConfiguration;
import egr.eai.ofml.xoi.SubArticleData;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class SubArticleDataFormat
    extends CobraFormat<SubArticleData> {

    public static final SubArticleDataFormat INSTANCE = new SubArticleDataFormat();

    private SubArticleDataFormat() {
        super(SubArticleData.class);
    }

    public static SubArticleData parse(final IOFMLParseContext context) throws ParseException {
        if (consumeNULL(context)) return null;

        // Keeps the delimiter that will close this sequence, for use after the fourth element.
        final char expectedEndOfSequence = parseBeginOfSequence(context);

        final String id = StringFormat.parse(context);
        if (id == null) throw newParseException(context, "sub-article ID must not be NULL");
        skipToNextSequenceElement(context);

        final ObjectPath subArticle = ObjectPathFormat.parse(context);
        if (subArticle == null) throw newParseException(context, "sub-article name must not be NULL");
        skipToNextSequenceElement(context);

        // The configuration is parsed through the shared ArticleConfigurationFormat instance's
        // doParse, and a null result is rejected like the other fields.
        final ArticleConfiguration configuration = ArticleConfigurationFormat.INSTANCE.doParse(context);
        if (configuration == null) throw newParseException(context ,"sub-article configuration must not be NULL");
        skipToNextSequenceElement(context);

        final Boolean subPosition = BooleanFormat.parse(context);
        if (subPosition == null) throw newParseException(context, "sub-position flag must not be NULL");

        skipToEndOfSequence(context, expectedEndOfSequence);
        return new SubArticleData(id, subArticle, configuration, subPosition);
    }

    @Override
    protected SubArticleData doParse(final IOFMLParseContext context) throws ParseException {
        return parse(context);
    }

    @Override
    protected void doFormat(final Charset charset, final SubArticleData value, final StringBuilder target) {
        // Only parsing is implemented; any formatting request through this class throws.
        throw new UnsupportedOperationException();
    }

}
