package egr.generic.gdr;

/**
 * Transforms a {@link GDRValue}'s contents into an instance
 * of type {@code T}.
 * @param <T> The type that a value is decoded into
 */
@FunctionalInterface
public interface ValueDecodingFunction<T> {
  /**
   * Throws GDRDataMismatchException when nd cannot be decoded as a T.
   */
  T decode(GDRValueFormat format, GDRValue nd) throws GDRDataMismatchException;
}
