package egr.eai.server;

/**
 * Exception raised if acquiring a session lock failed.
 */
public class SessionNotLockedException extends SessionLockException {
  /**
   * Signals that acquiring a session lock failed.
   */
  private static final long serialVersionUID = -6318784512820238351L;

  public SessionNotLockedException(String msg) {
    super(msg);
  }

}
