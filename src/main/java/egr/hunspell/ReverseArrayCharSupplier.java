package egr.hunspell;

import egr.generic.CharSupplier;

final class ReverseArrayCharSupplier
    implements CharSupplier
{
    ReverseArrayCharSupplier(char[] data, int start, int idx) {
        assert start >= 0 && idx >= 0 && idx <= data.length - start;
        m_data = data;
        m_end = start;
        m_idx = start + idx;
    }

    // CharSupplier

    @Override
    public char getAsChar() {
        return m_idx > m_end ? m_data[--m_idx] :'\uffff';
    }

    private final char[] m_data;
    private final int    m_end;
    private int          m_idx;
}
