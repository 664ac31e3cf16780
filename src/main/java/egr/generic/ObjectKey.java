/*
 * Issues strictly increasing 64-bit keys from the nanosecond clock, shifted toward wall-clock
 * time. It converts keys to and from 16-digit hex text and a version 8, variant 2 UUID. The UUID
 * stores the timestamp bits around the fixed version and variant fields and fills the rest with
 * the complement of the low 58 bits, which fromBits checks on the way back.
 */
package egr.generic;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final
class ObjectKey implements Comparable<ObjectKey>, Serializable {
    private static final long serialVersionUID = 718357306849832402L;
    
    /**
     * Returns a new ObjectKey object.
     */
    public static ObjectKey newKey() {
        long current, last;
        
        // Retries until the compare-and-set succeeds, so concurrent callers each claim a distinct
        // raw value. Comparing the difference keeps this working for negative nanoTime values.
        // Example: with last 100 and nanoTime 100, current becomes 101.
        do {
            current = System.nanoTime();
            last = s_last.get();
            if (current-last <= 0) {
                current = last + 1;
            }
        } while (!s_last.compareAndSet(last, current));
        
        // s_offset is fixed once per class load, so keys do not follow later wall-clock changes.
        return new ObjectKey(current+s_offset);
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectKey)) {
            return false;
        }

        ObjectKey key = (ObjectKey)o;
        return m_timeStamp == key.m_timeStamp;
    }
    
    @Override
    public int hashCode() {
    	return Long.hashCode(m_timeStamp);
    }
    
    @Override
    public String toString() {
        long value = m_timeStamp;
        char[] text = new char[16];
        // Writes 16 lowercase hex digits from the right, zero-padded, so 255 prints as
        // 00000000000000ff, which fromString reads back.
        for (int i = 15; i >= 0; --i) {
            int digit = (int)(value & 0x0F);
            value >>>= 4;

            if (digit < 10) {
                digit += '0';
            }
            else {
                digit += 'a';
                digit -= 10;
            }
            
            text[i] = (char)digit;
        }

        return new String(text);
    }

    @Override
    public int compareTo(ObjectKey o) {
        // Unsigned, so key order matches the order of the fixed-width hex strings.
        return Long.compareUnsigned(m_timeStamp, o.m_timeStamp);
    }

    public String toUUIDString() {
        // UID genenrator 에서 가져온 timestamp 값으로 UUID[8] 의 형식을 가지는
        // 문자열을 만들어 반환한다.
        
        // Although UUID uses '-' in the middle of string,
        // hexadecimal decoding will not be affected.

        long value = m_timeStamp;

        // Built right to left: 12 hex digits of the complement's low 48 bits, then 3 holding
        // timestamp bits 0-1 above complement bits 48-57, a variant digit 8-b carrying bits 2-3, 3
        // digits of bits 4-15 after the version digit 8, then bits 16-31 and 32-63.
        int time_high = (int)(value >>> 32);
        int time_low = (int)value;
        int time_mid = time_low >>> 16;
        int hah_version = time_low >>> 4;
        long time_hah_variant = ~value;

        char[] chars = new char[36];

        int idx = encodeHex(chars, chars.length, time_hah_variant, 12);
        chars[--idx] = '-';
        idx = encodeHex(chars, idx, (time_low<<10) | (int)(time_hah_variant>>>48 & 0x03FF), 3);
        chars[--idx] = s_hexDigits[8 + (time_low>>2 & 0x03)];
        chars[--idx] = '-';
        idx = encodeHex(chars, idx, hah_version, 3);
        chars[--idx] = '8';
        chars[--idx] = '-';
        idx = encodeHex(chars, idx, time_mid, 4);
        chars[--idx] = '-';
        idx = encodeHex(chars, idx, time_high, 8);

        assert idx == 0;
        return new String(chars);
    }
    
    /**
     * Same layout as the string form. In msb, version 8 sits in bits 12-15 and timestamp bits 4-15
     * move down to 0-11. In lsb, the top two bits are 10, bits 58-61 hold timestamp bits 0-3, and
     * the complemented low 58 bits sit below.
     */
    public UUID toUUID() {
        long time = m_timeStamp;
        return new UUID(
            (time&0xFFFFFFFFFFFF0000L) | (0x8000) | ((time&0x0000FFF0)>>4),
            ((0x20L|(time&0x0000000F))<<58) | (~time&0x03FFFFFFFFFFFFFFL) );
    }

    /**
     * Accepts exactly 16 hex digits in either case with nothing after them; anything else throws.
     */
    public static ObjectKey fromString(String str) throws IllegalArgumentException {
        HexDecoder decoder = new HexDecoder(str);

        long time = decoder.decode(16, true);

        return new ObjectKey(time);
    }

    /**
     * Expects hex groups of 8, 4, 4, 4 and 12 digits, each but the last followed by a dash and the
     * last ending the string.
     */
    public static ObjectKey fromUUIDString(String str) throws IllegalArgumentException {
        // time_low, time_mid, version|time_hahversion, variant|time_hah
        HexDecoder decoder = new HexDecoder(str);

        long time_low = decoder.decode(8, false);
        long time_mid = decoder.decode(4, false);
        long time_hah_ver = decoder.decode(4, false);

        long variant_hah = decoder.decode(4, false);
        long hah = decoder.decode(12, true);

        long msb = time_low << 32 | time_mid << 16 | time_hah_ver;
        long lsb = variant_hah << 48 | hah;

        return fromBits(msb, lsb);
    }

    public static ObjectKey fromUUID(UUID uuid) throws IllegalArgumentException {
        return fromBits(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    private static ObjectKey fromBits(long msb, long lsb) throws IllegalArgumentException {
        if ( (int)(lsb>>>62) != 2 ) { // variant 2
            throw new IllegalArgumentException("variant 2 (OSF DCE) UUID format expected");
        }
        if ((int)msb<<16>>>28 != 8 ) { // version 8
            throw new IllegalArgumentException("version 8 (custom) UUID format expected");
        }
        
        // Undoes toUUID: bits 16-63 come from msb, bits 4-15 from msb's low 12 bits, and bits 0-3
        // from lsb bits 58-61.
        long time = (msb&0xFFFFFFFFFFFF0000L) | (msb<<4&0x0000FFF0L) | (lsb>>>58&0x0000000FL);
        // Zero only when lsb's low 58 bits are exactly the complement of the rebuilt time's, so a
        // UUID whose two copies disagree is rejected.
        long vec = ((time^~lsb) & 0x03FFFFFFFFFFFFFFL);

        if ( vec != 0 ) {
            throw new IllegalArgumentException("invalid object key UUID");
        }
        
        return new ObjectKey(time);
    }
    
    /*
     * Constructors and initializers.
     */
    private ObjectKey(long timeStamp) {
        m_timeStamp = timeStamp;
    }
    
    /**
     * Wall-clock nanoseconds minus the nanoTime reading; adding it to a later nanoTime gives
     * approximate epoch nanoseconds.
     */
    private static long computeOffset() {
        long systemMillis = System.currentTimeMillis();
        long nanos = System.nanoTime();
        
        return systemMillis*1000000L - nanos;
    }
    
    /*
     * Hex encoding helper
     * 
     */
    private static int encodeHex(char[] chars, int idx, long value, int count) {
        // Fills count digits ending just before idx, least significant first, and returns the
        // first written index; count must be at least 1.
        do {
            chars[--idx] = s_hexDigits[(int)value & 0x0F];
            value >>>= 4;
        } while (--count != 0);

        return idx;
    }

    private static int encodeHex(char[] chars, int idx, int value, int count) {
        do {
            chars[--idx] = s_hexDigits[value & 0x0F];
            value >>>= 4;
        } while ( --count != 0 );

        return idx;
    }

    private static final class HexDecoder {
        HexDecoder(String text) {
            m_str = text;
            m_len = text.length();
        }

        /**
         * Reads up to units hex digits from m_idx, stopping early at a non-hex character. The read
         * is valid only if all units were read and then the string ends (eol) or a dash follows,
         * which is skipped.
         */
        long decode(int units, boolean eol) throws IllegalArgumentException {
            long value = 0;

            final String str = m_str;
            final int len = m_len;

            int idx = m_idx;

            final int end = Math.min(idx+units, len);
            while ( idx < end ) {
                char ch = str.charAt(idx);
                int digit;

                if ( ch >= '0' && ch <= '9' ) {
                    digit = ch - '0';
                }
                else if ( ch >= 'a' && ch <= 'f' ) {
                    digit = 10 + (ch - 'a');
                }
                else if ( ch >= 'A' && ch <= 'F' ) {
                    digit = 10 + (ch - 'A');
                }
                else {
                    break;
                }

                value = value << 4 | digit;
                ++idx;
                --units;
            }

            boolean validEnd;

            if ( units != 0 ) {
                validEnd = false;
            }
            else if ( eol ) {
                validEnd = (idx == len);
            }
            else {
                validEnd = idx < len && str.charAt(idx) == '-';

                if ( validEnd ) {
                    ++idx;
                }
            }

            m_idx = idx;

            if ( !validEnd ) {
                throw new IllegalArgumentException("invalid UUID string");
            }

            return value;
        }

        private final String m_str;
        private final int m_len;

        private int m_idx;
    }
    
    /*
     * Member variables for ObjectKey
     */
    private static final AtomicLong s_last = new AtomicLong();
    
    private final long m_timeStamp;

    private static final long s_offset = computeOffset();

    private static final char[] s_hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
                                            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
