/*
 * Lets an H2 MVStore map use a DataType by forwarding each BasicDataType call, compare, memory
 * estimate, write, read and array creation, to the wrapped type.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import org.h2.mvstore.WriteBuffer;
import org.h2.mvstore.type.BasicDataType;

import java.nio.ByteBuffer;

/**
 * Hands a {@link DataType} to the H2 MVStore as the key or value type of a map.
 */
final class H2DataTypeAdapter<T> extends BasicDataType<T> {

    H2DataTypeAdapter(DataType<T> type) {
        assert type != null;
        m_type = type;
    }

    @Override
    public int compare(T a, T b) {
        return m_type.compare(a, b);
    }

    @Override
    public int getMemory(T obj) {
        return m_type.estimateSize(obj);
    }

    @Override
    public void write(WriteBuffer buff, T obj) {
        m_type.write(buff, obj);
    }

    @Override
    public T read(ByteBuffer buff) {
        return m_type.read(buff);
    }

    @Override
    public T[] createStorage(int size) {
        return m_type.newArray(size);
    }

    @Override
    public boolean equals(Object obj) {
        // Two adapters are equal when their wrapped types are, and hashCode follows the wrapped
        // type, so equal adapters hash alike.
        return obj instanceof H2DataTypeAdapter<?> other && m_type.equals(other.m_type);
    }

    @Override
    public int hashCode() {
        return m_type.hashCode();
    }

    private final DataType<T> m_type;
}
