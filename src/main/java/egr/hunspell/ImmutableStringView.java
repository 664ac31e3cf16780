/*
 * A StringView that refuses in-place changes: prefix removal, suffix removal and setChars all
 * throw. substring returns a new view over the same array, with its offsets shifted by m_start.
 */
package egr.hunspell;

import java.util.Arrays;

@SuppressWarnings("unused")
final class ImmutableStringView extends StringView
{
    ImmutableStringView()
    {
    }

    ImmutableStringView(char[] data)
    {
        super(data);
    }

    ImmutableStringView(char[] data, int start, int end)
    {
        super(data, start, end);
    }

    ImmutableStringView(char[] data, int start, int end, CharUnaryOperator conv)
    {
        // Copying the range first keeps the conversion from altering the caller's array.
        super(Arrays.copyOfRange(data, start, end));
        transform(conv);
    }

    ImmutableStringView(String value)
    {
        this(value.toCharArray());
    }

    ImmutableStringView(String value, CharUnaryOperator conv)
    {
        // toCharArray yields a fresh array, so converting it in place touches no other data.
        this(value.toCharArray());
        transform(conv);
    }

    @Override
    ImmutableStringView substring(int start, int end)
    {
        assert start >= 0 && start <= end && end <= length();
        return new ImmutableStringView(m_data, m_start + start, m_start + end);
    }

    @Override
    StringView removePrefix(int length)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    StringView removeSuffix(int length)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    ImmutableStringView asImmutableView()
    {
        return this;
    }

    @Override
    void setChars(char[] s, int start, int end)
    {
        throw new UnsupportedOperationException();
    }

    private void transform(CharUnaryOperator conv)
    {
        final char[] data = m_data;
        int i = m_start;
        int end = m_end;
        while (i < end)
            data[i] = conv.applyAsChar(data[i++]);
    }

    static final ImmutableStringView EMPTY = new ImmutableStringView();
}
