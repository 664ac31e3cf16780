package egr.epr;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;

/**
 * Host id.
 * <p>
 * The 80 bits of the host id hold five interleaved 16-bit fields:
 * <dl>
 *  <dt>Hostname hash:</dt>
 *  <dd>CRC-16 checked against the expected hash.</dd>
 *  <dt>Dongle id:</dt>
 *  <dd>32 bits split into a high and a low 16-bit field.</dd>
 *  <dt>Dongle type:</dt>
 *  <dd>16 bits to represent the dongle type and its flags.</dd>
 *  <dt>Checksum:</dt>
 *  <dd>CRC-16 of the four preceding fields.</dd>
 * </dl>
 * 
 * Given fact that each 5-bits of the data represented by a character among base-32 characters
 * (`123456789ABCDEFGHJKLMNPRSTUVWXYZ`), host id has 16 characters (16 * 5 = 80). It is split into
 * 4-character groups for better readability.
 */
public final class HostId implements Comparable<HostId> {
    /**
     * Byte length of the host id.
     */
    public static final int LENGTH = 10;

    /**
     * Always exactly LENGTH bytes, and the array itself never leaves the instance: get() clones it
     * and get(byte[]) copies it.
     */
    private final byte[] data = new byte[LENGTH];

    /**
     * Creates new host id having all bits set to zero.
     */
    public HostId() { }

    /**
     * Parameterized host id constructor.
     * 
     * @param value {@link #LENGTH} bytes long binary value of the host id
     */
    public HostId(byte[] value) { System.arraycopy(value, 0, data, 0, LENGTH); }

    //
    // java.lang overrides
    //

    /**
     * Returns a human readable form of the host id.
     * 
     * @return human readable form of the host id
     */
    @Override
    public String toString() { return formatString(); }

    /**
     * Compares this host id with the specified object for equality.
     * 
     * @param value the reference object with which to compare
     */
    @Override
    public boolean equals(Object value) {
        // instanceof also rejects null.
        if (!(value instanceof egr.epr.HostId))
            return false;
        else if (this == value)
            return true;

        var hid = (egr.epr.HostId) value;
        // All ten bytes take part, matching the Arrays.hashCode used in hashCode.
        for(int i = 0; i < LENGTH; ++i)
            if (data[i] != hid.data[i])
                return false;

        return true;
    }

    /**
     * Returns a hash code value for this host id.
     * 
     * @return hash code value for this host id
     */
    @Override
    public int hashCode() {
        // This agrees with equals, since both look only at the ten data bytes.
        return Arrays.hashCode(data);
    }

    //
    // java.lang.Comparable<> implementation.
    //

    /**
     * Compares this host id against the specified host id for order.
     * 
     * @param obj host id to compare with
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to,
     *         or greater than the specified object
     */
    @Override
    public int compareTo(egr.epr.HostId obj) {
        if (this == obj)
            return 0;

        // Bytes compare unsigned in lexicographic order, so 0x80 sorts after 0x7F. Each difference
        // stays within -255..255, so the subtraction cannot overflow.
        for(int i = 0; i < LENGTH; ++i) {
            int form = Byte.toUnsignedInt(data[i]) - Byte.toUnsignedInt(obj.data[i]);
            if (form != 0)
                return form;
        }

        return 0;
    }

    //
    // Access
    //

    /**
     * Returns binary value of the host id.
     * 
     * @return binary value of the host id
     */
    public byte[] get() { return data.clone(); }

    /**
     * Extracts binary value of the host id to the specified buffer.
     * 
     * @param buf the buffer
     * @return specified buffer
     */
    public byte[] get(byte[] buf) {
        // buf must hold at least LENGTH bytes. Only the first LENGTH are written, and the same
        // array is returned.
        System.arraycopy(data, 0, buf, 0, LENGTH);
        return buf;
    }

    /**
     * Returns the {@link DongleType} value stored in the host id.
     * 
     * @return {@code DongleType} value
     * @exception InvalidHostIdException if checksum of the packed fields does not match
     * @exception NoDongleHostIdException if the hostname hash does not match
     * @throws EPRException if the host id can't be decoded
     */
    public DongleType getDongleType() throws EPRException {
        // The checksum is checked before the hash, so corrupted data is reported as
        // InvalidHostIdException rather than as a hash mismatch.
        var dongle = split();
        validate(dongle);
        validateDongle(dongle);
        // Field 3 carries the combined type and flags. The package-private constructor stores it
        // without checks.
        return new DongleType((short) dongle[3]);
    }

    /**
     * Returns dongle ID value stored in dongle host ID.
     * 
     * @return dongle ID
     * @exception InvalidHostIdException if checksum of the packed fields does not match
     * @exception NoDongleHostIdException if the hostname hash does not match
     * @throws EPRException if the host id can't be decoded
     */
    public int getDongleId() throws EPRException {
        var dongle = split();
        validate(dongle);
        validateDongle(dongle);
        // The low half is masked so its sign extension cannot overwrite the high half, and the
        // high half's sign bits are shifted out. Example: 0x1234 and (short) 0x8001 give
        // 0x12348001.
        return (dongle[1] << 16) | (dongle[2] & 0xffff);
    }

    /**
     * Returns human-readable form of the host id.
     * 
     * @return human-readable form of the host id
     */
    public String formatString() {
        // 16 digits plus 3 dashes, in groups of four. The dashes land at indexes 4, 9 and 14.
        char[] text = new char[16 + 3];
        for(int p = 0, bp = 0; p < text.length; ++p) {
            // A dash slot consumes no bits. p steps past it before the digit is written.
            if ((p + 1) % 5 == 0)
                text[p++] = '-';
            int bnd = bp / 8;
            int bit = bp % 8;
            int v = 0;
            // Each digit takes five bits, most significant first, starting at bit bp. Offsets 4 to
            // 7 straddle two bytes. The last digit starts at bit 75 (byte 9, offset 3), so bnd + 1
            // never reaches index 10.
            switch (bit) {
                case 0: v =  (data[bnd] & 0xf8) >> 3; break;
                case 1: v =  (data[bnd] & 0x7c) >> 2; break;
                case 2: v =  (data[bnd] & 0x3e) >> 1; break;
                case 3: v =   data[bnd] & 0x1f      ; break;
                case 4: v = ((data[bnd     ] & 0x0f) << 1) | ((data[bnd + 1] & 0x80) >> 7); break;
                case 5: v = ((data[bnd     ] & 0x07) << 2) | ((data[bnd + 1] & 0xc0) >> 6); break;
                case 6: v = ((data[bnd     ] & 0x03) << 3) | ((data[bnd + 1] & 0xe0) >> 5); break;
                case 7: v = ((data[bnd     ] & 0x01) << 4) | ((data[bnd + 1] & 0xf0) >> 4); break;
            }
            text[p] = s_base32Digits.charAt(v);
            bp += 5;
        }
        return new String(text);
    }

    /**
     * Parses a host id from the specified string, starting at the given position.
     * 
     * @param string string to parse
     * @param pos    parse position; updated to the end of the parsed host id
     * @return parsed host id
     * @throws ParseException if the string does not contain a valid host id
     */
    public static HostId parseString(String string, ParsePosition pos) throws ParseException {
        int bp = pos.getIndex();
        int ep = string.length();
        // An out-of-range start position raises IndexOutOfBoundsException, not ParseException.
        if (bp < 0 || bp > ep)
            throw new IndexOutOfBoundsException("parse position");

        while (bp < ep && Character.isWhitespace(string.charAt(bp))) ++bp;
        byte[] data = new byte[LENGTH];
        // Exactly 16 digits are read. Any text after them is left for the caller through pos.
        for(int p = 0, bit = 0; p < 16; ) {
            // One optional dash is allowed only before digits 4, 8 and 12 (counting from 0). A
            // dash anywhere else fails as an invalid digit.
            if (p != 0 && p % 4 == 0 && bp < ep && string.charAt(bp) == '-') ++bp;
            if (bp == ep) {
                pos.setErrorIndex(bp);
                throw new ParseException("unexpected end of string", bp);
            }
            // Lowercase input is accepted. 0, I, O and Q are not in the alphabet and are rejected.
            char ch = Character.toUpperCase(string.charAt(bp++));
            int v = s_base32Digits.indexOf(ch);
            // On failure only the error index is set, and pos keeps its starting index.
            if (v < 0) {
                pos.setErrorIndex(bp - 1);
                throw new ParseException("invalid license key", bp - 1);
            }
            int bnd = bit / 8;
            switch (bit % 8) {
                // data starts zeroed, so OR-ing places each digit. The compound |= narrows to byte
                // and drops bits shifted past bit 7, which splits cases 4 to 7 across two bytes.
                // This mirrors the switch in formatString.
                case 0: data[bnd  ] |=  v << 3; break;
                case 1: data[bnd  ] |=  v << 2; break;
                case 2: data[bnd  ] |=  v << 1; break;
                case 3: data[bnd  ] |=  v     ; break;
                case 4: data[bnd  ] |= (v >> 1); data[bnd + 1] |= (v << 7); break;
                case 5: data[bnd  ] |= (v >> 2); data[bnd + 1] |= (v << 6); break;
                case 6: data[bnd  ] |= (v >> 3); data[bnd + 1] |= (v << 5); break;
                case 7: data[bnd  ] |= (v >> 4); data[bnd + 1] |= (v << 4); break;
            }
            ++p;
            bit += 5;
        }

        // Points just after the last digit. Leading whitespace has already been skipped.
        pos.setIndex(bp);
        return new HostId(data);
    }

    //
    // Implementation
    //

    // Deinterleaves the 80 bits round-robin into five 16-bit fields, most significant bits first.
    private short[] split () {
        var dongle = new short[5];
        // Bit k of the 80 goes to field k % 5 at bit 15 - k / 5. m and p walk the source bits most
        // significant first. There are 80 passes, and data[p] is read before p advances, so
        // data[10] is never read.
        for (int v = 0x8000, i = 0, p = 0, m = 0x80; v != 0; ) {
            if ((data[p] & m) != 0)
                dongle[i] |= v;

            if ((m >>>= 1) == 0) {
                m = 0x80;
                ++p;
            }

            if (++i == dongle.length) {
                i =  0;
                v >>>= 1;
            }
        }

        return dongle;
    }

    private static void validateDongle(short[] dongle) throws EPRException {
        // Field 0 must equal the CRC-16 of the single byte '*'. Any other value is reported as
        // NoDongleHostIdException.
        var bytes = new byte[] { '*' };
        var crc16 = CRC16.compute(bytes);
        if ((dongle[0] & 0xffff) != crc16)
            throw new NoDongleHostIdException("hostname hash mismatch");
    }

    private static void validate(short[] dongle) throws EPRException {
        // Fields 0 to 3 are laid out big-endian in eight bytes, and field 4 must be their CRC-16.
        var bytes = new byte[8];
        for(int i = 0; i < 4; ++i) {
            bytes[2 * i    ] = (byte) (dongle[i] >> 8);
            bytes[2 * i + 1] = (byte)  dongle[i];
        }

        var crc16 = CRC16.compute(bytes);
        // The stored checksum is compared as an unsigned 16-bit value.
        if ((dongle[4] & 0xffff) != crc16)
            throw new InvalidHostIdException("bad crc");
    }

    /**
     * 32 characters, one per five-bit value. formatString and parseString share this alphabet, so
     * changing it changes every printed id and breaks parsing of existing ones.
     */
    private static final String s_base32Digits = "123456789ABCDEFGHJKLMNPRSTUVWXYZ";
}
