package egr.generic.gdr;

import egr.generic.NullArgumentException;

import java.nio.CharBuffer;

/**
 * A {@link String}-based {@link TextSource} implementation.
 */
public final class StringSource implements TextSource {

    private final CharBuffer m_buffer;
    private boolean m_decoding;
    

    /**
     * Instantiates a new {@code StringSource} decoding from the provided {@link String}.
     * 
     * @param str the string to decode from.
     * @throws NullArgumentException if {@code str == }{@code null}.
     */
    public StringSource(String str) {
        if (str == null)
            throw new NullArgumentException("str");
        // An empty string keeps no buffer, so beginDecoding returns null and never enters the
        // decoding state.
        m_buffer = str.isEmpty() ? null : CharBuffer.wrap(str);
    }


    @Override
    public boolean supportsRecordMarking() {
        return false;
    }


    @Override
    public CharBuffer beginDecoding() {
        if (m_decoding)
            throw new IllegalStateException();
        CharBuffer buffer = m_buffer;
        if (buffer != null)
            m_decoding = true;
        // The same buffer is reused and never rewound, so underflow and later decodings see only
        // what is left in it.
        return buffer;
    }


    @Override
    public CharBuffer underflow() {
        if (!m_decoding)
            throw new IllegalStateException();
        // Only this one buffer exists; once consumed, it is returned with nothing remaining.
        return m_buffer;
    }


    @Override
    public void endDecoding() {
        if (!m_decoding)
            throw new IllegalStateException();
        m_decoding = false;
    }

}
