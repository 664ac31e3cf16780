/*
 * Reads OAP article data from a five-element Cobra sequence: general info, layer names, attach
 * areas, place areas and dimension names. It returns null when the input is NULL. If the general
 * info is NULL, a default value is used in its place, so ArticleData always receives one. Writing
 * is not supported.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oap.ArticleData;
import egr.eai.ofml.oap.AttachArea;
import egr.eai.ofml.oap.GeneralInfo;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

public final class OAPArticleDataFormat extends CobraFormat<ArticleData> {
	public static final OAPArticleDataFormat INSTANCE = new OAPArticleDataFormat();

	// articleData := "(" generalInfo string* attachArea* attachArea* string* ")" .
	public static ArticleData parse(final IOFMLParseContext ctx) throws ParseException {
		if (consumeNULL(ctx) == true) {
			return null;
		}

		char openChar = parseBeginOfSequence(ctx);

		GeneralInfo generalInfo = OAPGeneralInfoFormat.parse(ctx);
		// The default has false, two zero vectors and null as its last argument, so ArticleData is
		// never built with a null general info.
		if (generalInfo == null) {
			generalInfo = new GeneralInfo(false, Vector3.ZERO, Vector3.ZERO, null);
		}

		skipToNextSequenceElement(ctx);

		List<String> layers = parseSequence(String.class, ctx, false);

		skipToNextSequenceElement(ctx);

		List<AttachArea> attachAreas = parseSequence(AttachArea.class, ctx, false);

		skipToNextSequenceElement(ctx);

		List<AttachArea> placeAreas = parseSequence(AttachArea.class, ctx, false);

		skipToNextSequenceElement(ctx);

		List<String> dimensions = parseSequence(String.class, ctx, false);

		skipToEndOfSequence(ctx, openChar);

		// Only NullArgumentException is turned into a ParseException here; other exceptions from
		// the constructor are not caught.
		try {
			return new ArticleData(generalInfo, layers, attachAreas, placeAreas, dimensions);
		}
		catch (NullArgumentException ex) {
			throw newParseException(null, "invalid NULL value in OAP ArticleData (%s)", ex.getArgumentName());
		}
	}

	private OAPArticleDataFormat() {
		super(ArticleData.class);
	}

	@Override
	protected ArticleData doParse(final IOFMLParseContext ctx) throws ParseException {
		return parse(ctx);
	}

	@Override
	protected void doFormat(final Charset encoding, final ArticleData value, final StringBuilder out) {
		// Only reading is supported; any attempt to format article data throws.
		throw new UnsupportedOperationException();
	}
}
