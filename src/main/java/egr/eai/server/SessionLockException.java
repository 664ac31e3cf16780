package egr.eai.server;

/**
 * Base class of all session-locking related exceptions.
 */
public class SessionLockException extends RuntimeException {
  /**
   * Unchecked, unlike the ServerException subclasses.
   */
  private static final long serialVersionUID = -7604466012902967751L;

  public SessionLockException(String msg) {
    super(msg);
  }

}
