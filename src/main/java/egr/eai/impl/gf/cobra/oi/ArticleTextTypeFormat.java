/*
 * Maps an article text type to and from a symbol: "s" is short and "l" is long, and format writes
 * them with an '@' prefix. A NULL symbol parses to null and null is written through formatNULL;
 * any other symbol is a parse error.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ArticleTextType;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class ArticleTextTypeFormat extends CobraFormat<ArticleTextType> {

public static final ArticleTextTypeFormat INSTANCE = new ArticleTextTypeFormat();

private ArticleTextTypeFormat() {
	super(ArticleTextType.class);
}

ArticleTextType parse(IOFMLParseContext context) throws ParseException {
	Symbol symbol = SymbolFormat.parse(context);
	if (symbol == null) return null;

	// The match is exact and case-sensitive, so for example "S" or "short" is rejected.
	switch (symbol.toString()) {
		case "s":
			return ArticleTextType.Short;
		case "l":
			return ArticleTextType.Long;
		default:
			throw newParseException(context, "not a valid article text type: %s", symbol);
	}
}

void format(Charset charset, ArticleTextType articleTextType, StringBuilder output) {
	if (formatNULL(articleTextType, output)) {
		return;
	}

	switch (articleTextType) {
		case Short: {
			output.append("@s");
			break;
		}
		case Long: {
			output.append("@l");
			break;
		}
		default:
			// This is reachable only if the enum gains a constant that has no case here.
			throw new AssertionError("unknown enum value: " + articleTextType);
	}
}

@Override
protected ArticleTextType doParse(IOFMLParseContext context) throws ParseException {
	return parse(context);
}

@Override
protected void doFormat(Charset charset, ArticleTextType articleTextType, StringBuilder output) {
	format(charset, articleTextType, output);
}

}
