/*
 * A server exception for a failed session resume; the four constructors forward the message,
 * optional arguments and cause unchanged.
 */
package egr.eai.server;

/**
 * Thrown when resuming a session failed.
 */
public class SessionResumeException extends ServerException {
  private static final long serialVersionUID = -6664766471521847996L;

  public SessionResumeException(String msg) {
    super(msg);
  }

  public SessionResumeException(String msg, Object... args) {
    super(msg, args);
  }

  public SessionResumeException(Throwable cause, String msg) {
    super(cause, msg);
  }

  public SessionResumeException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
