package egr.eai.impl.fw.datastore.h2mvs;

import org.h2.mvstore.WriteBuffer;

import java.nio.ByteBuffer;

/**
 * Store data type that can also produce a copy of a value. The store reaches it through
 * {@link H2DataTypeAdapter}.
 */
interface DataType<T> {
    /**
     * Returns the value as this type, or null if it is not of this type.
     */
    T as(Object value);

    /**
     * Casts the value to this type.
     */
    T cast(Object value);

    T[] newArray(int length);

    int compare(T value1, T value2);

    /**
     * Estimates the memory the value takes, in bytes.
     */
    int estimateSize(T value);

    void write(WriteBuffer buff, T value);

    T read(ByteBuffer buff);

    /**
     * Copies a value.
     *
     * @param value the value to be copied.
     * @return the copy of the given value.
     */
    T copy(T value);
}
