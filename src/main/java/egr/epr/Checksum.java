package egr.epr;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.function.BiConsumer;

/**
 * Base class for checksum calculators.
 */
public abstract class Checksum implements Cloneable, java.util.zip.Checksum {
    /**
     * When set, updateDouble feeds the four bytes of the float-rounded value instead of eight
     * bytes. It is false by default.
     */
    private boolean m_roundDoubleToFloat;

    /**
     * Constructs a new {@code Checksum} instance.
     * <p>
     * This constructor is intended to be called only by subclass constructors.
     */
    protected Checksum() { }

    /**
     * Creates and returns a copy of this instance.
     * 
     * @return copy of this instance
     * @exception CloneNotSupportedException if the instance can't be cloned
     */
    @Override
    public abstract Checksum clone() throws CloneNotSupportedException;

    /**
     * Returns whether this {@code Checksum} instance can be cloned via {@link #clone}.
     * 
     * @return {@code true} if the instance can be cloned; {@code false} otherwise
     */
    public abstract boolean isCloneSupported();

    /**
     * Sets the flag for rounding {@code double} values to single-precision {@code float} values in
     * {@link #updateDouble}.
     * <p>
     * This property is set to {@code false} by default.
     * 
     * @param enable enables or disables rounding
     */
    public final void setRoundDoubleToFloat(boolean enable) {
        m_roundDoubleToFloat = enable;
    }

    /**
     * Returns the state of the flag for rounding double-precision {@code double} values to
     * single-precision {@code float} values in {@link #updateDouble}.
     * 
     * @return state of the flag
     */
    public final boolean getRoundDoubleToFloat() { return m_roundDoubleToFloat; }

    /**
     * Updates the current checksum with the specified array of bytes.
     * 
     * @param bytes input byte buffer
     */
    @Override
    public final void update(byte[] bytes) {
        // Covers the whole array. A null array throws NullPointerException before anything is fed.
        update(bytes, 0, bytes.length);
    }

    /**
     * Updates the checksum value with the specified 16-bit int value.
     * 
     * @param value value to update with
     */
    public final void updateInt16(short value) {
        // Bytes go in big-endian order, high byte first. Each call passes the whole shifted int,
        // so this relies on update(int) using only its low eight bits.
        update(value >> 8);
        update(value);
    }

    /**
     * Updates the checksum value with the specified 32-bit int value.
     * 
     * @param value value to update with
     */
    public final void updateInt32(int value) {
        // Same big-endian order, so 0x01020304 feeds 01, 02, 03, 04.
        update(value >> 24);
        update(value >> 16);
        update(value >> 8);
        update(value);
    }

    /**
     * Updates the checksum value with the specified 64-bit int value.
     * 
     * @param value value to update with
     */
    public final void updateInt64(long value) {
        // The high word goes first, which keeps the whole 64-bit value big-endian.
        updateInt32((int)(value >> 32));
        updateInt32((int) value);
    }

    /**
     * Updates the checksum value with the specified {@code float} value.
     * 
     * @param value value to update with
     */
    public final void updateFloat(float value) {
        // floatToIntBits folds every NaN into one canonical bit pattern, so all NaNs give the same
        // checksum.
        updateInt32(Float.floatToIntBits(value));
    }

    /**
     * Updates the checksum value with the specified {@code double} value.
     * 
     * @param value value to update with
     */
    public final void updateDouble(double value) {
        // With rounding on, doubles that differ only below float precision give the same checksum,
        // e.g. 0.1 and (double) 0.1f.
        if (m_roundDoubleToFloat)
            updateFloat((float) value);
        else
            updateInt64(Double.doubleToLongBits(value));
    }

    /**
     * Updates the checksum value with the specified UTF character sequence.
     * 
     * @param value value to update with
     */
    public final void updateUTF8(CharSequence value) {
        updateUTF8(value, 0, value.length());
    }

    /**
     * Updates the checksum value with the subrange of the specified UTF character sequence.
     * 
     * @param value value to update with
     * @param be    begin position, inclusive
     * @param ee    end position, exclusive
     */
    public final void updateUTF8(CharSequence value, int be, int ee) {
        // The loop stops only on equality, so be must not exceed ee.
        for (int i = be; i != ee; ) {
            char c = value.charAt(i++);
            char lo;

            // Zero is excluded here, so it falls to the two-byte form C0 80. A raw zero byte then
            // only ever appears as the terminator fed at the end.
            if (c > 0 && c <= 0x7f)
                update(c);
            else if (c <= 0x7ff) {
                update(0xc0 | (c >> 6));
                update(0x80 | (c & 0x3f));
            } else if (c >= 0xd800 && c <= 0xdbff && i != ee && (lo = value.charAt(i)) >= 0xdc00 && lo <= 0xdfff) {
                // A high surrogate followed by a low one becomes a single four-byte sequence. A
                // lone surrogate falls through to the three-byte form below.
                ++i;
                // Example: U+1F600 is D83D DE00, and (0x3D << 10 | 0x200) + 0x10000 = 0x1F600,
                // which feeds F0 9F 98 80.
                int cp = (((c & 0x3ff) << 10) | (lo & 0x3ff)) + 0x10000;
                update(0xf0 | (cp >> 18));
                update(0x80 | ((cp >> 12) & 0x3f));
                update(0x80 | ((cp >> 6) & 0x3f));
                update(0x80 | (cp & 0x3f));
            } else {
                update(0xe0 | (c >> 12));
                update(0x80 | ((c >> 6) & 0x3f));
                update(0x80 | (c & 0x3f));
            }
        }

        // The terminator separates consecutive strings, so "ab" then "c" differs from "a" then
        // "bc".
        update(0);
    }

    /**
     * Updates the checksum value with the specified UTF-16 character sequence.
     * 
     * @param value value to update with
     */
    public final void updateUTF16(CharSequence value) {
        updateUTF16(value, 0, value.length());
    }

    /**
     * Updates the checksum value with the subrange of the specified UTF-16 character sequence.
     * 
     * @param value value to update with
     * @param be    begin position, inclusive
     * @param ee    end position, exclusive
     */
    public final void updateUTF16(CharSequence value, int be, int ee) {
        // A count of UTF-16 code units comes first and takes the place of updateUTF8's terminator.
        // Example: "ab" feeds 00 00 00 02 00 61 00 62.
        updateInt32(ee - be);
        for (int i = be; i != ee; ++i) {
            char cu = value.charAt(i);
            update(cu >> 8);
            update(cu);
        }
    }

    /**
     * Updates the checksum value with the specified {@link List} object.
     * 
     * @param <T>    type of elements in the list
     * @param values {@code List} object to update with
     * @param action action applied to elements of the list
     */
    public final <T> void update(List<T> values, BiConsumer<egr.epr.Checksum, T> action) {
        update0(values, action);
    }

    /**
     * Updates the checksum value with the specified {@link SortedSet} object.
     * 
     * @param <T>    type of elements in the list
     * @param values {@code SortedSet} object to update with
     * @param action action applied to elements of the set
     */
    public final <T> void update(SortedSet<T> values, BiConsumer<egr.epr.Checksum, T> action) {
        update0(values, action);
    }

    //
    // Implementation details
    //

    private <T> void update0(Collection<T> values, BiConsumer<egr.epr.Checksum, T> action) {
        // Null is fed as packed 0xFFFFFFFF, i.e. FF FF FF FF 0F. No non-negative size produces
        // that, so a null collection and an empty one give different checksums.
        if (values == null)
            updateUInt32Packed0(-1);
        else {
            // The size comes first, so element boundaries cannot shift between collections. Only
            // lists and sorted sets are accepted, so iteration order is deterministic.
            updateUInt32Packed(values.size());
            for (T value : values)
                action.accept(this, value);
        }
    }

    /**
     * Updates the current checksum with the specified byte buffer.
     * 
     * @param bb input byte buffer
     */
    @Override
    public abstract void update(ByteBuffer bb);

    /**
     * Returns an array of bytes with bit values of the checksum.
     * 
     * @return bit values of the checksum
     */
    public abstract byte[] getValueBits();

    /**
     * Stores the 64-bit {@code long} value into the specified buffer in Big-Endian byte order.
     * 
     * @param value   value to store
     * @param buf     buffer to store the {@code long} value
     * @param offset  offset from the beginning of the buffer
     */
    protected static void storeBE(long value, byte[] buf, int offset) {
        // Writes bytes offset+7 down to offset and needs offset + 8 <= buf.length. The arithmetic
        // shift does no harm, since only the eight low bytes are stored.
        for(int p = offset + 7; p >= offset; --p, value >>= 8)
            buf[p] = (byte) value;
    }

    /**
     * Stores the 64-bit {@code long} value into the specified buffer in Little-Endian byte order.
     * 
     * @param value   value to store
     * @param buf     buffer to store the {@code long} value
     * @param offset  offset from the beginning of the buffer
     */
    protected static void storeLE(long value, byte[] buf, int offset) {
        // Writes bytes offset to offset+7, least significant first, and needs offset + 8 <=
        // buf.length.
        for(int p = offset, e = offset + 8; p < e; ++p, value >>>= 8)
            buf[p] = (byte) value;
    }

    private void updateUInt32Packed(int value) {
        // Sizes are never negative. The null marker bypasses this check by calling
        // updateUInt32Packed0 directly.
        assert value >= 0;
        updateUInt32Packed0(value);
    }

    private void updateUInt32Packed0(int value) {
        // Varint encoding: seven bits per byte, low group first, with the high bit marking that
        // more bytes follow. Unsigned comparison and >>> make negative values end after five
        // bytes. Example: 300 feeds AC 02.
        while (Integer.compareUnsigned(value, 0x7f) > 0) {
            update((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        update(value);
    }
}
