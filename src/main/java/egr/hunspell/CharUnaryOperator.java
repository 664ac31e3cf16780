package egr.hunspell;

import java.util.Objects;

/**
 * Represents an operation on a single {@code char}-valued operand that produces
 * a {@code char}-valued result.
 */
@FunctionalInterface
interface CharUnaryOperator
{
    /**
     * Applies this operator to the given operand.
     */
    char applyAsChar(char ch);

    /**
     * Returns a composed operator that first applies the {@code before}
     * operator to its input, and then applies this operator to the result.
     * If evaluation of either operator throws an exception, it is relayed to the caller
     * of the composed operator.
     */
    default CharUnaryOperator compose(CharUnaryOperator before)
    {
        // Null is rejected when composing, not later when the result is applied.
        Objects.requireNonNull(before);
        // f.compose(g) computes f(g(ch)), while f.andThen(g) computes g(f(ch)).
        return (char ch) -> applyAsChar(before.applyAsChar(ch));
    }

    /**
     * Returns a composed operator that first applies this operator to its
     * input, and then applies the {@code after} operator to the result. If
     * evaluation of either operator throws an exception, it is relayed to the caller
     * of the composed operator.
     */
    default CharUnaryOperator andThen(CharUnaryOperator after)
    {
        // Null is rejected at composition time.
        Objects.requireNonNull(after);
        // Here this operator runs first, and after receives its result.
        return (char ch) -> after.applyAsChar(applyAsChar(ch));
    }

    /**
     * Returns a unary operator that always returns its input argument.
     */
    static CharUnaryOperator identity()
    {
        return (char ch) -> ch;
    }
}
