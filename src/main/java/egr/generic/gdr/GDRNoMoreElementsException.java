package egr.generic.gdr;

/**
 * An exception thrown when attempting to decode a value
 * from array when end-of-array is already reached.
 */
public class GDRNoMoreElementsException extends GDRDataMismatchException {
  private static final long serialVersionUID = -3691705372814658474L;

  public GDRNoMoreElementsException(String message, Object... args) {
    // Formatted with Locale.ROOT when args are given, so the output does not depend on the default
    // locale.
    super(message, args);
  }
}
