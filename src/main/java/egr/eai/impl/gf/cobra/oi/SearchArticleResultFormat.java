/*
 * Reads and writes a COBRA-encoded article search hit as a three-element sequence of program ID,
 * article number and short text. The static parse and format methods do the work and can be called
 * directly. doParse and doFormat simply forward to them, so the shared INSTANCE behaves the same
 * way.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.PackageIdFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.SearchArticleResult;
import egr.eai.util.PackageId;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Encodes or decodes data for the {@link SearchArticleResult} class as defined by the COBRA
 * encoding.
 */
public final class SearchArticleResultFormat extends CobraFormat<SearchArticleResult>
{
	public static final SearchArticleResultFormat INSTANCE = new SearchArticleResultFormat();

	private SearchArticleResultFormat()
	{
		super(SearchArticleResult.class);
	}

	public static SearchArticleResult parse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		char seqBegin = parseBeginOfSequence(context);
		// The program ID and the article number are mandatory, and a NULL in either aborts the
		// parse. A NULL short text is passed on to the constructor as it is.
		final PackageId programId = PackageIdFormat.parse(context);
		if (programId == null)
			throw newParseException(context, "program ID is NULL");
		skipToNextSequenceElement(context);
		final String articleNumber = StringFormat.parse(context);
		if (articleNumber == null)
			throw newParseException(context, "article number is NULL");
		skipToNextSequenceElement(context);
		final String shortText = StringFormat.parse(context);
		skipToEndOfSequence(context, seqBegin);
		return new SearchArticleResult(programId, articleNumber, shortText);
	}

	public static void format(Charset charset, SearchArticleResult result, StringBuilder builder)
	{
		// A null result is left to formatNULL, and the method ends when formatNULL reports it has
		// handled it.
		if (formatNULL(result, builder))
			return;

		// The output has the form "[id, number, text]": each element is written by its own format
		// class, with ", " between them.
		builder.append('[');
		PackageIdFormat.format(charset, result.getProgramId(), builder);
		builder.append(", ");
		StringFormat.format(charset, result.getArticleNumber(), builder);
		builder.append(", ");
		StringFormat.format(charset, result.getShortText(), builder);
		builder.append(']');
	}

	@Override
	protected SearchArticleResult doParse(IOFMLParseContext context) throws ParseException
	{
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, SearchArticleResult result, StringBuilder builder)
	{
		format(charset, result, builder);
	}
}
