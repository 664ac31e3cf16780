/*
 * Describes Integer row IDs for H2 maps: a shared instance compares, casts, boxes and encodes them
 * in variable length through VarLengthEncoding.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;

final class IntegerRowIdType extends RowIdType<Integer> {

    static final IntegerRowIdType INSTANCE = new IntegerRowIdType();

    private static final Integer s_minValue = Integer.MIN_VALUE;

    private IntegerRowIdType() {}

    @Override
    public Integer as(Object value) {
        // Returns null for any non-Integer, so a Long 5 gives null rather than 5.
        return ( value instanceof Integer ) ? (Integer)value : null;
    }

    @Override
    public Integer cast(Object value) {
        return (Integer)value;
    }

    @Override
    public Integer[] newArray(int size) {
        return new Integer[size];
    }

    @Override
    public int compare(Integer a, Integer b) {
        return Integer.compare(a, b);
    }

    @Override
    public int estimateSize(Integer v) {
        // Returns 5 for every value, whatever its size.
        return 5;
    }

    @Override
    public void write(WriteBuffer buff, Integer v) {
        VarLengthEncoding.putInt(buff, v);
    }

    @Override
    public Integer read(ByteBuffer buff) {
        return VarLengthEncoding.getInt(buff);
    }

    @Override
    Integer minValue() {
        return s_minValue;
    }

    @Override
    Integer box(long n) {
        // The narrowing cast wraps longs outside the int range, so comparing back detects them; 7
        // boxes to 7, while 3_000_000_000 becomes -1_294_967_296, does not match, and yields null.
        int i = (int)n;
        return i == n ? i : null;
    }
}
