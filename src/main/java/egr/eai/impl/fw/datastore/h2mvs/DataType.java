package egr.eai.impl.fw.datastore.h2mvs;

/**
 * Store data type that can also produce a copy of a value.
 */
interface DataType<T> extends egr.h2.mvstore.type.DataType<T> {
    /**
     * Copies a value.
     *
     * @param value the value to be copied.
     * @return the copy of the given value.
     */
    T copy(T value);
}
