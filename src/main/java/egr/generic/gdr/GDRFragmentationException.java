package egr.generic.gdr;

/**
 * Indicates a non-recoverable fragmentation error of the data source.
 */
public class GDRFragmentationException extends GDRDataSourceException {
  private static final long serialVersionUID = 1351847351590340933L;

  public GDRFragmentationException(String message) {
    super(message);
    // Set in the constructor, so no instance is ever recoverable.
    setNotRecoverable();
  }
}
