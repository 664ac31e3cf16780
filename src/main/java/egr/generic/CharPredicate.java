package egr.generic;

import java.util.Objects;

/**
 * A predicate on a {@code char}, the {@code char} counterpart of
 * {@link java.util.function.IntPredicate}.
 */
@FunctionalInterface
public interface CharPredicate {

    boolean test(char ch);

    default CharPredicate and(CharPredicate other) {
        Objects.requireNonNull(other);
        return (ch) -> test(ch) && other.test(ch);
    }

    default CharPredicate or(CharPredicate other) {
        Objects.requireNonNull(other);
        return (ch) -> test(ch) || other.test(ch);
    }

    default CharPredicate negate() {
        return (ch) -> !test(ch);
    }
}
