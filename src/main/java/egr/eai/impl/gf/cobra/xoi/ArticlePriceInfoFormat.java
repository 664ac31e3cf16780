/*
 * Reads a price info record from an OFML parse context as a sequence whose first element is a
 * currency header and whose remaining elements are price components. parse drives the walk:
 * parseCurrencies checks the header's label and its sales and purchase currencies. Then
 * parsePriceComponent reads each component through parseDescriptions, parseDescription and
 * checkPrice. The header's label and currencies govern how every component's prices are checked
 * and kept. The last component supplies the sales and purchase prices of the result, and the
 * components before it form the component list; doFormat throws UnsupportedOperationException.
 */
package egr.eai.impl.gf.cobra.xoi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.CurrencyFormat;
import egr.eai.impl.gf.cobra.Decimal64Format;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.PriceComponent;
import egr.eai.ofml.xoi.ArticlePriceInfo;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.Triple;

import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

/**
 * Format for {@link ArticlePriceInfo}.
 */
public final class ArticlePriceInfoFormat extends CobraFormat<ArticlePriceInfo> {

	/////////////// constants ///////////////

	/** The only instance of this format. */
	public static final ArticlePriceInfoFormat INSTANCE = new ArticlePriceInfoFormat();

	///////////////////////////////////////
	/////////////// methods ///////////////
	///////////////////////////////////////

	/**
	 * Internal instance constructor to prevent multiple instances.
	 */

	private ArticlePriceInfoFormat() {
		super(ArticlePriceInfo.class);
	}

	/**
	 * Parses the general price information data.
	 * @param context the OFML parse context
	 * @return the general price information data
	 * @throws ParseException if the parse context does not start with valid
	 *                        general price information data
	 */

	public static ArticlePriceInfo parse(IOFMLParseContext context) throws ParseException {
		// A NULL token in place of the whole record yields null rather than an exception.
		if (consumeNULL(context)) return null;
		// The opening delimiter is kept so that parseEndOfSequence can match the closing one.
		char beginOfSequence = parseBeginOfSequence(context);
		
		// The header must come first, since its label later decides whether component prices are
		// kept or replaced by NaN.
		Triple<String,Currency,Currency> currencies= parseCurrencies(context);
		// This skip is not the try-variant, so a component after the header is required.
		skipToNextSequenceElement(context);
		List<PriceComponent> components = null;
		PriceComponent component = null;
		// Each pass stores the component from the previous pass, so the last one parsed stays in
		// component and never enters the list; with components A, B and C the list holds A and B,
		// and C gives the totals.
		do {
			if (component != null) {
				// The list is created lazily, so with a single component it stays null until the
				// empty-list fallback below.
				if (components == null) components = new ArrayList<PriceComponent>(2);
				components.add(component);
			}
		    component =  parsePriceComponent(context, currencies);
			// A NULL component is rejected because the last one's prices feed the result directly.
			if (component == null) throw newParseException(context, "price component is NULL");
		} while (trySkipToNextSequenceElement(context));
		
		parseEndOfSequence(context, beginOfSequence);

		// A single component therefore yields an empty component list, not a list holding that
		// component.
		if (components == null) components = Immutable.emptyList();
		// Currencies come from the header triple's second and third values, prices from the last
		// component.
		return new ArticlePriceInfo(
				currencies.getSecond(),
				currencies.getThird(),
				component.getSalesPrice(),
				component.getPurchasePrice(),
				components
		);
	}

	@Override
	protected ArticlePriceInfo doParse(IOFMLParseContext context) throws ParseException {
		return parse(context);
	}

	@Override
	protected void doFormat(Charset charset, ArticlePriceInfo artPriceInfo, StringBuilder builder) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the header's label, sales currency and purchase currency in that order. The header
	 * needs exactly one description, read in header mode so its language must be NULL. Under the
	 * invalid-date label both currencies must be NULL.
	 */
	private static Triple<String, Currency,Currency> parseCurrencies(IOFMLParseContext context) throws ParseException {
		char beginOfSequence = parseBeginOfSequence(context);
		
		// Passing true selects header mode: a one-slot array and a NULL language code.
		List<Pair<LanguageTag,String>> description = parseDescriptions(context, true);
		// An empty description sequence gives size 0 and fails here as well.
		if (description.size() != 1) {
			throw newParseException(context,"first article price info element is expected to have exactly one description");
		}
		String label= description.get(0).getSecond();
		// Only these two labels are accepted; any other text ends the parse.
		switch(label){
		    case "::ofml::xoi::@currency":
		    case "::ofml::xoi::@invalid_date":
		    	break;
		    	default:
		    		throw newParseException(context, "invalid label of first article price info element (expected '::ofml::xoi::@currency', got '%s')", label);
		}
		skipToNextSequenceElement(context);
		Currency currencySales = CurrencyFormat.parse(context);
		// With a NULL currency, checkPrice later allows only NULL or zero prices, and those become
		// NaN anyway under this label.
		if (label.equals("::ofml::xoi::@invalid_date") && currencySales != null) {
			throw newParseException(context, "%s with non-NULL sales currency",label);
		}
		
		skipToNextSequenceElement(context);

		Currency currencyPurchase = CurrencyFormat.parse(context);
		if (label.equals("::ofml::xoi::@invalid_date") && currencyPurchase != null) {
			throw newParseException(context, "%s with non-NULL purchase currency",label);
		}
		
		skipToEndOfSequence(context, beginOfSequence);
		return new Triple<String, Currency, Currency>(label, currencySales, currencyPurchase);
		
	}
	
	/**
	 * Reads one component: a description list, then a sales price checked against the header's
	 * sales currency and a purchase price checked against its purchase currency.
	 */
	private static PriceComponent parsePriceComponent(IOFMLParseContext context, Triple<String, Currency,Currency> currencies) throws ParseException {
		char beginOfSequence = parseBeginOfSequence(context);
		
		List<Pair<LanguageTag, String>> description = parseDescriptions(context,false);
		skipToNextSequenceElement(context);
		
		Decimal64 price = checkPrice(context, Decimal64Format.parse(context), currencies.getSecond(),"sales");
		skipToNextSequenceElement(context);
		Decimal64 purchasePrice = checkPrice(context,Decimal64Format.parse(context),currencies.getThird(),"purchase");
		
		skipToEndOfSequence(context, beginOfSequence);
		
		// Under the invalid-date label the prices are still parsed and checked, but then replaced
		// by NaN, so the component carries no usable price.
		if (!currencies.getFirst().equals("::ofml::xoi::@currency")) {
			price = Decimal64.NaN;
			purchasePrice = Decimal64.NaN;
		}
		
		return new PriceComponent(description,price,purchasePrice);
	}
	
	/**
	 * Reads a sequence of language and text pairs; an empty sequence returns the shared empty list
	 * at once. The array starts with one slot in header mode and four otherwise, and doubles when
	 * full.
	 */
	private static List<Pair<LanguageTag, String>> parseDescriptions(IOFMLParseContext context, boolean isCurrencyFormat) throws ParseException{
		char beginOfSequence=parseBeginOfSequence(context);
		if (tryParseEndOfSequence(context,beginOfSequence))return Immutable.emptyList();
		
		Pair<LanguageTag, String>[] data= new Pair[isCurrencyFormat ? 1 : 4];
		int i=0;
		do{
			Pair<LanguageTag,String> temp= parseDescription(context,isCurrencyFormat);
			// For example a fifth description arrives with i equal to 4, so the array grows from 4
			// to 8 slots.
			if (i == data.length) {
				data=Arrays.copyOf(data, i * 2);
			}
			data[i++] = temp;
		} while (trySkipToNextSequenceElement(context));
		parseEndOfSequence(context,beginOfSequence);
		
		// The count i is passed because slots past it may be unfilled after doubling.
		return Immutable.wrap(data,i);
	}
	
	/**
	 * In header mode the language must be NULL and the tag stays null. Otherwise the language must
	 * parse as a LanguageTag that is an ISO 639 alpha-2 language-only tag. The text must be
	 * non-NULL in both modes.
	 */
	private static Pair<LanguageTag,String> parseDescription(IOFMLParseContext context, boolean isCurrencyFormat) throws ParseException {
		char beginOfSequence = parseBeginOfSequence(context);
		String lang= StringFormat.parse(context);
		LanguageTag tag;
		if (isCurrencyFormat){
				if (lang != null) {
					throw newParseException(context, "language code of first article price info "
							+ "element must be NULL");
				}
				tag = null;
		} else {
			if (lang == null) {
				throw newParseException(context, "language code of price description is NULL");
			}
			// Both a failed parse and a tag that is not language-only lead to the same single
			// error below.
			try {
				tag = LanguageTag.getInstance(lang);
				if (!tag.isISO639Alpha2LanguageOnlyTag()) {
					tag = null;
				}
			} catch (IllegalArgumentException ex) {
				tag = null;
			}
			if (tag == null) {
				throw newParseException(context, "language code of price description is invalid");
			}
		}
		skipToNextSequenceElement(context);

		String desc = StringFormat.parse(context);
		if (desc == null) {
			throw newParseException(context, "text of price description is NULL");
		}
		skipToEndOfSequence(context, beginOfSequence);

		return new Pair<LanguageTag, String>(tag, desc);
	}
	
	/**
	 * A NULL price is allowed only without a currency and then becomes zero. A non-NULL price must
	 * be finite and may be non-zero only with a currency. For example, with no currency a price of
	 * 0 passes, while a price of 5 throws; string names the price kind in the messages.
	 */
	private static Decimal64 checkPrice(CharacterIterator context, Decimal64 price, Currency currency, String string) throws ParseException {
		if (price == null) {
			if (currency != null) {
				throw newParseException(context, "%s price is NULL", string);
			}
			else {
				price = Decimal64.ZERO;
			}
		}
		else {

			if (!price.isFinite()) {
				throw newParseException(context, "%s price is not finite", string);
			}
			else if (!price.isZero() && currency == null) {
				throw newParseException(context, "non-zero %s price requires valid currency", string);
			}
		}
		return price;
	}
}
