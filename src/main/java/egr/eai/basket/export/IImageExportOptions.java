package egr.eai.basket.export;

/**
 * Options of an image export setup.
 */
public interface IImageExportOptions extends IImageExportSetup {
  /**
   * @return <C>true</C> if ARS is enabled
   */
  boolean isARSEnabled();

  /**
   * @return <C>true</C> if the ARS camera is enabled
   */
  boolean isARSCameraEnabled();

  /**
   * @return <C>true</C> if the ARS lighting is enabled
   */
  boolean isARSLightingEnabled();

  /**
   * @return name of ARS view
   */
  String getARSView();
}
