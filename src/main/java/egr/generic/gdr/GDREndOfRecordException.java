package egr.generic.gdr;

/**
 * A checked exception thrown on end-of-data condition in record values compound.
 */
public class GDREndOfRecordException extends GDRDataUnderflowException {
  private static final long serialVersionUID = -8650338781054945881L;

  public GDREndOfRecordException() {
    // setNotRecoverable is not called, so unlike GDREndOfDataException this stays recoverable.
    super("unexpected end-of-record");
  }
}
