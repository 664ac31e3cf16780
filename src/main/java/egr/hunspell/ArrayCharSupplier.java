package egr.hunspell;

import egr.generic.CharSupplier;

/**
 * Provides characters sequentially from an array of characters.
 */
final class ArrayCharSupplier implements CharSupplier
{
    //==========================================================================
    // METHODS

    @Override
    public char getAsChar()
    {
        return ( m_idx < m_end )
             ? m_data[m_idx++]
             : '\uffff';
    }

    //==========================================================================
    // VARIABLES

    private final char[] m_data;
    private int m_idx;
    private final int m_end;

    ArrayCharSupplier(char[] data, int start, int length)
    {
        assert start >= 0
            && length >= 0
            && length <= data.length-start;

        m_data = data;
        m_idx = start;
        m_end = start+length;
    }
}
