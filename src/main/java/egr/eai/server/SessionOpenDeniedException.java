/*
 * A server exception for a refused session open; the four constructors forward the message,
 * optional arguments and optional cause unchanged.
 */
package egr.eai.server;

/**
 * {@code SessionOpenDeniedException} is thrown if opening a session was denied.
 */
public class SessionOpenDeniedException extends ServerException {
  private static final long serialVersionUID = -3356212900929241142L;

  public SessionOpenDeniedException(String msg) {
    super(msg);
  }

  public SessionOpenDeniedException(String msg, Object... args) {
    super(msg, args);
  }

  public SessionOpenDeniedException(Throwable cause, String msg) {
    super(cause, msg);
  }

  public SessionOpenDeniedException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
