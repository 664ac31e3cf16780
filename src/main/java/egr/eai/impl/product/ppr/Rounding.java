package egr.eai.impl.product.ppr;

import egr.epr.ieee754.Decimal64;

import java.math.RoundingMode;

/**
 * Applies to values in the half-open interval [min, max). Computes ((value + before) / prec)
 * rounded to an integer, times prec, plus after. Example: 12.34 with before 0, prec 0.5, HALF_UP
 * and after -0.01 gives 24.68, then 25, then 12.5, then 12.49.
 */
final class Rounding {

    private final RoundingMode m_mode;
    private final Decimal64 m_min,
                            m_max,
                            m_prec,
                            m_before,
                            m_after;


    Rounding(RoundingMode mode, Decimal64 min, Decimal64 max, Decimal64 prec, Decimal64 before, Decimal64 after) {
        assert mode != null;
        assert min != null;
        assert max != null;
        assert prec != null;
        assert before != null;
        assert after != null;

        m_mode = mode;
        m_min = min;
        m_max = max;
        m_prec = prec;
        m_before = before;
        m_after = after;
    }


    /**
     * 
     * @param value the value to apply the rounding to.
     * @return the value after applying the rounding or {@code null} if {@code value} is outside the rounding interval.
     */
    @SuppressWarnings("NumericOverflow")
    Decimal64 apply(Decimal64 value) {
        return value.isLess(m_min) || value.isGreaterEqual(m_max)
                    ? null : value.add(m_before).divide(m_prec).round(m_mode).multiply(m_prec).add(m_after);
    }
}
