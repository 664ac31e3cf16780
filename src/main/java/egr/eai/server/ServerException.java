/*
 * Abstract base of the server exceptions; each constructor passes a message, optional arguments
 * and an optional cause unchanged to EAIException.
 */
package egr.eai.server;

import egr.eai.exceptions.EAIException;

public abstract class ServerException extends EAIException {
  private static final long serialVersionUID = 3426195306363402631L;

  public ServerException(String msg) {
    super(msg);
  }

  /**
   * A call with just a message string picks the single-String constructor over this varargs one.
   */
  public ServerException(String msg, Object... args) {
    super(msg, args);
  }

  public ServerException(Throwable cause, String msg) {
    super(cause, msg);
  }

  public ServerException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
