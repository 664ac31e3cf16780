/*
 * Reads extra article info from a sequence of package ID, manufacturer ID, series ID, four text
 * fields, order unit and up to five boolean elements. The first three values and the unit must be
 * non-NULL, while the four texts pass through Strings.gEnsureNonNull. Flags start with
 * Discountable set and are adjusted by the booleans, and all but the first boolean element are
 * optional. Constructor rejections become ParseExceptions, so callers see only ParseException for
 * bad data.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.BooleanFormat;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.PackageIdFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.impl.gf.cobra.UnitOfMeasureFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.xoi.ExtraArticleFlag;
import egr.eai.ofml.xoi.ExtraArticleInfo;
import egr.eai.types.UnitOfMeasure;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Format for {@link ExtraArticleInfo}.
 */
public final class ExtraArticleInfoFormat extends CobraFormat<ExtraArticleInfo> {

	/////////////// constants ///////////////

	/** The only instance of this format. */
	public static final ExtraArticleInfoFormat INSTANCE = new ExtraArticleInfoFormat();

	/////////////// variables ///////////////

	/** The pseudo article number. */
	private static int pseudoCount= 0;

	///////////////////////////////////////
	/////////////// methods ///////////////
	///////////////////////////////////////

	/**
	 * Internal instance constructor to prevent multiple instances.
	 */

	private ExtraArticleInfoFormat() {
		super(ExtraArticleInfo.class);
	}

	/**
	 * Parses the extra article information data.
	 * @param context the OFML parse context
	 * @return the extra article information
	 * @throws ParseException if the parse context does not start with valid
	 *                        extra article information data
	 */

	public static ExtraArticleInfo parse(IOFMLParseContext context) throws ParseException {
		if (consumeNULL(context)) return null;
		char beginOfSequence = parseBeginOfSequence(context);
		
		PackageId artNr = PackageIdFormat.parse(context);
		if (artNr == null) throw newParseException(context, "package ID must not be NULL");
		
		skipToNextSequenceElement(context);
		
		String mnfId = StringFormat.parse(context);
		if (mnfId == null) throw newParseException(context,"manufacturer ID must not be NULL");
		
		skipToNextSequenceElement(context);
		
		String serId =StringFormat.parse(context);
		if (serId == null) throw newParseException(context, "series ID must not be NULL");
		
		skipToNextSequenceElement(context);
		
		// The four text fields go through gEnsureNonNull instead of raising a NULL error like the
		// three IDs above.
		String sCode = Strings.gEnsureNonNull(StringFormat.parse(context));
		
		skipToNextSequenceElement(context);
		
		String sName = Strings.gEnsureNonNull(StringFormat.parse(context));
		
		skipToNextSequenceElement(context);
		String sName1 = Strings.gEnsureNonNull(StringFormat.parse(context));
		
		skipToNextSequenceElement(context);
		
		String sDescr = Strings.gEnsureNonNull(StringFormat.parse(context));
		
		skipToNextSequenceElement(context);
		UnitOfMeasure unit = UnitOfMeasureFormat.parse(context);
		if(unit == null) throw newParseException(context,"order unit must not be NULL");
		
		// The starting set holds only Discountable; with every optional element absent, the result
		// is Discountable plus SalesOnlyArticle if the first boolean is true.
		Flags<ExtraArticleFlag> flags = ExtraArticleFlag.Discountable.flags();
		
		skipToNextSequenceElement(context);
		// The sales-only element is required, since the skip before it is not the try-variant.
		if (parseBoolean(context)) {
			flags = flags.set(ExtraArticleFlag.SalesOnlyArticle);
		}
		// The optional booleans come in two groups: the discountable element alone, then pseudo,
		// non-order and non-offer together. Once that last group starts, all three of its elements
		// must be present.
		if (trySkipToNextSequenceElement(context)) {
			// Only an explicit FALSE clears Discountable; TRUE or NULL leaves it set.
			if (Boolean.FALSE.equals(BooleanFormat.parse(context))) {
				flags = flags.reset(ExtraArticleFlag.Discountable);
			}
			if (trySkipToNextSequenceElement(context)) {
				if (parseBoolean(context)) {
					flags = flags.set(ExtraArticleFlag.PseudoArticle);
				}
				skipToNextSequenceElement(context);
				if (parseBoolean(context)) {
					flags = flags.set(ExtraArticleFlag.NonOrderArticle);
				}
				skipToNextSequenceElement(context);
				if (parseBoolean(context)) {
					flags = flags.set(ExtraArticleFlag.NonOfferArticle);
				}
			}
		}
		skipToEndOfSequence(context, beginOfSequence);
		
		// Invalid field combinations found by the constructor are reported as a ParseException
		// carrying the original message.
		try{
		return new ExtraArticleInfo(artNr,mnfId,serId,sCode,sName,sName1,sDescr,unit,flags);
		} catch (NullArgumentException | IllegalArgumentException ex){
			throw newParseException(context, "invalid extra article info: %s",ex.getMessage());
		}
	}

	@Override
	protected ExtraArticleInfo doParse(IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ExtraArticleInfo extraArticleInfo, StringBuilder builder) {
		throw new UnsupportedOperationException();
	}


}
