/*
 * Abstract root of every checked decoding failure; its constructors pass a message, optional
 * format arguments and an optional cause straight to GDRException.
 */
package egr.generic.gdr;

/**
 * A checked exception thrown on decoding errors.
 */
public abstract class GDRDecodingException extends GDRException {
  private static final long serialVersionUID = -6043957245513245313L;

  protected GDRDecodingException(String message) {
    super(message);
  }

  /**
   * With args the message is formatted with String.format; without them only "%%" pairs are
   * collapsed.
   */
  protected GDRDecodingException(String message, Object[] args) {
    super(message, args);
  }

  protected GDRDecodingException(Throwable cause, String message) {
    super(cause, message);
  }

  protected GDRDecodingException(Throwable cause, String message, Object[] args) {
    super(cause, message, args);
  }
}
