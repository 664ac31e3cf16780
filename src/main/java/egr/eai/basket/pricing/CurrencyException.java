/*
 * Reports a pricing operation that failed because of mismatching, unknown or non-convertible
 * currencies. It keeps the operation kind and both currencies next to the result kind and error
 * code held by ValidationException. getMessage picks one of three templates from the error code
 * and fills it with the localized operation and result names and the two currency codes. clone
 * copies through a private constructor.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Currency;
import java.util.Locale;

/** An exception indicating an operation that failed due to mismatching, unknown or
  * non-convertible currencies.
  *
  */
public final class CurrencyException extends ValidationException {
    private static final long serialVersionUID = 4385948348072407755L;


    private final OperationKind m_operationKind;

    private final Currency m_currency1;

    private final Currency m_currency2;


    public CurrencyException(ValueKind resultKind,
                             ErrorCode errorCode,
                             OperationKind operationKind,
                             Currency currency1,
                             Currency currency2) {
        super(resultKind, errorCode);
        // Each of these three codes has its own template in getMessage; assertions run only when
        // enabled, so another code otherwise shows up as AssertionError when the message is built.
        assert errorCode == ErrorCode.CurrencyMismatch || errorCode == ErrorCode.CurrencyConversionFailed || errorCode == ErrorCode.UnknownCurrency;
        assert operationKind != null;
        assert currency1 != null;
        assert currency2 != null;
        m_operationKind = operationKind;
        m_currency1 = currency1;
        m_currency2 = currency2;
    }


    /**
     * Used by clone; it copies the operation kind and currency references, and the base copy
     * constructor copies the result kind and error code.
     */
    private CurrencyException(CurrencyException other) {
        super(other);
        m_operationKind = other.m_operationKind;
        m_currency1 = other.m_currency1;
        m_currency2 = other.m_currency2;
    }


    @Override
    public CurrencyException clone() {
        return new CurrencyException(this);
    }


    public OperationKind getOperationKind() {
        return m_operationKind;
    }


    public Currency getCurrency1() {
        return m_currency1;
    }


    public Currency getCurrency2() {
        return m_currency2;
    }


    @Override
    public String getMessage(Locale locale) {
        MsgStr sb;
        // For a conversion, %3 is the source and %4 the target currency; for a mismatch they are
        // just the two currencies that were compared.
        switch (getErrorCode()) {
            case CurrencyMismatch:
                sb = i18n("computing %2: %1 failed due to different currencies %3 and %4");
                break;
            case CurrencyConversionFailed:
                sb = i18n("computing %2: %1 from %3 to %4 failed");
                break;
            case UnknownCurrency:
                sb = i18n("computing %2: %1 from %3 to %4 failed due to unknown currency");
                break;
            default:
                throw new AssertionError(getErrorCode());
        }
        // Currencies are shown as their ISO 4217 codes, for example EUR and USD, so they stay the
        // same in every locale.
        sb.arg(new String[]{m_operationKind.toString(locale), getResultKind().toString(locale),
                m_currency1.getCurrencyCode(), m_currency2.getCurrencyCode()});
        return sb.toString();
    }


    private static MsgStr i18n(String msg) {
        return Translator.i18n(ConformabilityException.class, msg);
    }
}
