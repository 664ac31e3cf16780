package egr.epr.ieee754;

/**
 * {@code FPClass} describes the class of a floating-point number.
 */
public enum FPClass {
    /**
     * Declared from most negative to most positive with NaN last, so the ordinal order follows the
     * numeric order.
     */
    NegativeInfinity,
    NegativeNormal,
    NegativeSubnormal,
    NegativeZero,
    PositiveZero,
    PositiveSubnormal,
    PositiveNormal,
    PositiveInfinity,
    NaN
}
