/*
 * Identifies a line of a pricing procedure by level, counter and its index among the procedure's
 * lines, plus a multi-result flag; subclasses supply the owning procedure and the derived keys.
 * Equality is identity, so two keys with the same numbers differ unless they are one object, while
 * ordering follows the line index.
 */
package egr.eai.basket.pricing;

public abstract class LineKey implements Comparable<LineKey> {

    public static String toString(int level, int counter) {
        // E.g. level 10 and counter 2 give "<10, 2>".
        StringBuilder buf = new StringBuilder(9);
        return buf.append('<').append(level).append(", ").append(counter).append('>').toString();
    }

    private final short m_level;
    private final short m_counter;
    private final short m_lineIdx; // line index in the pricing procedure
    private final boolean m_isMultiResult;

    protected LineKey(int level, int counter, int lineIdx, boolean isMultiResult) {
        assert (IPricingProcedure.MIN_LEVEL <= level && level <= IPricingProcedure.MAX_LEVEL);
        assert (IPricingProcedure.MIN_COUNTER <= counter && counter <= IPricingProcedure.MAX_COUNTER);
        // Level and counter fit a short through their 999 bounds; the line index is checked
        // against Short.MAX_VALUE so the cast keeps its value.
        assert (lineIdx >= 0 && lineIdx <= Short.MAX_VALUE);
        m_level = (short) level;
        m_counter = (short) counter;
        m_lineIdx = (short) lineIdx;
        m_isMultiResult = isMultiResult;
    }

    protected LineKey(LineKey other) {
        m_level = other.m_level;
        m_counter = other.m_counter;
        m_lineIdx = other.m_lineIdx;
        m_isMultiResult = other.m_isMultiResult;
    }

    @Override
    public final String toString() {
        return toString(m_level, m_counter);
    }

    @Override
    public final boolean equals(Object other) {
        return (this == other);
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public final int compareTo(LineKey other) {
        // Subtraction cannot overflow because both indices are non-negative shorts; the sign
        // orders keys by their position in the procedure.
        return m_lineIdx - other.m_lineIdx;
    }

    public final int getLevel() {
        return m_level;
    }

    public final int getCounter() {
        return m_counter;
    }

    public final int getLineIndex() {
        return m_lineIdx;
    }

    public final boolean isMultiResult() {
        return m_isMultiResult;
    }

    public abstract IPricingProcedure getPricingProcedure();

    public abstract LineKey getAggregateCalculationKey();

    public abstract LineKey next();

    public abstract LineKey withCounter(int counter) throws IllegalArgumentException;
}
