/*
 * Gives each arithmetic or conversion operation kind a translatable name for messages.
 * toString(Locale) picks an English phrase per constant, looks it up through Translator and
 * renders the resulting MsgStr.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CSOperationKind")
public enum OperationKind
{
	Add,
	Subtract,
	Multiply,
	Divide,
	Remainder,
	CurrencyConversion,
	UnitConversion;

	public String toString(Locale locale) {
		MsgStr mstr;
		switch (this) {
		case Add:			mstr = i18n("addition"); break;
		case Subtract:		mstr = i18n("subtraction"); break;
		case Multiply:		mstr = i18n("multiplication"); break;
		case Divide:		mstr = i18n("division"); break;
		case Remainder:		mstr = i18n("remainder operation"); break;
		case CurrencyConversion:	mstr = i18n("currency conversion"); break;
		case UnitConversion:	mstr = i18n("unit conversion"); break;
		// Reached only if a constant lacks a case above.
		default: throw new AssertionError();
		}
		return mstr.toString();
	}

	/**
	 * Passes this enum's class along with the English text to Translator.i18n.
	 */
	private static MsgStr i18n(String format) {
		return Translator.i18n(OperationKind.class, format);
	}

}
