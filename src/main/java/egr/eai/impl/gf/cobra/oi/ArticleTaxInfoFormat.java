/*
 * Reads and writes an article's tax information as a two-element sequence: the tax type string,
 * then the tax category string. A NULL for the whole value parses to null, but a NULL or empty
 * string in either element is rejected. format writes both strings inside brackets in the order
 * parse reads them.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleTaxInfo;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ArticleTaxInfoFormat extends CobraFormat<ArticleTaxInfo> {

public static final ArticleTaxInfoFormat INSTANCE = new ArticleTaxInfoFormat();

private ArticleTaxInfoFormat() {
	super(ArticleTaxInfo.class);
}

public static ArticleTaxInfo parse(IOFMLParseContext context) throws ParseException {
	if (consumeNULL(context)) {
		return null;
	}

	char sepB = parseBeginOfSequence(context);

	String taxType = StringFormat.parse(context);
	// Both strings are checked right after they are read, so the error is reported at the position
	// of the bad element.
	if (Strings.gIsNullOrEmpty(taxType)) {
		throw newParseException(context, "tax type is NULL or empty");
	}

	skipToNextSequenceElement(context);
	String taxCategory = StringFormat.parse(context);
	if (Strings.gIsNullOrEmpty(taxCategory)) {
		throw newParseException(context, "tax category is NULL or empty");
	}

	skipToEndOfSequence(context, sepB);
	return new ArticleTaxInfo(taxType, taxCategory);
}

public static void format(Charset charset, ArticleTaxInfo taxInfo, StringBuilder output) {
	if (formatNULL(taxInfo, output)) {
		return;
	}

	output.append('[');
	StringFormat.format(charset, taxInfo.getTaxType(), output);
	output.append(", ");
	StringFormat.format(charset, taxInfo.getTaxCategory(), output);
	output.append(']');
}

@Override
protected ArticleTaxInfo doParse(IOFMLParseContext context) throws ParseException {
	return parse(context);
}

@Override
protected void doFormat(Charset charset, ArticleTaxInfo taxInfo, StringBuilder output) {
	format(charset, taxInfo, output);
}

}
