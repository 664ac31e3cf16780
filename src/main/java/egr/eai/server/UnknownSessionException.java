package egr.eai.server;

/**
 * Exception thrown when a session does not appear to exist.
 */
public class UnknownSessionException extends ServerException {
  private static final long serialVersionUID = 8122278766947953265L;

  /**
   * Only the variadic constructors are offered; args are passed on with the message.
   */
  public UnknownSessionException(String msg, Object... args) {
    super(msg, args);
  }

  public UnknownSessionException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
