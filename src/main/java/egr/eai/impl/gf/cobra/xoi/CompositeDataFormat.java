/*
 * Reads composite data as a sequence of a composite type, a list of sub-article data and, for meta
 * types, an optional type ID. After the list is read, entries with an empty sub-article ID are
 * counted as main children and checked against the type. Ordinary composite articles allow no main
 * child. Meta types need exactly one, and it must not itself carry composite data; doFormat throws
 * UnsupportedOperationException.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.ListFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.xoi.CompositeData;
import egr.eai.ofml.xoi.CompositeType;
import egr.eai.ofml.xoi.SubArticleData;
import egr.generic.Strings;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

/**
 * Format for {@link CompositeData}.
 * @see CobraFormat
 * @see CompositeData
 */
public final class CompositeDataFormat extends CobraFormat<CompositeData> {

	/////////////// constants ///////////////

	/** The only instance of this format. */
	public static final CompositeDataFormat INSTANCE = new CompositeDataFormat();

	///////////////////////////////////////
	/////////////// methods ///////////////
	///////////////////////////////////////

	/**
	 * Internal instance constructor to prevent multiple instances.
	 */

	private CompositeDataFormat() {
		super(CompositeData.class);
	}

	/**
	 * Parses composite data.
	 * @param context the parse context
	 * @return the parsed {@link CompositeData}
	 * @throws ParseException if parsing fails
	 */

	public static CompositeData parse(IOFMLParseContext context) throws ParseException{
		if (consumeNULL(context))return null;
		char beginOfSequence = parseBeginOfSequence(context);
		
		// The type is read through CompositeTypeFormat's singleton; a NULL symbol comes back as
		// null and is rejected here.
		CompositeType compositeType = CompositeTypeFormat.INSTANCE.doParse(context);
		if(compositeType == null)throw newParseException(context,"composite type must not be NULL");
		
		skipToNextSequenceElement(context);
		// A NULL list skips every main-child check below and is passed on as null.
		List<SubArticleData> subCompositeData =ListFormat.parse(SubArticleData.class,context);
		
		if (subCompositeData != null){
			int mainSubs = 0;
			boolean composite = false;
			
			// Any NULL entry ends the parse before the per-type rules run.
			for (SubArticleData data : subCompositeData){
				if (data == null) throw newParseException(context, "sub-article data must not be NULL");
				
				// An empty sub-article ID marks the main child; composite notes whether such an
				// entry has composite data of its own.
				if(data.getSubArticleId().isEmpty()){
					mainSubs++;
					if(data.getArticleConfiguration().getCompositeData() !=null){
						composite = true;
					}
				}
				
			}
			
			switch(compositeType){
            case CompositeArticle:
    			if (mainSubs != 0) {
    				throw newParseException(context, "sub-article with empty sub-article ID not allowed for ordinary composite articles");
    		    }
            	break;
            case MetaType:
    			// For example two empty-ID entries give mainSubs 2 and reach the default branch.
    			switch (mainSubs) {
            	case 0: throw newParseException(context, "main child of meta type missing");
            	case 1: if (composite)throw newParseException(context, "main child of meta type must not be a composite article");
            	break;
            	default: throw newParseException(context, "meta types can have only one main child");}
            	break;
            default: throw new AssertionError(compositeType);
			}
		}
		
		// Ordinary composite articles, and meta types without a trailing element, get an empty
		// type ID rather than null.
		String typeID ="";
		switch(compositeType){
		case CompositeArticle:
			break;
		// The type ID element is optional and is read only if another element follows; the value
		// goes through Strings.gEnsureNonNull.
		case MetaType: if(trySkipToNextSequenceElement(context)){
			typeID = Strings.gEnsureNonNull(StringFormat.parse(context));
		}
		    break;
		    default: throw new AssertionError(compositeType);
		    }
		skipToEndOfSequence(context,beginOfSequence);
		return new CompositeData(compositeType,subCompositeData,typeID);
	}

	@Override
	protected CompositeData doParse(IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, CompositeData compData, StringBuilder builder) {
		throw new UnsupportedOperationException();
	}

}
