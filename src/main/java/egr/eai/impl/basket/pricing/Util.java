/*
 * Static helpers that the pricing calculations use to validate input values and to do decimal,
 * money and quantity arithmetic. The check methods throw InvalidValueException for a null, invalid
 * or infinite value, or for a value of the wrong kind. The arithmetic methods return INVALID or
 * NaN unchanged when an operand is already invalid. Otherwise they compute the result; if it is
 * not finite, they find the cause (overflow, invalid operation, division by zero, currency
 * mismatch or unit mismatch) and throw it tagged with the caller's ValueKind and the operation
 * kind. remainder computes the rounding difference for a condition type's rounding rule.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ArithmeticOperationException;
import egr.eai.basket.pricing.ConformabilityException;
import egr.eai.basket.pricing.CurrencyException;
import egr.eai.basket.pricing.ErrorCode;
import egr.eai.basket.pricing.InvalidValueException;
import egr.eai.basket.pricing.OperationKind;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Value;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;

import java.math.RoundingMode;
import java.util.Currency;

final class Util {
    static final Decimal64 TWO = Decimal64.valueOf(2);
    static final Decimal64 ONE_HALF = Decimal64.valueOf(5L, -1);

    static final Percentage MINUS_99_PERCENT = new Percentage(Decimal64.valueOf(-99));
    static final Percentage MINUS_100_PERCENT = new Percentage(Decimal64.valueOf(-100));

    /**
     * The tests run in the order null, NaN, infinity, so a null value is reported as
     * UndefinedValue and is never dereferenced. valueWhat names the offending value and calcKind
     * the calculation in progress; both are only passed into the exception.
     */
    static void check(ValueKind valueWhat, Decimal<?> value, ValueKind calcKind) throws ValidationException {
        if (value == null) {
            throw new InvalidValueException(valueWhat, ErrorCode.UndefinedValue, calcKind);
        }
        if (value.isNaN()) {
            throw new InvalidValueException(valueWhat, ErrorCode.InvalidValue, calcKind);
        }
        if (value.isInfinite()) {
            throw new InvalidValueException(valueWhat, ErrorCode.InfiniteValue, calcKind);
        }
    }

    /**
     * Value counterpart of the Decimal check, in which an invalid Value maps to InvalidValue.
     */
    static void check(ValueKind valueWhat, Value value, ValueKind calcKind) throws InvalidValueException {
        if (value == null) {
            throw new InvalidValueException(valueWhat, ErrorCode.UndefinedValue, calcKind);
        }
        if (value.isInvalid()) {
            throw new InvalidValueException(valueWhat, ErrorCode.InvalidValue, calcKind);
        }
        if (value.isInfinite()) {
            throw new InvalidValueException(valueWhat, ErrorCode.InfiniteValue, calcKind);
        }
    }

    /**
     * The general check runs first, so null, invalid and infinite values fail with their own codes
     * before the type test. A valid value of any other type gets PercentageExpected.
     */
    static Percentage checkPercentage(ValueKind valueWhat, Value value, ValueKind calcKind)
            throws ValidationException {
        check(valueWhat, value, calcKind);
        if (value instanceof Percentage) {
            return (Percentage) value;
        }
        throw new InvalidValueException(valueWhat, ErrorCode.PercentageExpected, calcKind);
    }

    static Money checkMonetaryAmount(ValueKind valueWhat, Value value, ValueKind calcKind) throws ValidationException {
        check(valueWhat, value, calcKind);
        if (value instanceof Money) {
            return (Money) value;
        }
        throw new InvalidValueException(valueWhat, ErrorCode.MonetaryValueExpected, calcKind);
    }

    /**
     * Beyond the general check, this also rejects a Money whose isNull is true, with the code
     * NullValue; checkQuantity does the same for quantities.
     */
    static void checkMonetaryValue(ValueKind valueWhat, Money value, ValueKind calcKind) throws InvalidValueException {
        check(valueWhat, value, calcKind);
        if (value.isNull()) {
            throw new InvalidValueException(valueWhat, ErrorCode.NullValue, calcKind);
        }
    }

    static void checkQuantity(ValueKind valueWhat, Quantity value, ValueKind calcKind) throws InvalidValueException {
        check(valueWhat, value, calcKind);
        if (value.isNull()) {
            throw new InvalidValueException(valueWhat, ErrorCode.NullValue, calcKind);
        }
    }

    /**
     * Combines the type test with the null test: a value that is not a Money gets
     * MonetaryBaseExpected, and a Money with isNull true gets NullValue.
     */
    static Money checkMonetaryBase(ValueKind valueWhat, Value value, ValueKind calcKind) throws ValidationException {
        check(valueWhat, value, calcKind);
        if (value instanceof Money) {
            Money m = (Money) value;
            if (!m.isNull()) {
                return m;
            }
            throw new InvalidValueException(valueWhat, ErrorCode.NullValue, calcKind);
        }
        throw new InvalidValueException(valueWhat, ErrorCode.MonetaryBaseExpected, calcKind);
    }

    /**
     * Acceptance uses value.as(Quantity.class) rather than instanceof, so it depends on what as
     * returns for the value's class; a null result gives QuantityBaseExpected. No isNull test is
     * made here.
     */
    static Quantity checkQuantityBase(ValueKind valueWhat, Value value, ValueKind calcKind)
            throws ValidationException {
        check(valueWhat, value, calcKind);
        Quantity q = value.as(Quantity.class);
        if (q == null) {
            throw new InvalidValueException(valueWhat, ErrorCode.QuantityBaseExpected, calcKind);
        }
        return q;
    }

    static Money add(ValueKind calcKind, Money a, Money b) throws ValidationException {
        return addSub(OperationKind.Add, calcKind, a, b);
    }

    static Money subtract(ValueKind calcKind, Money a, Money b) throws ValidationException {
        return addSub(OperationKind.Subtract, calcKind, a, b);
    }

    /**
     * Invalid operands are not an error here; they simply yield INVALID. For a non-finite sum the
     * cases are tried in order: an infinite sum is reported as Overflow, differing units throw
     * ConformabilityException, and infinities of opposite sign give InvalidOperation. Any other
     * outcome is treated as impossible.
     */
    static Quantity add(ValueKind calcKind, Quantity a, Quantity b) throws ValidationException {
        if (a.isInvalid() || b.isInvalid()) {
            return Quantity.INVALID;
        }

        Quantity res = a.add(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = ErrorCode.Overflow;
            }
            else if (a.getUnit() != b.getUnit()) {
                throw new ConformabilityException(calcKind, OperationKind.Add, a.getUnit(), b.getUnit());
            }
            else if (a.isInfinite() && b.isInfinite() && a.isPositive() != b.isPositive()) {
                rc = ErrorCode.InvalidOperation;
            }
            else {
                throw new AssertionError();
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Add);
        }
        return res;
    }

    /**
     * A NaN operand is returned as it is, a's when both are NaN, without an exception. Otherwise
     * an infinite product is Overflow, and zero times infinity is InvalidOperation. The Money and
     * Quantity multiply overloads below follow the same scheme, returning INVALID for invalid
     * operands.
     */
    static Decimal64 multiply(ValueKind calcKind, Decimal64 a, Decimal64 b) throws ValidationException {
        if (a.isNaN() || b.isNaN()) {
            return a.isNaN() ? a : b;
        }

        Decimal64 res = a.multiply(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = ErrorCode.Overflow;
            }
            else if (a.isZero() && b.isInfinite() || a.isInfinite() && b.isZero()) {
                rc = ErrorCode.InvalidOperation;
            }
            else {
                throw new AssertionError();
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Multiply);
        }
        return res;
    }

    static Money multiply(ValueKind calcKind, Money a, Percentage b) throws ValidationException {
        if (a.isInvalid() || b.isInvalid()) {
            return Money.INVALID;
        }

        Money res = a.multiply(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = ErrorCode.Overflow;
            }
            else if (a.isZero() && b.isInfinite() || a.isInfinite() && b.isZero()) {
                rc = ErrorCode.InvalidOperation;
            }
            else {
                throw new AssertionError();
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Multiply);
        }
        return res;
    }

    static Money multiply(ValueKind calcKind, Money a, Decimal64 b) throws ValidationException {
        if (a.isInvalid() || b.isNaN()) {
            return Money.INVALID;
        }

        Money res = a.multiply(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = ErrorCode.Overflow;
            }
            else if (a.isZero() && b.isInfinite() || a.isInfinite() && b.isZero()) {
                rc = ErrorCode.InvalidOperation;
            }
            else {
                throw new AssertionError();
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Multiply);
        }
        return res;
    }

    static Quantity multiply(ValueKind calcKind, Quantity a, Decimal64 b) throws ValidationException {
        if (a.isInvalid() || b.isNaN()) {
            return Quantity.INVALID;
        }

        Quantity res = a.multiply(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = ErrorCode.Overflow;
            }
            else if (a.isZero() && b.isInfinite() || a.isInfinite() && b.isZero()) {
                rc = ErrorCode.InvalidOperation;
            }
            else {
                throw new AssertionError();
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Multiply);
        }
        return res;
    }

    /**
     * Dividing money by money yields a Percentage. An infinite result is DivisionByZero when b is
     * zero and Overflow otherwise. A NaN result is blamed first on differing currencies, then on a
     * zero divisor, then on infinity divided by infinity. Comparing currencies with != works
     * because java.util.Currency keeps one instance per currency.
     */
    static Percentage divide(ValueKind calcKind, Money a, Money b) throws ValidationException {
        if (a.isInvalid() || b.isInvalid()) {
            return Percentage.INVALID;
        }

        Percentage res = a.divide(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = b.isZero() ? ErrorCode.DivisionByZero : ErrorCode.Overflow;
            }
            else {
                Currency ca = a.getCurrency();
                Currency cb = b.getCurrency();
                if (ca != cb) {
                    throw new CurrencyException(calcKind, ErrorCode.CurrencyMismatch, OperationKind.Divide, ca, cb);
                }
                else if (b.isZero()) {
                    rc = ErrorCode.DivisionByZero;
                }
                else if (a.isInfinite() && b.isInfinite()) {
                    rc = ErrorCode.InvalidOperation;
                }
                else {
                    throw new AssertionError();
                }
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Divide);
        }
        return res;
    }

    /**
     * The ratio of two quantities is a plain Decimal64. For a NaN result, units that
     * Quantity.isConvertible rejects are reported before the zero-divisor and infinity cases, as a
     * ConformabilityException.
     */
    static Decimal64 divide(ValueKind calcKind, Quantity a, Quantity b) throws ValidationException {
        if (a.isInvalid() || b.isInvalid()) {
            return Decimal64.NaN;
        }

        Decimal64 res = a.divide(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = b.isZero() ? ErrorCode.DivisionByZero : ErrorCode.Overflow;
            }
            else {
                UnitOfMeasure ua = a.getUnit();
                UnitOfMeasure ub = b.getUnit();
                if (!Quantity.isConvertible(ua, ub)) {
                    throw new ConformabilityException(calcKind, OperationKind.Divide, ua, ub);
                }
                else if (b.isZero()) {
                    rc = ErrorCode.DivisionByZero;
                }
                else if (a.isInfinite() && b.isInfinite()) {
                    rc = ErrorCode.InvalidOperation;
                }
                else {
                    throw new AssertionError();
                }
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Divide);
        }
        return res;
    }

    /**
     * Uses the same classification as the Money/Money divide but has no currency check, because
     * the divisor carries no currency.
     */
    static Money divide(ValueKind calcKind, Money a, Decimal64 b) throws ValidationException {
        if (a.isInvalid() || b.isNaN()) {
            return Money.INVALID;
        }

        Money res = a.divide(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = b.isZero() ? ErrorCode.DivisionByZero : ErrorCode.Overflow;
            }
            else {
                if (b.isZero()) {
                    rc = ErrorCode.DivisionByZero;
                }
                else if (a.isInfinite() && b.isInfinite()) {
                    rc = ErrorCode.InvalidOperation;
                }
                else {
                    throw new AssertionError();
                }
            }
            throw new ArithmeticOperationException(calcKind, rc, OperationKind.Divide);
        }
        return res;
    }

    /**
     * convertTo reports failure through its result: an invalid result means the units cannot be
     * converted (ConformabilityException), and any other non-finite result is reported as
     * Overflow.
     */
    static Quantity convert(ValueKind calcKind, Quantity that, UnitOfMeasure to) throws ValidationException {
        if (that.isInvalid()) {
            return Quantity.INVALID;
        }

        Quantity res = that.convertTo(to);
        if (res.isFinite()) {
            return res;
        }
        if (res.isInvalid()) {
            throw new ConformabilityException(calcKind, OperationKind.UnitConversion, that.getUnit(), to);
        }
        throw new ArithmeticOperationException(calcKind, ErrorCode.Overflow, OperationKind.UnitConversion);
    }

    /**
     * For callers that do not propagate exceptions: any ValidationException, including a currency
     * mismatch, collapses to Money.INVALID, and CondValue is used as the calculation kind.
     */
    static Money remainder(ItemCondition cond, Money a, Money b) {
        try {
            return remainder(cond.getPricingProcedure(), cond.getConditionType(), ValueKind.CondValue, a, b);
        }
        catch (ValidationException e) {
            return Money.INVALID;
        }
    }

    static Money remainder(ItemCondition cond, ValueKind calcKind, Money a, Money b) throws ValidationException {
        return remainder(cond.getPricingProcedure(), cond.getConditionType(), calcKind, a, b);
    }

    static Money remainder(AggregateCondition cond, ValueKind calcKind, Money a, Money b) throws ValidationException {
        return remainder(cond.getPricingProcedure(), cond.getConditionType(), calcKind, a, b);
    }

    static Money remainder(ConditionGroup cond, ValueKind calcKind, Money a, Money b) throws ValidationException {
        return remainder(cond.getPricingProcedure(), cond.getConditionType(), calcKind, a, b);
    }

    // Returns the negated remainder of a by b, according to the condition type's rounding rule.
    private static Money remainder(PricingProcedure proc, ConditionType cnt, ValueKind calcKind, Money a, Money b)
            throws ValidationException {
        Currency ca = a.getCurrency();

        // A zero step means there is no rounding grid, so the difference is zero in a's currency.
        // Because this test comes before the currency test, a zero b in another currency is
        // accepted.
        if (b.isZero()) {
            return Money.zero(ca);
        }

        Currency cb = b.getCurrency();
        if (ca != cb) {
            throw new CurrencyException(calcKind, ErrorCode.CurrencyMismatch, OperationKind.Remainder, cb, ca);
        }

        Decimal64 d = a.getValue();
        Decimal64 e = b.getValue();
        Decimal64 f;
        switch (cnt.getRoundingRule()) {
            case RoundToNearest:
                // remainder is the IEEE 754 remainder, whose quotient is rounded to nearest with
                // ties to even. For d = 10.25 and e = 0.10 the quotient 102.5 goes to 102 and f =
                // 0.05, so the negated result would round a down to 10.20.
                f = d.remainder(e);
                RoundingMode halfWayRndMode = proc.getHalfWayRoundingMode();
                // For a half-up procedure, a tie in which f has the same sign as d is returned
                // without negation. In the example, 0.05 is returned and a rounds up to 10.30. For
                // 10.35 the tie already went to 104, giving f = -0.05 of opposite sign, so the
                // normal path yields +0.05 and 10.40.
                if (halfWayRndMode == RoundingMode.HALF_UP && f.isSignMinus() == d.isSignMinus()
                        && f.abs().add(f.abs()).isEqual(e)) {
                    return new Money(f, ca);
                }
                break;
            case RoundUp:
                // For d = 10.23 and e = 0.10, modulo gives 0.03 and subtracting e gives -0.07, so
                // the negated result 0.07 lifts a to 10.30. A zero modulo is left at zero, so an
                // exact multiple stays unchanged.
                f = d.modulo(e);
                if (!f.isZero()) {
                    f = f.subtract(e);
                }
                break;
            case RoundDown:
                // For d = 10.23 and e = 0.10, f = 0.03 and the negated result -0.03 brings a down
                // to 10.20.
                f = d.modulo(e);
                break;
            default:
                throw new AssertionError();
        }
        // Adding the returned amount to a gives the rounded amount. A non-finite f is reported as
        // Overflow when infinite and as InvalidOperation otherwise.
        if (f.isFinite()) {
            return new Money(f.negate(), ca);
        }
        ErrorCode rc;
        if (f.isInfinite()) {
            rc = ErrorCode.Overflow;
        }
        else {
            rc = ErrorCode.InvalidOperation;
        }
        throw new ArithmeticOperationException(calcKind, rc, OperationKind.Remainder);
    }

    /**
     * Subtraction is done as addition of the negated b, so both operations share one error
     * classification. A NaN sum is blamed first on differing currencies, then on infinities of
     * opposite sign, and the sign test uses the already negated b.
     */
    private static Money addSub(OperationKind op, ValueKind calcKind, Money a, Money b) throws ValidationException {
        assert op == OperationKind.Add || op == OperationKind.Subtract;

        if (a.isInvalid() || b.isInvalid()) {
            return Money.INVALID;
        }

        if (op == OperationKind.Subtract) {
            b = b.negate();
        }

        Money res = a.add(b);
        if (!res.isFinite()) {
            ErrorCode rc;
            if (res.isInfinite()) {
                rc = ErrorCode.Overflow;
            }
            else {
                Currency ca = a.getCurrency();
                Currency cb = b.getCurrency();
                if (ca != cb) {
                    throw new CurrencyException(calcKind, ErrorCode.CurrencyMismatch, op, ca, cb);
                }
                else if (a.isInfinite() && b.isInfinite() && a.isPositive() != b.isPositive()) {
                    rc = ErrorCode.InvalidOperation;
                }
                else {
                    throw new AssertionError();
                }
            }
            throw new ArithmeticOperationException(calcKind, rc, op);
        }
        return res;
    }

    private Util() {
    }
}
