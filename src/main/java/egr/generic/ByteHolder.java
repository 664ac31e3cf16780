package egr.generic;

/**
 * Mutable holder of a Java byte.
 * <i>ByteHolder</i> has a single public instance field {@link #value}.
 * It has a constructor but no accessor methods.
 */
public class ByteHolder {
    /** The Java byte. Initially zero. */
    public byte value = 0;

    /**
     * Creates a new ByteHolder instance {@code x} whose {@link #value} is zero.
     */
    public ByteHolder() {}

    /**
     * Creates a new ByteHolder instance {@code x} whose {@link #value} is 
     * {@code v}.
     */
    public ByteHolder(byte v) { value = v; }
}
