package egr.generic;

/**
 * Mutable sequence of bytes from which a byte string can be formed.
 * 
 * Instances of class <i>ByteStringBuilder</i> are initially empty.
 * A sequence of bytes (or characters) can be {@link #append}ed to the
 * <i>ByteStringBuilder</i> instance.
 * The contents of the instance can be returned as a byte string
 * {@linkplain #toByteString() object of type <code>byte[]</code>}.
 * 
 * Class <i>ByteStringBuilder</i> does not have a {@code clear()} method,
 * but an instance can be reused by forming its byte string
 * (or by any other means) and then setting it to a new, empty 
 * <i>ByteStringBuilder</i>. Code typically looks like this:
 * {@snippet :
 * ByteStringBuilder bb = new ByteStringBuilder();
 * // Accumulates byte strings.
 * for (/* iteration over sequence of byte strings *\/) {
 *     byte[] s = ... // Next byte string
 *     bb.append(s);
 * }
 * byte[] s = bb.toByteString(); // Byte string of accumulated contents
 * bb = new ByteStringBuilder(); // Contents of bb are reset
 * }
 * 
 * @see StringBuilder
 */
public class ByteStringBuilder {
    /**
     * Creates and returns a ByteStringBuilder whose initial contents are 
     * empty.
     */
    public ByteStringBuilder() {
        // Capacity is never below 16, so the doubling in append(byte) always grows a full buffer,
        // for example from 16 to 32.
        m_buf = new byte[16];
        m_len = 0;
    }
    
    /**
     * Creates and returns a ByteStringBuilder whose initial capacity is 
     * {@code capacity} bytes and whose initial contents are empty.
     */
    public ByteStringBuilder(int capacity) {
        // Requests below 16 are raised to 16, so 4 gives a 16-byte buffer.
        if (capacity <= 0) throw new IllegalArgumentException("capacity");
        m_buf = new byte[Math.max(capacity, 16)];
        m_len = 0;
    }
    
    /**
     * Creates and returns a ByteStringBuilder whose initial contents are the 
     * byte sequence in {@code bs}.
     */
    public ByteStringBuilder(byte[] bs) {
        // Null and empty arrays both give an empty builder. m_buf is always a new array, never bs
        // itself.
        if (bs == null || bs.length == 0) {
            m_buf = new byte[16];
            m_len = 0;
        } else {
            m_buf = new byte[Math.max(bs.length, 16)];
            ByteStrings.copy(/*src*/bs, /*src_start*/0,
                             /*dst*/m_buf, /*dst_start*/0, m_len = bs.length);
        }
    }
    
    /**
     * Returns a newly created byte array containing this builder's contents as 
     * a byte string. 
     */
    public byte[] toByteString() {
        // The result is a new array of exactly m_len bytes, zero-length when empty, and later
        // appends do not change it.
        byte[] bs = new byte[m_len];
        ByteStrings.copy(/*src*/m_buf, /*src_start*/0,
                         /*dst*/bs, /*dst_start*/0, m_len);
        return bs;
    }
    
    /**
     * Appends the specified byte to this character sequence. The expanded 
     * sequence has 1 more byte than the original sequence. Returns this.
     */
    public ByteStringBuilder append(byte b) {
        // Growth happens only when the buffer is full. At that point m_len equals the capacity, so
        // this doubles it.
        if (m_len + 1 > m_buf.length) {
            ensureCapacity(m_len * 2);
        }
        m_buf[m_len++] = b;
        return this;
    }

    /**
     * Appends the specified char to this character sequence as an unsigned
     * 7-bit byte. The expanded sequence has 1 more byte than the original
     * sequence. If the character is greater than 127 (0x7F), throws 
     * IllegalArgumentException; otherwise, returns this.
     */
    public ByteStringBuilder append(char c) {
        // The mask 0xFF80 rejects every char above 0x7F. Values 0 to 127 fit in a byte as
        // non-negative numbers.
        if ((c & (char)0xFF80) != 0)
            throw new IllegalArgumentException("c");
        return append((byte)c);
    }
    
    /**
     * Appends the specified array of bytes to this character sequence. If s is 
     * a byte array of length n, this character sequence is expanded by n bytes. 
     * The last n bytes of the new sequence are those of the argument, in
     * order. Returns this.
     */
    public ByteStringBuilder append(byte[] bs) {
        // Growth takes the larger of the needed length and double the capacity. With capacity 16
        // and length 10, appending 30 bytes gives 40, and appending 10 bytes gives 32.
        int new_len = m_len + bs.length;
        if (new_len > m_buf.length) {
            ensureCapacity(Math.max(new_len, /*cap*/m_buf.length * 2));
        }
        ByteStrings.copy(/*src*/bs, /*src_start*/0,
                         /*dst*/m_buf, /*dst_start*/m_len, bs.length);
        m_len = new_len;
        return this;
    }

    /**
     * Appends n bytes of the specified array of bytes to this character 
     * sequence. If s is a byte array, this character sequence is expanded by n 
     * bytes. The range of bytes in s from start to start + n is appended, in
     * order. Throws IndexOutOfBoundsException unless start &gt;= 0 and n 
     * &gt;= 0 and start + n &lt;= s.length. Returns this.
     */
    public ByteStringBuilder append(byte[] bs, int start, int n) {
        // The range is checked before anything is written, so an out-of-range call leaves the
        // contents unchanged.
        if (start >= 0 && n >= 0 && start + n <= bs.length) {
            int new_len = m_len + n;
            if (new_len > m_buf.length) {
                ensureCapacity(Math.max(new_len, /*cap*/m_buf.length * 2));
            }
            ByteStrings.copy(/*src*/bs, /*src_start*/start,
                                /*dst*/m_buf, /*dst_start*/m_len, n);
            m_len = new_len;
        } else throw new IndexOutOfBoundsException();
        return this;
    }

    /**
     * Appends String as byte string to this byte sequence. If s is a String of 
     * length n, this byte sequence is expanded by n bytes. The last n bytes
     * of the new sequence are those of the characters of the argument, in
     * order; each character must be a 7-bit character represented 
     * as an unsigned byte. Returns this.
     */
    public ByteStringBuilder append(String str) {
        int n = str.length();
        // Capacity is ensured before any char is checked. The buffer may therefore grow even when
        // a later char makes the call throw.
        int new_len = m_len + n;
        if (new_len > m_buf.length) {
            ensureCapacity(Math.max(new_len, /*cap*/m_buf.length * 2));
        }
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            if ((c & (char)0xFF80) != 0)
                throw new IllegalArgumentException("str");
            // Bytes go to m_len + i, and m_len moves only after the whole string passes. A
            // rejected char thus leaves the contents unchanged.
            m_buf[m_len + i] = (byte)c;
        }
        m_len = new_len;
        return this;
    }

    /**
     * Ensures that the capacity of the internal byte array is at least equal 
     * to cap. If cap is larger than the current capacity, the capacity is 
     * changed to cap; otherwise, the capacity and buffer size are unchanged.
     */
    public void ensureCapacity(int cap) {
        // Only the first m_len bytes are carried over. A cap at or below the current capacity,
        // including a negative one, does nothing.
        if (cap > m_buf.length) {
            byte[] buf = new byte[cap];
            ByteStrings.copy(/*src*/m_buf, /*src_start*/0,
                             /*dst*/buf, /*dst_start*/0, m_len);
            m_buf = buf;
        }
    }
    
    private byte[] m_buf;
    private int m_len;
}
