package egr.generic;

/**
 * This is a char counterpart of Supplier that returns a primitive, with no Character boxing.
 */
@FunctionalInterface
public interface CharSupplier {

    /**
     * Returns a value, which is implementation-dependent and may differ from call to call.
     *
     * @return a value
     */
    char getAsChar();
}
