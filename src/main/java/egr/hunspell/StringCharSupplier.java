package egr.hunspell;

import egr.generic.CharSupplier;

final class StringCharSupplier
    implements CharSupplier
{
    StringCharSupplier(String str) {
        m_str = str;
        m_end = str.length();
    }

    // CharSupplier

    @Override
    public char getAsChar() {
        return m_idx < m_end ? m_str.charAt(m_idx++) :'\uffff';
    }

    private final String  m_str;
    private final int     m_end;
    private int           m_idx;
}
