/*
 * Reads an OAP action-list item from a four-element Cobra sequence: style category strings, name,
 * image path and package id. It builds an ActionListItem from them and returns null when the input
 * is NULL. Constructor failures become ParseExceptions, and writing items back out is not
 * supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.PackageIdFormat;
import egr.eai.impl.gf.cobra.PathFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.ActionListItem;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;

public final class OAPActionListItemFormat extends CobraFormat<ActionListItem> {
	public static final OAPActionListItemFormat INSTANCE = new OAPActionListItemFormat();

	// actionListItem := "(" styleCategory(StringList) name image ofmlPackageId ")" .
	public static ActionListItem parse(final IOFMLParseContext ctx) throws ParseException {
		if (consumeNULL(ctx) == true) {
			return null;
		}

		char openChar = parseBeginOfSequence(ctx);

		// The style categories come first, as a nested list of strings.
		List<String> styleCategory = parseSequence(String.class, ctx, false);

		skipToNextSequenceElement(ctx);

		String name = StringFormat.parse(ctx);

		skipToNextSequenceElement(ctx);

		Path image = PathFormat.parse(ctx);

		skipToNextSequenceElement(ctx);

		PackageId ofmlPackage = PackageIdFormat.parse(ctx);

		skipToEndOfSequence(ctx, openChar);

		// A NullArgumentException reports which argument was null, and an IllegalArgumentException
		// reports its message; both become ParseExceptions.
		try {
			return new ActionListItem(styleCategory, name, image, ofmlPackage);
		}
		catch (NullArgumentException ex) {
			throw newParseException(null, "invalid NULL value in OAP ActionListItem (%s)", ex.getArgumentName());
		}
		catch (IllegalArgumentException ex) {
			throw newParseException(null, "invalid OAP ActionListItem: %s", ex.getMessage());
		}
	}

	private OAPActionListItemFormat() {
		super(ActionListItem.class);
	}

	@Override
	protected ActionListItem doParse(final IOFMLParseContext ctx) throws ParseException {
		return parse(ctx);
	}

	@Override
	protected void doFormat(final Charset encoding, final ActionListItem value, final StringBuilder out) {
		// Only reading is supported; any attempt to format an item throws.
		throw new UnsupportedOperationException();
	}
}
