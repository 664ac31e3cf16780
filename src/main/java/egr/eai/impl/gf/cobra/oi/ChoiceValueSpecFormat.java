/*
 * Parses one choice value of a property: its value, display text, default flag, sales price with
 * currency, and an optional icon. The value is read using the value type of the property
 * definition that is current at parse time, so the caller must set that definition first, or
 * parsing fails. Formatting is not supported.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.CurrencyFormat;
import egr.eai.impl.gf.cobra.Decimal64Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.util.ORI;
import egr.eai.util.TranslationMap;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRValue;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Currency;

public final class ChoiceValueSpecFormat extends CobraFormat< ChoiceValueSpec > {

public static final ChoiceValueSpecFormat INSTANCE = new ChoiceValueSpecFormat();

private ChoiceValueSpecFormat() {
	super(ChoiceValueSpec.class);
}

@Override
protected ChoiceValueSpec doParse(IOFMLParseContext context)
														throws ParseException {
	if (consumeNULL(context)) {
		return null;
	}
	char sepB = parseBeginOfSequence(context);

	PropDef propDef = getCurrentPropertyDefinition();
	if (propDef == null) {
		throw newParseException(context, "cannot parse choice value specification without "
										+ "current property definition");
	}

	// The raw value is parsed with the definition's value type and then converted to a GDR value.
	// A failed conversion is reported as a parse error at the current position.
	Object value1 = parse(propDef.getValueType(), context, false);
	GDRValue value;
	try {
		value = fromOFMLValue(propDef, value1);
	} catch (IllegalArgumentException e) {
		throw newParseException(context, "invalid choice property value (%s)", e.getMessage());
	}

	skipToNextSequenceElement(context);
	TranslationMap text = parseStringOrLanguageMap(context);

	skipToNextSequenceElement(context);
	boolean isDefault = parseBoolean(context);

	skipToNextSequenceElement(context);
	Decimal64 salesPrice = Decimal64Format.parse(context);
	// A NULL sales price becomes NaN here, whereas checkPrice in ArticlePriceFormat turns a NULL
	// price into zero.
	if (salesPrice == null) {
		salesPrice = Decimal64.NaN;
	}

	skipToNextSequenceElement(context);
	Currency salesCurrency = CurrencyFormat.parse(context);

	// optional value icon
	ORI valueIcon = null;
	// The icon is the only optional element. If no further element follows, valueIcon stays null.
	if (trySkipToNextSequenceElement(context)) {
		valueIcon = tryParseValueIcon(context);
	}

	skipToEndOfSequence(context, sepB);

	try {
		// Any argument the constructor rejects, including a null one, is turned into a parse error
		// carrying the constructor's message.
		return new ChoiceValueSpec(value, (LanguageMap) text, isDefault,
								   salesPrice, salesCurrency, valueIcon);
	} catch (NullArgumentException | IllegalArgumentException e) {
		throw newParseException(context, "invalid choice value specification: %s", e.getMessage());
	}
}

@Override
protected void doFormat(Charset charset, ChoiceValueSpec propSpec,
		StringBuilder output) {
	throw new UnsupportedOperationException();
}

}
