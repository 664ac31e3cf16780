package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.xoi.CompositeType;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Format for {@link CompositeType}.
 */
public final class CompositeTypeFormat extends CobraFormat<CompositeType> {

	/////////////// constants ///////////////

	/** The only instance of this format. */
	public static final CompositeTypeFormat INSTANCE = new CompositeTypeFormat();

	///////////////////////////////////////
	/////////////// methods ///////////////
	///////////////////////////////////////

	/**
	 * Internal instance constructor to prevent multiple instances.
	 */

	private CompositeTypeFormat() {
		super(CompositeType.class);
	}

	/**
	 * Parses a composite type.
	 * @param context the parse context
	 * @return the parsed {@link CompositeType}
	 * @throws ParseException if parsing fails
	 */
	public static CompositeType parse(IOFMLParseContext context) throws ParseException {

		// A NULL symbol yields null, and whether that is allowed is left to the caller;
		// CompositeDataFormat, for one, rejects it.
		Symbol sym = SymbolFormat.parse(context);
		if (sym == null)return null;
		
		// Matching is exact and case-sensitive on the symbol's text. Any other symbol is a parse
		// error, never null.
		switch(sym.toString()){
		case "IF_CompositeArticle": return CompositeType.CompositeArticle;
		case "IF_MetaType": return CompositeType.MetaType;
		
		default: throw newParseException(context, "'%s' is not a valid composite type", sym.toString());
		}
		
	}

	@Override
	protected CompositeType doParse(IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, CompositeType compositeType, StringBuilder builder) {
		throw new UnsupportedOperationException();
	}

}
