/*
 * Accepts chars without boxing; andThen rejects a null consumer at once and runs this consumer
 * first.
 */
package egr.generic;

import java.util.Objects;

@FunctionalInterface
public interface CharConsumer {

    void accept(char ch);

    default CharConsumer andThen(CharConsumer after) {
        Objects.requireNonNull(after);
        return (ch) -> {
            accept(ch);
            after.accept(ch);
        };
    }
}
