/*
 * Carries a failed arithmetic step as a validation error, recording the operation kind next to the
 * result kind and error code kept by ValidationException. getMessage picks a localized template
 * from the error code and fills in the localized names of the operation and the result. clone goes
 * through a private copy constructor.
 */
package egr.eai.basket.pricing;

import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

/** An exception indicating a failed arithmetic operation (division by zero, numeric overflow or
  * undefined result).
  *
  */
public final class ArithmeticOperationException extends ValidationException {
    private static final long serialVersionUID = 1570760653977738756L;


    private final OperationKind m_operationKind;


    public ArithmeticOperationException(ValueKind resultKind,
                                        ErrorCode errorCode,
                                        OperationKind operationKind) {
        super(resultKind, errorCode);
        // Only these three codes have a message template in getMessage; the asserts run only with
        // assertions enabled, so an unchecked code otherwise surfaces later as AssertionError from
        // getMessage.
        assert errorCode == ErrorCode.DivisionByZero
            || errorCode == ErrorCode.Overflow
            || errorCode == ErrorCode.InvalidOperation;
        assert operationKind != null;
        m_operationKind = operationKind;
    }


    /**
     * Used by clone; it copies the operation kind reference, and the base copy constructor handles
     * the fields held by ValidationException.
     */
    private ArithmeticOperationException(ArithmeticOperationException other) {
        super(other);
        m_operationKind = other.m_operationKind;
    }


    @Override
    public ArithmeticOperationException clone() {
        return new ArithmeticOperationException(this);
    }


    public OperationKind getOperationKind() {
        return m_operationKind;
    }


    @Override
    public String getMessage(Locale locale) {
        // The operation kind is passed to arg first and the result kind second, matching %1 and %2
        // in the templates; the division template uses only the result kind.
        MsgStr sb;
        switch (getErrorCode()) {
            case DivisionByZero:
                sb = i18n("computing %1: division by zero");
                sb.arg(getResultKind().toString(locale));
                break;
            case Overflow:
                sb = i18n("computing %2: %1 resulted in numeric overflow");
                sb.arg(m_operationKind.toString(locale));
                sb.arg(getResultKind().toString(locale));
                break;
            case InvalidOperation:
                sb = i18n("computing %2: result of %1 is undefined");
                sb.arg(m_operationKind.toString(locale));
                sb.arg(getResultKind().toString(locale));
                break;
            default:
                throw new AssertionError(getErrorCode());
        }
        return sb.toString();
    }


    private static MsgStr i18n(String msg) {
        return Translator.i18n(ArithmeticOperationException.class, msg);
    }
}
