package egr.generic.gdr;

/**
 * A checked exception thrown on unexpected end of data.
 */
public class GDREndOfDataException extends GDRDataUnderflowException {
  private static final long serialVersionUID = -3140469378074655811L;

  /**
   * Constructs end-of-data exception.
   * <p>
   * This exception is associated with the {@link egr.generic.gdr.GDRState#Bad}
   * state because once it occurs decoder cannot be associated with anything
   * more then closing it.
   * </p>
   *
   * @param message Exception's error message.
   */
  public GDREndOfDataException(final String message) {
    super(message);
    // No instance is recoverable, so handleEncodingError maps it to Bad, not Failed.
    setNotRecoverable();
  }
}
