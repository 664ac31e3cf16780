package egr.hunspell;

import egr.generic.CharSupplier;

final class ReverseStringCharSupplier
    implements CharSupplier
{
    ReverseStringCharSupplier(String str) {
        m_str = str;
        m_end = 0;
        m_idx = str.length();
    }

    // CharSupplier

    @Override
    public char getAsChar() {
        return m_idx > m_end ? m_str.charAt(--m_idx) :'\uffff';
    }

    private final String m_str;
    private final int    m_end;
    private int          m_idx;
}
