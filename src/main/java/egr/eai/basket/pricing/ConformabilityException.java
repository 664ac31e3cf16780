/*
 * Reports a pricing operation that failed because two units of measure did not match. It keeps the
 * operation kind and both units, fixes the error code to ConformabilityError, and builds a
 * localized message that names the operation, the result and both units. clone copies through a
 * private constructor.
 */
package egr.eai.basket.pricing;

import egr.eai.types.UnitOfMeasure;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;

import java.util.Locale;

/** An exception indicating an operation that failed due to non-matching units of measure.
  *
  */
public final class ConformabilityException extends ValidationException {
    private static final long serialVersionUID = -5229849604213676319L;


    private final OperationKind m_operationKind;

    private final UnitOfMeasure m_unit1;

    private final UnitOfMeasure m_unit2;


    public ConformabilityException(ValueKind resultKind,
                                   OperationKind operationKind,
                                   UnitOfMeasure unit1,
                                   UnitOfMeasure unit2) {
        // The error code is fixed here, unlike the other validation exceptions, which take it as a
        // parameter.
        super(resultKind, ErrorCode.ConformabilityError);
        assert operationKind != null;
        assert unit1 != null;
        assert unit2 != null;
        m_operationKind = operationKind;
        m_unit1 = unit1;
        m_unit2 = unit2;
    }


    private ConformabilityException(ConformabilityException other) {
        super(other);
        m_operationKind = other.m_operationKind;
        m_unit1 = other.m_unit1;
        m_unit2 = other.m_unit2;
    }


    @Override
    public ConformabilityException clone() {
        return new ConformabilityException(this);
    }


    public OperationKind getOperationKind() {
        return m_operationKind;
    }


    public UnitOfMeasure getUnit1() {
        return m_unit1;
    }


    public UnitOfMeasure getUnit2() {
        return m_unit2;
    }


    @Override
    public String getMessage(Locale locale) {
        MsgStr sb;
        // Only a unit conversion is described as non-conforming units; every other operation kind
        // is described as different units.
        if (m_operationKind != OperationKind.UnitConversion)
            sb = i18n("computing %2: %1 failed due to different units of measure %3 and %4");
        else
            sb = i18n("computing %2: %1 failed due to non-conforming units of measure %3 and %4");
        // The array order fills %1 to %4: operation, result kind, first unit, second unit; the
        // units use toString and are not localized.
        sb.arg(new String[]{m_operationKind.toString(locale), getResultKind().toString(locale),
                m_unit1.toString(), m_unit2.toString()});
        return sb.toString();
    }


    private static MsgStr i18n(String msg) {
        return Translator.i18n(ConformabilityException.class, msg);
    }
}
