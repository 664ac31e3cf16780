/*
 * Wraps an IOException from reading input as a data-source error, and each constructor marks it
 * not recoverable.
 */
package egr.generic.gdr;

import java.io.IOException;

public class GDRInputException extends GDRDataSourceException {
  private static final long serialVersionUID = -4683067770638279154L;

  public GDRInputException(IOException cause) {
    this(cause, "input stream read error");
  }

  public GDRInputException(IOException cause, String message) {
    super(cause, message);
    setNotRecoverable();
  }

  /**
   * The constructors accept only an IOException cause, so the cast narrows the type callers see.
   */
  @Override
  public IOException getCause() {
    return (IOException) super.getCause();
  }
}
