/*
 * Base for the data type of H2 table row IDs: immutable numbers, so copy hands back the value
 * itself, while subclasses supply the least ID and the boxing of a long.
 */
package egr.eai.impl.fw.datastore.h2mvs;

/**
 * Data type of the row IDs of an {@link H2Table}.
 */
abstract class RowIdType<T extends Number & Comparable<T>> implements DataType<T> {

    /**
     * Row IDs are immutable, so the copy is the value itself.
     */
    @Override
    public final T copy(T value) {
        return value;
    }

    /**
     * Returns the least row ID, with which index scans over one key start.
     */
    abstract T minValue();

    /**
     * Returns n as a row ID, or null if n is out of its range.
     */
    abstract T box(long n);
}
