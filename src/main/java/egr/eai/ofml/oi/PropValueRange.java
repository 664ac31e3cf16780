/*
 * Describes a numeric interval of Decimal64 values with optional lower and upper bounds and an
 * optional step size. The constructor checks the invariants and throws on any violation, so every
 * constructed instance satisfies them. equals and hashCode compare all three parts null-safely,
 * and a missing part counts as null on both sides.
 */
package egr.eai.ofml.oi;

import egr.epr.ieee754.Decimal64;

import java.util.Locale;
import java.util.Objects;

public final class PropValueRange {


    private final Decimal64 m_lowerBound;
    private final Decimal64 m_upperBound;
    private final Decimal64 m_stepSize;

    
    /**
     * A range without a step size.
     */
    public PropValueRange(Decimal64 lowerBound, Decimal64 upperBound) {
        this(lowerBound, upperBound, null);
    }
    
    
    public PropValueRange(Decimal64 lowerBound, Decimal64 upperBound, Decimal64 stepSize) {
        
        // At least one bound is required, but either may be null on its own; for example, lower 0
        // with a null upper bound is accepted.
        if (lowerBound == null && upperBound == null) {
            throw new IllegalArgumentException("range must have lower or upper bound (or both)");
        }
        
        if (lowerBound != null && !lowerBound.isFinite()) {
            throw new IllegalArgumentException("(lower) bound must be finite");
        }
        if (upperBound != null && !upperBound.isFinite()) {
            throw new IllegalArgumentException("(upper) bound must be finite");
        }
        
        // The comparison is strict, so equal bounds such as 5 and 5 form a valid single-value
        // range, while 6 over 5 is rejected.
        if (lowerBound != null && upperBound != null && lowerBound.isGreater(upperBound)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "lower bound (%s) of range is greater than upper bound (%s)",
                    lowerBound, upperBound));
        }
        
        // A step size is accepted only together with a lower bound and must be finite and strictly
        // positive, so 0.5 passes while 0 or -1 throw.
        if (stepSize != null) {
            if (lowerBound == null) {
                throw new IllegalArgumentException("step size requires lower bound");
            }
            
            if (!stepSize.isFinite()) {
                throw new IllegalArgumentException("step size must be finite");
            }
            if (stepSize.isZero()) {
                throw new IllegalArgumentException("step size must not be zero");
            }
            if (stepSize.isSignMinus()) {
                throw new IllegalArgumentException("step size must not be negative");
            }
        }
        
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
        m_stepSize = stepSize;
    }
    
    
    @Override
    public String toString() {
        // Missing parts print as null, so a range with only a lower bound ends in ", null, null]".
        return String.format(Locale.ROOT, "[%s, %s, %s]", m_lowerBound, m_upperBound, m_stepSize);
    }
    
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PropValueRange)) {
            return false;
        }
        PropValueRange range = (PropValueRange) other;
        return Objects.equals(m_lowerBound, range.m_lowerBound) &&
               Objects.equals(m_upperBound, range.m_upperBound) &&
               Objects.equals(m_stepSize, range.m_stepSize);
    }
    
    
    @Override
    public int hashCode() {
        // Combines the parts with factor 23 and seed 3; with all parts null it yields
        // 23*(23*(23*3+0)+0)+0 = 36501.
        return 23*(23*(23*3+Objects.hashCode(m_lowerBound))+Objects.hashCode(m_upperBound))+Objects.hashCode(m_stepSize);
    }


    public Decimal64 getLowerBound() {
        return m_lowerBound;
    }
    
    public Decimal64 getUpperBound() {
        return m_upperBound;
    }
    
    public Decimal64 getStepSize() {
        return m_stepSize;
    }
}
