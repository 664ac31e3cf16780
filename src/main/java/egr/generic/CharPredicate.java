/*
 * Declares a single-method test on a primitive char, so callers avoid boxing.
 */
package egr.generic;

/**
 * A predicate on a {@code char}, the {@code char} counterpart of
 * {@link java.util.function.IntPredicate}.
 */
@FunctionalInterface
public interface CharPredicate {

    boolean test(char ch);
}
