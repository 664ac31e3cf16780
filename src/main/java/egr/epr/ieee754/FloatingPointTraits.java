/*
 * Bundles the limiting values and integer parameters of one FloatingPointNumber type, fixed at
 * construction and exposed as public final fields. The Class token is kept so that cast can hand
 * the same object out under its own type parameter.
 */
package egr.epr.ieee754;

public final
class FloatingPointTraits<T extends FloatingPointNumber<T>> {
    //region Fields

    private final Class<T> m_type;

    //endregion

    //region Constructors

    FloatingPointTraits(Class<T> type, T MIN_VALUE, T MIN_NORMAL, T MAX_VALUE,
                        T NEGATIVE_INFINITY, T POSITIVE_INFINITY, T NaN,
                        int RADIX, int PRECISION,
                        int DIGITS, int MAX_DIGITS,
                        int MIN_EXPONENT, int MAX_EXPONENT) {
        m_type = type;

        this.MIN_VALUE = MIN_VALUE;
        this.MIN_NORMAL = MIN_NORMAL;
        this.MAX_VALUE = MAX_VALUE;
        this.NEGATIVE_INFINITY = NEGATIVE_INFINITY;
        this.POSITIVE_INFINITY = POSITIVE_INFINITY;
        this.NaN = NaN;
        this.RADIX = RADIX;
        this.PRECISION = PRECISION;
        this.DIGITS = DIGITS;
        this.MAX_DIGITS = MAX_DIGITS;
        this.MIN_EXPONENT = MIN_EXPONENT;
        this.MAX_EXPONENT = MAX_EXPONENT;
    }

    //endregion Constructors

    //region Instance methods

    @SuppressWarnings("unchecked")
    <S extends FloatingPointNumber<S>> FloatingPointTraits<S> cast(Class<S> type) {
        // Returns this object retyped only when the requested class is the exact class it was
        // built for; any other class gives null, so the unchecked cast never mixes types.
        return m_type == type ? (FloatingPointTraits<S>)this : null;
    }

    //endregion Instance methods

    //region Constants

    public final T MIN_VALUE;

    public final T MIN_NORMAL;

    public final T MAX_VALUE;

    public final T NEGATIVE_INFINITY;

    public final T POSITIVE_INFINITY;

    public final T NaN;

    public final int RADIX;

    public final int PRECISION;

    public final int DIGITS;

    public final int MAX_DIGITS;

    public final int MIN_EXPONENT;

    public final int MAX_EXPONENT;

    //endregion Constants
}
