/*
 * Reads a fixed four-element sequence into ExtraArticleCodes: an internal usage string, a boolean
 * flag, an origin ID and a variant origin ID. The usage string and origin ID pass through
 * Strings.gEnsureNonNull. NULL for the flag or for the variant code ends the parse with a
 * ParseException. A NULL token in place of the whole sequence yields null, and doFormat throws
 * UnsupportedOperationException.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.BooleanFormat;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.xoi.ExtraArticleCodes;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Format for {@link ExtraArticleCodes}.
 */
public final class ExtraArticleCodesFormat extends CobraFormat<ExtraArticleCodes> {

	/////////////// constants ///////////////

	/** The only instance of this format. */
	public static final ExtraArticleCodesFormat INSTANCE = new ExtraArticleCodesFormat();

	///////////////////////////////////////
	/////////////// methods ///////////////
	///////////////////////////////////////

	/**
	 * Internal instance constructor to prevent multiple instances.
	 */

	private ExtraArticleCodesFormat() {
		super(ExtraArticleCodes.class);
	}

	/**
	 * Parses extra article codes.
	 * @param context the parse context
	 * @return the extra article codes
	 * @throws ParseException if parsing of the codes fails
	 */

	public static ExtraArticleCodes parse(IOFMLParseContext context) throws ParseException {
		if (consumeNULL(context)) return null;
		char beginOfSequence = parseBeginOfSequence(context);
		
		// Element order is fixed; each later value is read only after an unconditional skip, so a
		// missing element fails the parse.
		String fUsageInternal= Strings.gEnsureNonNull(StringFormat.parse(context));
		
		skipToNextSequenceElement(context);
		
		// BooleanFormat returns a Boolean wrapper, which lets a NULL element be detected and
		// rejected.
		Boolean fUsageExternal= BooleanFormat.parse(context);
		if (fUsageExternal == null) throw newParseException(context, "'use final' flag must not be NULL");
		
		skipToNextSequenceElement(context);
		
		String originID = Strings.gEnsureNonNull(StringFormat.parse(context));
		
		skipToNextSequenceElement(context);
		
		// Unlike the origin ID, this string is not passed through gEnsureNonNull; NULL is rejected
		// instead.
		String variantOriginID=StringFormat.parse(context);
		if (variantOriginID == null) throw newParseException(context, "property variant code must not be NULL");
		
		skipToEndOfSequence(context,beginOfSequence);
		return new ExtraArticleCodes(fUsageInternal,fUsageExternal,originID,variantOriginID);
	}

	@Override
	protected ExtraArticleCodes doParse(IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ExtraArticleCodes extraArticleCodes, StringBuilder builder) {
		throw new UnsupportedOperationException();
	}

}
