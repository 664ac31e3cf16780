package egr.generic;

/**
 * A mutable holder for a {@code long} value.
 */
public class LongHolder {

    /**
     * The <code>long</code> value.
     */
    public long value;

    /**
     * value starts at zero, the default for a long field.
     */
    public LongHolder() {}
    public LongHolder(long v) {
        value = v;
    }
}
