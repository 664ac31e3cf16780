/*
 * Decodes a COBRA-encoded article configuration into an ArticleConfiguration. After an optional
 * NULL token, the sequence holds program ID, name, short name, add-state codes and composite data,
 * optionally followed by a program date. Each nested element is handed to its own format class in
 * that order. The program ID must be present, and the add-state code list may be NULL but may not
 * contain NULL entries. Formatting throws UnsupportedOperationException.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.ListFormat;
import egr.eai.impl.gf.cobra.LocalDateFormat;
import egr.eai.impl.gf.cobra.PackageIdFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.xoi.ArticleConfiguration;
import egr.eai.ofml.xoi.CompositeData;
import egr.eai.util.PackageId;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;

/**
 * Encodes or decodes data for the {@link ArticleConfiguration} class as defined by the COBRA
 * encoding.
 */
public final class ArticleConfigurationFormat extends CobraFormat<ArticleConfiguration>
{
	public static final ArticleConfigurationFormat INSTANCE = new ArticleConfigurationFormat();

	private ArticleConfigurationFormat()
	{
		super(ArticleConfiguration.class);
	}

	public static ArticleConfiguration parse(IOFMLParseContext context) throws ParseException
	{
		if (consumeNULL(context))
			return null;

		char seqBegin = parseBeginOfSequence(context);
		final PackageId id = PackageIdFormat.parse(context);
		if (id == null)
			throw newParseException(context, "program ID must not be NULL");
		skipToNextSequenceElement(context);
		final String name = Strings.gEnsureNonNull(StringFormat.parse(context));
		skipToNextSequenceElement(context);
		final String shortName = Strings.gEnsureNonNull(StringFormat.parse(context));
		skipToNextSequenceElement(context);
		// A NULL list becomes an empty immutable list, so the configuration never holds a null
		// list. A list with any null entry is rejected as a whole.
		List<AddStateCode> addStateCodes = ListFormat.parse(AddStateCode.class, context);
		if (addStateCodes == null)
			addStateCodes = Immutable.emptyList();
		else if (addStateCodes.stream().anyMatch(asCode -> asCode == null))
			throw newParseException(context, "add-state code must not be NULL");
		skipToNextSequenceElement(context);
		final CompositeData compositeData = CompositeDataFormat.parse(context);
		LocalDate programDate = null;
		// The date element is optional: if no further element follows the composite data, the date
		// stays null and the sequence is closed directly. For example, a five-element sequence
		// gives a null program date.
		if (trySkipToNextSequenceElement(context))
			programDate = LocalDateFormat.parse(context);
		skipToEndOfSequence(context, seqBegin);
		return new ArticleConfiguration(id, name, shortName, addStateCodes, compositeData,
				programDate);
	}

	@Override
	protected ArticleConfiguration doParse(IOFMLParseContext context) throws ParseException
	{
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ArticleConfiguration result, StringBuilder builder)
	{
		throw new UnsupportedOperationException();
	}
}
