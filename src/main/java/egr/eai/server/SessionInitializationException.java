/*
 * A server exception for failed session setup whose four constructors pass the message, optional
 * arguments and optional cause unchanged to ServerException.
 */
package egr.eai.server;

/**
 * {@code SessionInitializationException} is thrown if a session failed to initialize.
 */
public class SessionInitializationException extends ServerException {
  private static final long serialVersionUID = -180831761912784713L;

  public SessionInitializationException(String msg) {
    super(msg);
  }

  /**
   * A call with only a message picks the one-argument constructor instead.
   */
  public SessionInitializationException(String msg, Object... args) {
    super(msg, args);
  }

  public SessionInitializationException(Throwable cause, String msg) {
    super(cause, msg);
  }

  public SessionInitializationException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
