/*
 * Static IEEE rounding helpers rint, ceil and floor, each delegating to the matching rounding
 * method of the value; the class cannot be instantiated.
 */
package egr.epr.ieee754;

public
class IEEEMath {
    //region Constructors

    private
    IEEEMath() {
    }

    //endregion

    //region Static methods

    static <T extends FloatingPointNumber<T>>
    T rint(T value) {
        return value.roundHalfEven();
    }

    static <T extends FloatingPointNumber<T>>
    T ceil(T value) {
        return value.roundCeiling();
    }

    static <T extends FloatingPointNumber<T>>
    T floor(T value) {
        return value.roundFloor();
    }

    //endregion Static methods
}
