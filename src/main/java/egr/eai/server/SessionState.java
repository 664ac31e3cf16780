package egr.eai.server;

/**
 * Active sessions can be suspended without a close; Closed means an explicit close.
 */
public enum SessionState {
  /**
   * The session is active or open.
   */
  Active,

  /**
   * The session is suspended. There was a pause without an explicit 'close'.
   */
  Suspended,

  /**
   * The session has been explicitly closed.
   */
  Closed;

}
