/*
 * Inclusive range of pricing procedure level numbers, stored as shorts because levels lie between
 * 1 and 999; the one-argument constructor makes a range holding a single level.
 */
package egr.eai.basket.pricing;

public class LevelRange {

    private final short m_from, m_to;

    public LevelRange(int level) {
        assert ((level >= IPricingProcedure.MIN_LEVEL) && (level <= IPricingProcedure.MAX_LEVEL));
        m_from = (short) level;
        m_to = (short) level;
    }

    public LevelRange(int from, int to) {
        assert ((from >= IPricingProcedure.MIN_LEVEL) && (from <= to) && (to <= IPricingProcedure.MAX_LEVEL));
        m_from = (short) from;
        m_to = (short) to;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(10);
        // Prints as "[from, to]", e.g. "[3, 5]".
        buf.append('[').append(m_from).append(", ").append(m_to).append(']');
        return buf.toString();
    }

    public final int getFrom() { return m_from; }
    public final int getTo() { return m_to; }

    /**
     * Both ends are inclusive: [3, 5] contains 3, 4 and 5 but not 6.
     */
    public final boolean contains(int levelNr) {
        return (levelNr >= m_from) && (levelNr <= m_to);
    }
}
