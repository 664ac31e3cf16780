/*
 * Validation error for two inverse calculations that have no definition, told apart by error code.
 * Each public constructor asserts that its own error code is used, and only the group-condition
 * form carries a calculation rule. getMessage(Locale) picks a translatable template by error code
 * and fills in the rule and the localized result kind. clone copies the exception through a
 * private copy constructor.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

/**
 * An {@code UndefinedOperationException} is thrown for pricing operations that are undefined,
 * e.g. inverse price calculation or inverse group condition calculation.
 *
 */
public final class UndefinedOperationException extends ValidationException
{
	private static final long serialVersionUID = 7266949657239584529L;

	private final CalculationRule m_calcRule;

	public UndefinedOperationException(ValueKind resultKind, ErrorCode errorCode)
	{
		super(resultKind, errorCode);
		// Assertions run only with -ea; without them, any error code is accepted here.
		assert(errorCode == ErrorCode.NoInversePriceCalculation);
		// Invalid fills the place of a rule that this error code does not use.
		m_calcRule = CalculationRule.Invalid;
	}

	public UndefinedOperationException(ValueKind resultKind, ErrorCode errorCode, CalculationRule calcRule)
	{
		super(resultKind, errorCode);
		assert(errorCode == ErrorCode.UndefinedInverseGroupConditionCalculation);
		assert(calcRule != null);
		m_calcRule = calcRule;
	}

	/**
	 * The superclass copy also carries the ignorable flag, so a clone keeps it.
	 */
	private UndefinedOperationException(UndefinedOperationException other)
	{
		super(other);
		m_calcRule = other.m_calcRule;
	}

	@Override
	public UndefinedOperationException clone() {
		return new UndefinedOperationException(this);
	}

	public CalculationRule getCalculationRule() {
		return m_calcRule;
	}

	@Override
	public String getMessage(Locale locale)
	{
		MsgStr mstr;
		switch (getErrorCode()) {
		case NoInversePriceCalculation:		mstr = i18n("computing %1: inverse price calculation is not defined"); break;
		case UndefinedInverseGroupConditionCalculation:
				// The rule fills %1 first, and the shared result-kind arg below then fills %2.
				mstr = i18n("computing %2: inverse calculation not defined for group condition with"
						+ " calculation rule '%1'").arg(m_calcRule.toString());
				break;
		default:	throw new AssertionError(getErrorCode());
		}
		// For NoInversePriceCalculation, this call fills that template's only placeholder, %1.
		mstr.arg(getResultKind().toString(locale));
		return mstr.toString();
	}

	private static MsgStr i18n(String format) {
		return Translator.i18n(UndefinedOperationException.class, format);
	}

}
