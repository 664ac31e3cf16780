package egr.generic.gdr;

/**
 * Indicates the buffer has invalid data.
 */
public class GDRInvalidDataException extends GDRDecoderException {
  private static final long serialVersionUID = -2563139149852868204L;

  public GDRInvalidDataException(String message, Object... args) {
    // args go through String.format; a malformed pattern falls back to the raw message.
    super(message, args);
  }
}
