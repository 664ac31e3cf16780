package egr.generic.gdr;

/**
 * A checked exception thrown on usage limits encountered
 * during decoding of a structure or a buffer.
 */
public class GDRLimitExceededException extends GDRDecoderException {
  private static final long serialVersionUID = -3847313312786286171L;

  public GDRLimitExceededException(String message, Object... args) {
    // With no args the message is kept verbatim, including any "%%".
    super(message, args);
  }
}
