/*
 * Reads and writes an article price as a sequence. The sequence starts with a labelled currency
 * element holding two currencies, followed by one or more price components. parse uses the last
 * component as the total: it takes the article's sales and purchase prices from it and keeps every
 * earlier component in the list. format writes the stored components and then appends its own
 * "total" element built from the article's prices, which matches the layout parse expects. The
 * currency triple parsed first is handed to each component, so that component's prices can be
 * checked against those currencies and set to NaN under the invalid-date label.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.CurrencyFormat;
import egr.eai.impl.gf.cobra.Decimal64Format;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.oi.PriceComponent;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Triple;

import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class ArticlePriceFormat extends CobraFormat<ArticlePrice> {

public static final ArticlePriceFormat INSTANCE = new ArticlePriceFormat();

private ArticlePriceFormat() {
	super(ArticlePrice.class);
}

public static ArticlePrice parse(IOFMLParseContext context) throws ParseException {
	if (consumeNULL(context)) {
		return null;
	}

	char sepB = parseBeginOfSequence(context);
	Triple<String, Currency, Currency> currencies = parseCurrencies(context);

	skipToNextSequenceElement(context);
	List<PriceComponent> components = null;
	PriceComponent current = null;

	// The loop runs one element behind. Each pass stores the previous component before parsing the
	// next, so when the sequence ends the last one stays in current and is never added. Example:
	// elements A, B, T give components [A, B], and the totals come from T.
	do {
		if (current != null) {
			if (components == null) {
				components = new ArrayList<>(2);
			}
			components.add(current);
		}
		current = parsePriceComponent(context, currencies);
		// A NULL element is rejected wherever it appears, including in the total position.
		if (current == null) {
			throw newParseException(context, "price component is NULL");
		}
	} while (trySkipToNextSequenceElement(context));

	parseEndOfSequence(context, sepB);

	// If the sequence holds only the total, no component was ever stored, so the list is still
	// null at this point and becomes an empty list.
	if (components == null) {
		components = Immutable.emptyList();
	}

	// current is non-null here because the loop body runs at least once and throws on a null
	// component.
	return new ArticlePrice(currencies.getSecond(), currencies.getThird(),
							current.getSalesPrice(), current.getPurchasePrice(),
							components);
}

public static void format(Charset charset, ArticlePrice articlePrice, StringBuilder output) {
	if (formatNULL(articlePrice, output)) {
		return;
	}

	output.append("@(");

		// @currency
	output.append('[');
	StringFormat.format(charset, "::ofml::xoi::@currency", output);
	output.append(", ");
	CurrencyFormat.format(charset, articlePrice.getSalesCurrency(), output);
	output.append(", ");
	CurrencyFormat.format(charset, articlePrice.getPurchaseCurrency(), output);
	output.append(']');

		// price components
	for (PriceComponent priceComp : articlePrice.getPriceComponents()) {
		output.append(", [");
		StringFormat.format(charset, priceComp.getDescription(), output);
		output.append(", ");
		Decimal64Format.format(charset, priceComp.getSalesPrice(), output);
		output.append(", ");
		Decimal64Format.format(charset, priceComp.getPurchasePrice(), output);
		output.append(']');
	}

		// total
	output.append(", [");
	StringFormat.format(charset, "total", output);
	output.append(", ");
	Decimal64Format.format(charset, articlePrice.getSalesPrice(), output);
	output.append(", ");
	Decimal64Format.format(charset, articlePrice.getPurchasePrice(), output);
	output.append(']');

	output.append(')');
}

@Override
protected ArticlePrice doParse(IOFMLParseContext context) throws ParseException {
	return parse(context);
}

@Override
protected void doFormat(Charset charset, ArticlePrice articlePrice, StringBuilder output) {
	format(charset, articlePrice, output);
}

private static Triple<String, Currency, Currency> parseCurrencies(IOFMLParseContext context)
														throws ParseException {
	char sepB = parseBeginOfSequence(context);

	String tag = StringFormat.parse(context);
	boolean invalidDate = false;
	// The invalid-date label falls through to the currency case, so both labels are accepted. The
	// only difference is the flag, which then requires both currencies to be NULL.
	switch(tag) {
		case "::ofml::xoi::@invalid_date":
			invalidDate = true;
			// fall-through
		case "::ofml::xoi::@currency":
			break;
		default:
			throw newParseException(context, "invalid label of first article price element "
											 + "(expected '::ofml::xoi::@currency', got '%s')", tag);
	}

	skipToNextSequenceElement(context);
	Currency salesCurrency = CurrencyFormat.parse(context);
	if (invalidDate && (salesCurrency != null)) {
		throw newParseException(context, "%s with non-NULL sales currency", tag);
	}

	skipToNextSequenceElement(context);
	Currency purchaseCurrency = CurrencyFormat.parse(context);
	if (invalidDate && (purchaseCurrency != null)) {
		throw newParseException(context, "%s with non-NULL purchase currency", tag);
	}

	skipToEndOfSequence(context, sepB);
	// The label is returned with the currencies so that parsePriceComponent can tell an
	// invalid-date price from a normal one.
	return new Triple<>(tag, salesCurrency, purchaseCurrency);
}

private static PriceComponent parsePriceComponent(
		IOFMLParseContext context, Triple<String, Currency, Currency> currencies)
														throws ParseException {
	char sepB = parseBeginOfSequence(context);

	String description = StringFormat.parse(context);
	// description does not have to be NonNull or NonEmpty!

	skipToNextSequenceElement(context);
	Decimal64 salesPrice =
		checkPrice(context, Decimal64Format.parse(context), currencies.getSecond(), "sales");

	skipToNextSequenceElement(context);
	Decimal64 purchasePrice =
		checkPrice(context, Decimal64Format.parse(context), currencies.getThird(), "purchase");

	skipToEndOfSequence(context, sepB);

	// parseCurrencies rejects every other label, so any label other than the currency tag is the
	// invalid-date one. Both currencies are then NULL, so checkPrice has already allowed only NULL
	// or zero prices, and those are replaced by NaN here.
	if (!currencies.getFirst().equals("::ofml::xoi::@currency")) {
		// This is an invalid pricing date.
		salesPrice = purchasePrice = Decimal64.NaN;
	}

	return new PriceComponent(
			Immutable.singletonList(new Pair<>(LanguageTag.UNDETERMINED, Strings.gEnsureNonNull(description))),
			salesPrice, purchasePrice);
}

private static Decimal64 checkPrice(
		CharacterIterator context, Decimal64 price, Currency currency, String priceName)
														throws ParseException {
	// A NULL price is allowed only when its currency is NULL, and it becomes zero. A real price
	// must be finite, and it may be non-zero only when it has a currency. Example: 5 with a NULL
	// currency fails; NULL with a NULL currency returns ZERO.
	if (price == null) {	// is NULL
		if (currency != null) {
			throw newParseException(context, "%s price is NULL", priceName);
		}
		price = Decimal64.ZERO;
	} else {				// is an actual price
		if (!price.isFinite()) {
			throw newParseException(context, "%s price is not finite", priceName);
		}
		if (!price.isZero() && (currency == null)) {
			throw newParseException(context, "non-zero %s price requires valid currency", priceName);
		}
	}
	return price;
}

}
