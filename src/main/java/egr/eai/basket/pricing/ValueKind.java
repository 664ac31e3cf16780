/*
 * Gives every input or output value a pricing procedure can use a fixed identity, and a readable
 * name. toString(Locale) switches over the constant and picks one English message key per
 * constant. It looks the key up through i18n, which hands it to Translator with ValueKind.class as
 * the lookup class. The resulting MsgStr is turned into the returned string. The locale argument
 * is never read, so every call returns the same text for a given constant.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

/**
 * The possible input and output values of a pricing procedure.
 */
public enum ValueKind {

	/**
	 * Every constant listed here must also get a case in toString(Locale); a constant without one
	 * reaches the default branch and makes that method throw AssertionError.
	 */
	ItemQuantity,

	SalesUnitSize,

	SalesUnitGrossWeight,

	SalesUnitNetWeight,

	SalesUnitVolume,

	InactiveItemFlag,

	SetArticleIdentifier,

	CondRecordAmount,

	Incoming,

	Reference,

	Outgoing,

	CondBase,

	ScaleBase,

	CondAmount,

	DefaultQtyRel,

	QuantityRelation,

	CondBaseQtyRelRatio,

	CondValue,

	SubtotalValue,

	SetArticleQty,

	GroupCondBase,

	AltGroupCondBase,

	GroupScaleBase,

	GroupAmount,

	GroupValue,

	CondBaseRatio,

	GroupValueResidue,

	AggrIncoming,

	AggrReference,

	AggrOutgoing,

	AggrCondBase,

	AggrCondValue,

	AggrSubtotalValue,

	AggrSetArticleQtys,

	AggrValueResidue,

	CondTargetAmount,

	CondTargetValue,

	SubtotalTargetValue,

	TargetRevenue,

	SubtotalAdjustment,

	SubtotalAdjError,

	SubtotalBase,

	AggregatedSubtotalBase,

	SubtotalBaseRatio,

	AggrSubtotalTargetValue,

	ItemSubtotalAdjustment,

	AggrSubtotalAdjError,

	/**
	 * The lone semicolon closes the constant list so that the enum body can go on to declare
	 * methods.
	 */
	;

	/**
	 * Returns a translated string representation of this value kind.
	 * 
	 * @param locale
	 *          The requested locale; not used by this implementation.
	 * 
	 * @return A string representation of this value kind.
	 */
	public String toString(Locale locale) {
		// Left unassigned on purpose: each case assigns it and the default throws, so the compiler
		// can prove it is set before the return.
		MsgStr res;

		// Because this is an enum switch, the message key is chosen by constant identity, not by
		// the constant's name or ordinal.
		switch (this) {
			case ItemQuantity:
				res = i18n("item quantity");
				break;

			case SalesUnitSize:
				res = i18n("sales unit size");
				break;

			case SalesUnitGrossWeight:
				res = i18n("sales unit gross weight");
				break;

			case SalesUnitNetWeight:
				res = i18n("sales unit net weight");
				break;

			case SalesUnitVolume:
				res = i18n("sales unit volume");
				break;

			case InactiveItemFlag:
				res = i18n("inactive item flag");
				break;

			case SetArticleIdentifier:
				res = i18n("set-article identifier");
				break;

			case CondRecordAmount:
				res = i18n("condition record amount");
				break;

			case Incoming:
				res = i18n("incoming value");
				break;

			case Reference:
				res = i18n("reference value");
				break;

			case Outgoing:
				res = i18n("outgoing value");
				break;

			case CondBase:
				res = i18n("item condition base");
				break;

			case ScaleBase:
				res = i18n("item scale base");
				break;

			// Keys are written by hand and need not match the constant name, so renaming a
			// constant leaves its displayed text unchanged.
			case CondAmount:
				res = i18n("item amount");
				break;

			case DefaultQtyRel:
				res = i18n("default quantity relation");
				break;

			case QuantityRelation:
				res = i18n("quantity relation");
				break;

			case CondBaseQtyRelRatio:
				res = i18n("condition base to quantity relation ratio");
				break;

			case CondValue:
				res = i18n("item condition value");
				break;

			case SubtotalValue:
				res = i18n("item subtotal value");
				break;

			case SetArticleQty:
				res = i18n("set-article quantity");
				break;

			case GroupCondBase:
				res = i18n("group condition base");
				break;

			case AltGroupCondBase:
				res = i18n("alternative group condition base");
				break;

			case GroupScaleBase:
				res = i18n("group scale base");
				break;

			case GroupAmount:
				res = i18n("group amount");
				break;

			case GroupValue:
				res = i18n("group value");
				break;

			case CondBaseRatio:
				res = i18n("condition base ratio");
				break;

			case GroupValueResidue:
				res = i18n("group value residue");
				break;

			case AggrIncoming:
				res = i18n("aggregate incoming value");
				break;

			case AggrReference:
				res = i18n("aggregate reference value");
				break;

			case AggrOutgoing:
				res = i18n("aggregate outgoing value");
				break;

			case AggrCondBase:
				res = i18n("aggregated condition base");
				break;

			case AggrCondValue:
				res = i18n("aggregate condition value");
				break;

			case AggrSubtotalValue:
				res = i18n("aggregate subtotal value");
				break;

			case AggrSetArticleQtys:
				// This key names a map even though the constant name ends in a plural.
				res = i18n("set-article quantity map");
				break;

			case AggrValueResidue:
				res = i18n("aggregated value residue");
				break;

			case CondTargetAmount:
				res = i18n("condition target amount");
				break;

			case CondTargetValue:
				res = i18n("condition target value");
				break;

			case SubtotalTargetValue:
				res = i18n("subtotal target value");
				break;

			case TargetRevenue:
				res = i18n("target revenue");
				break;

			case SubtotalAdjustment:
				res = i18n("subtotal adjustment value");
				break;

			case SubtotalAdjError:
				res = i18n("subtotal adjustment error");
				break;

			case SubtotalBase:
				res = i18n("subtotal base value");
				break;

			case AggregatedSubtotalBase:
				res = i18n("aggregated subtotal base value");
				break;

			case SubtotalBaseRatio:
				res = i18n("subtotal base ratio");
				break;

			case AggrSubtotalTargetValue:
				res = i18n("aggregated subtotal target value");
				break;

			case ItemSubtotalAdjustment:
				res = i18n("per-item subtotal adjustment value");
				break;

			case AggrSubtotalAdjError:
				res = i18n("aggregate subtotal adjustment error");
				break;

			default:
				// Reached only by a constant that has no case above. AssertionError is an Error,
				// so callers that catch only Exception will not catch it.
				throw new AssertionError();
		}

		// The text comes from the MsgStr alone; no locale is passed to this conversion.
		return res.toString();
	}

	// the translator is static, thus we add an easier access method
	private static MsgStr i18n(String msg) {
		// ValueKind.class tells Translator which class the key belongs to, together with the
		// English key text.
		return Translator.i18n(ValueKind.class, msg);
	}
}
