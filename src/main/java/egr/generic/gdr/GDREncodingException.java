/*
 * Abstract checked exception for encoding errors; its constructors pass the message, optional
 * format arguments and optional cause to GDRException, which unescapes or formats the text.
 */
package egr.generic.gdr;

/**
 * A checked exception thrown on encoding errors.
 */
public abstract class GDREncodingException extends GDRException {
  private static final long serialVersionUID = 2756099775797560544L;

  protected GDREncodingException(String message) {
    super(message);
  }

  protected GDREncodingException(String message, Object[] args) {
    super(message, args);
  }

  protected GDREncodingException(Throwable cause, String message) {
    super(cause, message);
  }

  protected GDREncodingException(Throwable cause, String message, Object[] args) {
    super(cause, message, args);
  }
}
