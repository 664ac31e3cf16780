/*
 * Decodes COBRA-encoded article display data made of a header string, an article description and
 * three lists of feature lines, features and feature descriptions, read in that order. Each nested
 * element is handed to its own format class. NULL values are replaced by empty defaults, and lists
 * containing NULL entries are rejected. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.ListFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.xoi.ArticleDescription;
import egr.eai.ofml.xoi.ArticleDisplayData;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

/**
 * Encodes or decodes data for the {@link ArticleDisplayData} class as defined by the COBRA
 * encoding.
 */
public final class ArticleDisplayDataFormat extends CobraFormat<ArticleDisplayData>
{
	public static final ArticleDisplayDataFormat INSTANCE = new ArticleDisplayDataFormat();

	private ArticleDisplayDataFormat()
	{
		super(ArticleDisplayData.class);
	}

	public static ArticleDisplayData parse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		char seqBegin = parseBeginOfSequence(context);
		final String header = Strings.gEnsureNonNull(StringFormat.parse(context));
		skipToNextSequenceElement(context);
		// A NULL description is replaced by ArticleDescription.EMTPY, so the result never carries
		// a null description.
		var desc = ArticleDescriptionFormat.parse(context);
		if (desc == null)
			desc = ArticleDescription.EMTPY;
		skipToNextSequenceElement(context);
		// All three lists follow one rule: a NULL list becomes an empty immutable list, while any
		// null element aborts with a ParseException. For example, NULL gives an empty list but [a,
		// NULL] fails.
		List<ArticleFeatureLine> lines = ListFormat.parse(ArticleFeatureLine.class, context);
		if (lines == null)
			lines = Immutable.emptyList();
		else if (lines.stream().anyMatch(l -> l == null))
			throw newParseException(context, "article feature line must not be NULL");
		skipToNextSequenceElement(context);
		List<ArticleFeature> features = ListFormat.parse(ArticleFeature.class, context);
		if (features == null)
			features = Immutable.emptyList();
		else if (features.stream().anyMatch(f -> f == null))
			throw newParseException(context, "article feature must not be NULL");
		skipToNextSequenceElement(context);
		List<ArticleFeatureDescr> featureDescrs = ListFormat.parse(ArticleFeatureDescr.class, context);
		if (featureDescrs == null)
			featureDescrs = Immutable.emptyList();
		else if (featureDescrs.stream().anyMatch(f -> f == null))
			throw newParseException(context, "article feature description must not be NULL");
		skipToEndOfSequence(context, seqBegin);
		return new ArticleDisplayData(header, desc, lines, features, featureDescrs);
	}

	@Override
	protected ArticleDisplayData doParse(IOFMLParseContext context) throws ParseException
	{
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ArticleDisplayData result, StringBuilder builder)
	{
		throw new UnsupportedOperationException();
	}
}
