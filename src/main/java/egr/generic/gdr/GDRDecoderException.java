/*
 * Groups the decoder's complaints about the data itself under one abstract type below
 * GDRDecodingException, so callers can catch them apart from source failures.
 */
package egr.generic.gdr;

/**
 * The base of the exceptions a decoder raises on the data it reads, as against those of the data
 * source ({@link GDRDataSourceException}): data that is invalid ({@link GDRInvalidDataException}),
 * not what the caller expected ({@link GDRDataMismatchException}) or beyond a limit
 * ({@link GDRLimitExceededException}).
 */
public abstract class GDRDecoderException extends GDRDecodingException {
  private static final long serialVersionUID = 2871032440178722358L;

  /**
   * @param message The message pattern, formatted with String.format when args are given.
   * @param args Any arguments for {@code message}.
   */
  protected GDRDecoderException(String message, Object[] args) {
    // Only this constructor exists here, so these exceptions carry a message and arguments but
    // never a cause.
    super(message, args);
  }
}
