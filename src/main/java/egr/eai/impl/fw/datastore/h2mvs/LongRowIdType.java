/*
 * Describes Long row IDs for H2 maps: a shared instance compares, casts, boxes and encodes them in
 * variable length through VarLengthEncoding.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;

final class LongRowIdType extends RowIdType<Long> {

    static final LongRowIdType INSTANCE = new LongRowIdType();

    private static final Long s_minValue = Long.MIN_VALUE;

    private LongRowIdType() {}

    @Override
    public Long as(Object value) {
        // Returns null for any non-Long, so an Integer 5 gives null.
        return ( value instanceof Long ) ? (Long)value : null;
    }

    @Override
    public Long cast(Object value) {
        return (Long)value;
    }

    @Override
    public Long[] newArray(int size) {
        return new Long[size];
    }

    @Override
    public int compare(Long a, Long b) {
        return Long.compare(a, b);
    }

    @Override
    public int estimateSize(Long v) {
        // Returns 10 for every value, whatever its size.
        return 10;
    }

    @Override
    public void write(WriteBuffer buff, Long v) {
        VarLengthEncoding.putLong(buff, v);
    }

    @Override
    public Long read(ByteBuffer buff) {
        return VarLengthEncoding.getLong(buff);
    }

    @Override
    Long minValue() {
        return s_minValue;
    }

    @Override
    Long box(long n) {
        // Every long fits, so boxing never returns null, unlike the Integer version.
        return n;
    }
}
