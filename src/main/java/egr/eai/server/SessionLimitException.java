/*
 * A server exception whose constructors always take the varargs form, with or without a cause,
 * forwarded unchanged.
 */
package egr.eai.server;

public class SessionLimitException extends ServerException {
  private static final long serialVersionUID = 221823308794944728L;

  public SessionLimitException(String msg, Object... args) {
    super(msg, args);
  }

  public SessionLimitException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
