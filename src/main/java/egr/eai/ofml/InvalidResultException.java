package egr.eai.ofml;

/**
 * Abstract base class for every exception thrown whenever we get a suspicious
 * result from OFML.
 *
 * The detailed messages are meant to provide useful tips, not to be shown to
 * end users.
 *
 *
 */
public abstract class InvalidResultException extends OFMLException {
  private static final long serialVersionUID = 2306615782377036900L;

  /**
   * Only message-based constructors: subclasses build the final message themselves.
   */
  protected InvalidResultException(String message) {
    super(message);
  }

  protected InvalidResultException(Throwable cause, String message) {
    super(cause, message);
  }
}
