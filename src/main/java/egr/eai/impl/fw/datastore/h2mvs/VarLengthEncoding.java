/*
 * Writes and reads integers in a variable number of bytes, most significant group first. For
 * signed int and long values, the first byte holds a sign bit, a continuation bit and six payload
 * bits; each further byte carries seven payload bits, and its top bit says whether more follow.
 * Unsigned ints use seven payload bits in every byte and have no sign bit. A value must be read
 * back with the same variant that wrote it.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;

class VarLengthEncoding
{

    /**
     * These are upper bounds on encoded lengths. 6 + 4*7 = 34 bits cover an int's 31 magnitude
     * bits, 6 + 9*7 = 69 bits cover a long's 63, and 5*7 = 35 bits cover a non-negative int.
     */
    static final int MAX_INT_SIZE = 5;
    static final int MAX_LONG_SIZE = 10;
    static final int MAX_UINT_SIZE = 5;

    private VarLengthEncoding()
    {}

    static void putInt(WriteBuffer buffer, int value)
    {
        int signBit;

        // A negative value is stored as its complement with bit 7 set, so the payload is never
        // negative. For example, -1 becomes 0 and is written as the single byte 0x80.
        if (value >= 0)
            signBit = 0;
        else {
            signBit = 128; // (1 << 7)
            value = ~value;
        }

        int mask = ~((1 << 6) - 1);
        if ((value & mask) == 0) {
            // the value fits into the first byte
            buffer.put((byte)(signBit | value));
            return;
        }
        // otherwise at least two bytes are required
        int shiftCount = 0;
        // Finds the smallest multiple of 7 by which the value, shifted right, fits in the first
        // byte's six bits. For 100, shiftCount becomes 7 and the first byte is 0x40 (continuation
        // bit, payload 0). No middle bytes follow, and the last byte is 0x64.
        do {
            mask <<= 7;
            shiftCount += 7;
        } while ((value & mask) != 0);
        buffer.put((byte)(signBit | (1 << 6) | (value >>> shiftCount)));
        // Middle bytes carry 0x80 to signal that more follow. The final byte leaves that bit
        // clear, which is what stops the reader.
        while ((shiftCount -= 7) != 0)
            buffer.put((byte)(0x80 | ((value >>> shiftCount) & 0x7f)));
        buffer.put((byte)(value & 0x7f));
    }

    /**
     * Reads the putInt format. Bit 7 of the first byte gives the sign. Each following byte shifts
     * in seven more bits until one with its top bit clear ends the number, and then the writer's
     * complement is undone.
     */
    static int getInt(ByteBuffer buffer)
    {
        byte first_byte = buffer.get();
        boolean negative = first_byte < 0;
        // bit 6 tells whether byte is last or more bytes follow
        int value = first_byte & 0x3f;
        if ((first_byte & 0x40) != 0) {
            do {
                byte next_byte = buffer.get();
                value = (value << 7) | (next_byte & 0x7f);
                if (next_byte >= 0)
                    break;
            } while (true);
        }
        if (negative)
            value = ~value;
        return value;
    }

    /**
     * Uses the same layout as putInt over 64 bits. The int casts keep only the low bits that each
     * byte needs.
     */
    static void putLong(WriteBuffer buffer, long value)
    {
        int signBit;

        if (value >= 0L)
            signBit = 0;
        else {
            signBit = 128; // (1 << 7)
            value = ~value;
        }

        long mask = ~((1L << 6) - 1);
        if ((value & mask) == 0) {
            // the value fits into the first byte
            buffer.put((byte)(signBit | value));
            return;
        }
        // otherwise at least two bytes are required
        int shiftCount = 0;
        do {
            mask <<= 7;
            shiftCount += 7;
        } while ((value & mask) != 0L);
        buffer.put((byte)(signBit | (1 << 6) | (int)(value >>> shiftCount)));
        while ((shiftCount -= 7) != 0)
            buffer.put((byte)(0x80 | ((int)(value >>> shiftCount) & 0x7f)));
        buffer.put((byte)((int)value & 0x7f));
    }

    /**
     * Inverse of putLong. It accumulates in a long so that payloads longer than 32 bits survive.
     */
    static long getLong(ByteBuffer buffer)
    {
        byte first_byte = buffer.get();
        boolean negative = first_byte < 0;
        // bit 6 tells whether byte is last or more bytes follow
        long value = first_byte & 0x3f;
        if ((first_byte & 0x40) != 0) {
            do {
                byte next_byte = buffer.get();
                value = (value << 7) | (next_byte & 0x7f);
                if (next_byte >= 0)
                    break;
            } while (true);
        }
        if (negative)
            value = ~value;
        return value;
    }

    static void putUInt(WriteBuffer buffer, int value)
    {
        // Unsigned variant with no sign bit: every byte except the last has 0x80 set. For 300, the
        // loop stops at shiftCount 7 and the method writes 0x82, then 0x2C.
        assert value >= 0;
        int mask = ~((1 << 7) - 1);
        if ((value & mask) == 0) {
            // the value fits into the first byte
            buffer.put((byte)value);
        } else {
            // otherwise at least two bytes are required
            int shiftCount = 0;
            do {
                mask <<= 7;
                shiftCount += 7;
            } while ((value & mask) != 0);
            do {
                buffer.put((byte)(0x80 | ((value >>> shiftCount) & 0x7f)));
                shiftCount -= 7;
            } while (shiftCount != 0);
            buffer.put((byte)(value & 0x7f));
        }
    }

    static int getUInt(ByteBuffer buffer)
    {
        int value = 0;
        byte next_byte;
        // Each byte with its top bit set adds seven bits and shifts everything up; the first
        // non-negative byte supplies the last seven. Reading 0x82, 0x2C gives 2 << 7 = 256, then
        // 256 | 44 = 300.
        while ((next_byte = buffer.get()) < 0)
            value = (value | (next_byte & 0x7f)) << 7;
        value |= next_byte;
        return value;
    }

}
