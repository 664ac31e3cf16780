/*
 * Reads extra article data as a sequence of order item type, extra article codes, extra article
 * info and packaging info, then optional classifications and GLDF info. Each part is handed, in
 * that fixed order, to its own format: ExtraArticleCodesFormat, ExtraArticleInfoFormat,
 * ArticlePackagingInfoFormat and GLDFInfoFormat. The type, codes and info must be non-NULL.
 * Packaging and GLDF info may be null, and missing or NULL classifications become an empty list.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.gldf.GLDFInfoFormat;
import egr.eai.impl.gf.cobra.oi.ArticlePackagingInfoFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticlePackagingInfo;
import egr.eai.ofml.xoi.ExtraArticleCodes;
import egr.eai.ofml.xoi.ExtraArticleData;
import egr.eai.ofml.xoi.ExtraArticleInfo;
import egr.eai.ofml.xoi.OrderItemType;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.generic.Immutable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

/**
 * Format for {@link ExtraArticleData}.
 */
public final class ExtraArticleDataFormat extends CobraFormat<ExtraArticleData>{

	/////////////// constants ///////////////

	/** The only instance of this format. */
	public static final ExtraArticleDataFormat INSTANCE = new ExtraArticleDataFormat();

	///////////////////////////////////////
	/////////////// methods ///////////////
	///////////////////////////////////////

	/**
	 * Internal instance constructor to prevent multiple instances.
	 */

	private ExtraArticleDataFormat() {
		super(ExtraArticleData.class);
	}

	/**
	 * Parses extra article data.
	 * @param context the parse context
	 * @return the extra article data
	 * @throws ParseException if parsing fails
	 */

	public static ExtraArticleData parse(IOFMLParseContext context) throws ParseException {
		if (consumeNULL(context)) return null;
		char beginOfSequence = parseBeginOfSequence(context);
		
		OrderItemType orderItemType = parse(OrderItemType.class,context,false);
		if(orderItemType == null) throw newParseException(context, "order item type must not be NULL");
		// Any order item type other than Article or Group is rejected.
		if (orderItemType != OrderItemType.Article & orderItemType!=OrderItemType.Group ) throw newParseException(context, "order item type neither 'Article' nor 'Group'");
		
		skipToNextSequenceElement(context);
		ExtraArticleCodes codes= ExtraArticleCodesFormat.parse(context);
		if (codes== null) throw newParseException(context, "extra article codes must not be NULL");
		
		skipToNextSequenceElement(context);
		ExtraArticleInfo extraArticleInfo= ExtraArticleInfoFormat.parse(context);
		if (extraArticleInfo== null) throw newParseException(context, "extra article information must not be NULL");
		
		skipToNextSequenceElement(context);
		
		// Packaging info has no null check and is passed on as null when the element is NULL.
		ArticlePackagingInfo packagingInfo=  ArticlePackagingInfoFormat.parse(context);
		List<ArticleClassification> classifications= null;
		GLDFInfo gldfInfo= null;
		
		// The sequence may end after packaging info; GLDF info can be read only when a
		// classifications element precedes it.
		if(trySkipToNextSequenceElement(context)){
			// A NULL classifications element is consumed and left null, then replaced by the empty
			// list below.
			if (!consumeNULL(context)) classifications=parseSequence(ArticleClassification.class, context,false);
			if(trySkipToNextSequenceElement(context)){
				gldfInfo= GLDFInfoFormat.parse(context);
			}
		}
		
		if (classifications == null)classifications= Immutable.emptyList();		
		
		skipToEndOfSequence(context,beginOfSequence);
		return new ExtraArticleData(orderItemType,codes,extraArticleInfo,packagingInfo,classifications,gldfInfo);
	}

	@Override
	protected ExtraArticleData doParse(IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ExtraArticleData extraArticleData, StringBuilder builder) {
		throw new UnsupportedOperationException();
	}

}
