/*
 * Decodes a COBRA-encoded article description made of two lists of text lines and a mode number,
 * read in that order. parseDescription reads each line list, and the mode ordinal selects an
 * ArticleDescriptionMode constant after a range check. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.IntegerFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.xoi.ArticleDescription;
import egr.eai.ofml.xoi.ArticleDescriptionMode;
import egr.generic.Immutable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes or decodes data for the {@link ArticleDescription} class as defined by the COBRA
 * encoding.
 */
public final class ArticleDescriptionFormat extends CobraFormat<ArticleDescription>
{
	public static final ArticleDescriptionFormat INSTANCE = new ArticleDescriptionFormat();

	private ArticleDescriptionFormat()
	{
		super(ArticleDescription.class);
	}

	public static ArticleDescription parse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		char seqBegin = parseBeginOfSequence(context);
		final List<String> lines1 = parseDescription(context);
		skipToNextSequenceElement(context);
		final List<String> lines2 = parseDescription(context);
		skipToNextSequenceElement(context);
		final Integer modeOrdinal = IntegerFormat.parse(context);
		// Checking the range 0 to 2 before indexing values() turns a NULL or out-of-range number
		// into a ParseException instead of a NullPointerException or
		// ArrayIndexOutOfBoundsException. For example, 1 selects values()[1].
		if (modeOrdinal == null || modeOrdinal < 0 || modeOrdinal > 2)
			throw newParseException(context, "description mode is NULL or out of range");
		final ArticleDescriptionMode mode = ArticleDescriptionMode.values()[modeOrdinal];
		skipToEndOfSequence(context, seqBegin);
		return new ArticleDescription(lines1, lines2, mode);
	}

	@Override
	protected ArticleDescription doParse(IOFMLParseContext context) throws ParseException
	{
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ArticleDescription result, StringBuilder builder)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A NULL or empty sequence yields an empty list. Otherwise strings are read until no further
	 * element follows, and any NULL line fails the parse.
	 */
	private static List<String> parseDescription(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return Immutable.emptyList();

		char seqBegin = parseBeginOfSequence(context);
		if (tryParseEndOfSequence(context, seqBegin))
			return Immutable.emptyList();

		String s;
		// The buffer starts with two slots and doubles when full. The third line finds i equal to
		// the length 2 and grows the buffer to 4, and the fifth line grows it to 8.
		String[] lines = new String[2];
		int i = 0;
		do
		{
			s = StringFormat.parse(context);
			if (s == null)
				throw newParseException(context, "description line list contains NULL");
			if (lines.length == i)
				lines = Arrays.copyOf(lines, 2 * i);
			lines[i++] = s;
		} while (trySkipToNextSequenceElement(context));
		parseEndOfSequence(context, seqBegin);
		// The buffer is handed over together with i, the number of lines actually read, because
		// trailing slots may be empty.
		return Immutable.wrap(lines, i);
	}
}
