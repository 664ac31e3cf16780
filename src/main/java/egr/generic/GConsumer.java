/*
 * Consumer whose accept may throw a checked exception of type X; andThen runs two such consumers
 * in order and stops if the first throws.
 */
package egr.generic;

import java.util.Objects;

public interface GConsumer<T, X extends Exception> {

 void accept(T o) throws X;

 default GConsumer<T, X> andThen(GConsumer<? super T, ? extends X> after) {
  Objects.requireNonNull(after);
  return (T t) -> { accept(t); after.accept(t); };
 }
}
