package egr.eai.basket.export;

import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.product.gldf.info.LightEmittingObject;
import egr.generic.Flag;
import egr.generic.Flags;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;

/**
 * Geometry export setup of a collection of basket items.
 */
public interface IGeometryExportSetup extends IExportSetup {
  /**
   * Create a new export setup based on this one and with hide-sub-articles flag set as given.
   * @param hidesubs hide-sub-articles flag
   * @return new IGeometryExportSetup instance
   */
  @Override IGeometryExportSetup setHideSubArticles(boolean hidesubs);

  /**
   * 3D conversion format.
   */
  public enum Format {
    /**
     * _3DS carries an underscore because a Java identifier cannot start with a digit; toString and
     * fromString use "3DS" for it.
     */
    _3DS, DWG, GFX, CCL, E3D, SKP, FBX, OBJ, DAE, IGXC, GFJ, EGMS, GLTF, USD, PEC, L3D, GLDF;

    @Override public String toString() {
      return this == _3DS? "3DS": name();
    }

    /**
     * Check if this format is GFJ based.
     * @return <C>true</C> if this is a GFJ based format
     */
    public boolean isGFJBased() {
      // IGXC counts as GFJ based alongside GFJ itself.
      return this == GFJ || this == IGXC;
    }

    /**
     * Convert string to format. This method is meant for parsing a property value or parsing the last part
     * of a folder path.
     * @param s string to be parsed
     * @return format
     * @throws IllegalArgumentException illegal format
     */
    public static Format fromString(String s) throws IllegalArgumentException {
      // This is the inverse of toString: "3DS" maps to _3DS while the constant name "_3DS" itself
      // is refused, so only the displayed form is accepted. Other unknown names fail in valueOf
      // with IllegalArgumentException, and null fails at the switch with NullPointerException.
      switch(s) {
      case "3DS":  return _3DS;
      case "_3DS": throw new IllegalArgumentException("unknown 3D format");
      default:     return valueOf(s);
      }
    }
  }

  /**
   * Hierarchy mode of geometry export.
   */
  public enum HierarchyMode {
    Hierarchy, MatrixStack, MaterialStack, Flat, Path, Children;

    /**
     * Check if combination of hierarchy mode and format is valid.
     * @param format format to check hierarchy mode against
     * @return <C>true</C> if combination is valid
     */
    public boolean isValidForFormat(Format format) {
      // GFX accepts every mode except Path and Children, FBX only Hierarchy and Flat, and IGXC
      // only Path and Children; all other formats accept none.
      switch(this) {
      case Hierarchy:     return format == Format.GFX || format == Format.FBX;
      case MatrixStack:   return format == Format.GFX;
      case MaterialStack: return format == Format.GFX;
      case Flat:          return format == Format.GFX || format == Format.FBX;
      case Path:          return format == Format.IGXC;
      case Children:      return format == Format.IGXC;
      }
      // Reached only if a constant is added without a case above.
      throw new AssertionError(this);
    }

    /**
     * Get corresponding geometry export option.
     * @param format format to check hierarchy mode against
     * @return export option, empty if no option is needed
     */
    public String getGeometryExportOption(Format format) {
      // This precondition is checked only when assertions are enabled; with them off, an invalid
      // combination still gets an option below.
      assert isValidForFormat(format);
      switch(this) {
      case Hierarchy:     return "-hierarchy";
      case MatrixStack:   return "-matrixStack";
      case MaterialStack: return "-materialStack";
      // Path and Flat need no option, signalled by an empty string, while Children reuses the
      // hierarchy option.
      case Path:          return "";
      case Children:      return "-hierarchy";
      case Flat:          return "";
      }
      throw new AssertionError(this);
    }
  }

  /**
   * Mesh resolution of geometry export.
   */
  public enum Resolution {
    /**
     * Default has an empty option string, meaning no option is needed.
     */
    Default(""),
    Low("-low");

    private final String m_option;

    private Resolution(String option) {
      m_option = option;
    }

    /**
     * Corresponding geometry export option.
     * @return geometry export option (empty if none is needed)
     */
    public String getGeometryExportOption() {
      return m_option;
    }
  }

  /**
   * Filter function for GFJ texture scaling.
   */
  public enum ScaleFilter {
    Legacy, Linear, BiCubic, Lanczos2
  }

  /**
   * ID Mapping Type
   */
  public enum IdMapType implements Flag<IdMapType> {
    BasketIds, GeometryIds;

    /**
     * One bit per constant by ordinal: BasketIds is 1 and GeometryIds is 2. The single-flag set is
     * built once per constant and returned on every flags() call.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<IdMapType> m_flags = new Flags<>(this);

    /**
     * {@inheritDoc}
     */
    @Override public int value() {
      return m_value;
    }

    /**
     * {@inheritDoc}
     */
    @Override public Flags<IdMapType> flags() {
      return m_flags;
    }
  }

  /**
   * 3D format of this export setup.
   * @return format
   */
  Format getFormat();

  /**
   * Return the extension of the exported geometry file without the preceding period.
   * @return target extension
   */
  String getExportedGeometryFileExtension();

  /**
   * Return exported geometry file for given folder and base file name.
   * @param folder export folder
   * @param baseFileName base file name without extension
   * @return exported geometry file
   */
  Path getExportedGeometryFile(Path folder, Path baseFileName);

  /**
   * List of geometry extensions this export entry might generate. It may be empty.
   * @return geometry extensions
   */
  List<String> getGeometryExtensions();

  /**
   * List of image extensions this export entry might generate. It may be empty.
   * @return image extensions
   */
  List<String> getImageExtensions();

  /**
   * Append converter arguments for this setup to an argument list.
   * @param arguments arguments list to append to
   */
  void appendConverterArguments(List<String> arguments);

  /**
   * Returns layer control of this export setup.
   * @return layer control
   */
  String getLayerControl();

  /**
   * Check if DWG export is enabled.
   * @return <CODE>true</CODE> if DWG support is present for this 3d exporter
   */
  boolean isDWGEnabled();

  /**
   * Check if export of set articles is supported.
   * @return <CODE>true</CODE> if set article export is supported
   */
  boolean isSetArticleExportSupported();

  /**
   * Check if export of OCD articles is supported.
   * @return <CODE>true</CODE> if OCD article export is supported
   */
  boolean isOCDArticleExportSupported();

  /**
   * Check if exporting an obx file is required.
   * @return <CODE>true</CODE> if an obx must be exported
   */
  boolean isOBXSupportRequired();

  /**
   * Check if exporting an obx file is enabled or not for this export type.
   * @return <CODE>true</CODE> if an obx can be exported
   */
  boolean getOBXEnabled();

  /**
   * Encoding of the obx file.
   * @return the OBX encoding
   */
  Charset getOBXEncoding();

  /**
   * Check if OBX is exported.
   * @return <C>true</C> if OBX is exported
   */
  boolean isExportingOBX();

  /**
   * Get the OBX path for the given export folder.
   * @param folder path to export folder
   * @return OBX path
   * @throws IOException on I/O error
   */
  Path getOBXPath(Path folder) throws IOException;

  /**
   * Check if price data is omitted.
   * @return <C>true</C> if price data is omitted
   */
  boolean getOmitPriceData();

  /**
   * @return True if CRC128 export is enabled and this is a supported format
   */
  boolean isCRC128Enabled();

  /**
   * Id maps to include in the generated file.
   * @return id maps we should include in the generated file
   */
  Flags<IdMapType> getIdMapType();

  /**
   * Revit flag of this export setup.
   * @return Revit flag
   */
  boolean getRevit();

  /**
   * If the geometry path gives rise to more than one file, those files will be zipped into a container.
   * @return true if the format requires a zip container, false otherwise.
   */
  boolean isZipContainerRequired();

  /**
   * @return suffix of the zip container, or empty
   */
  String getZipContainerSuffix();

  /**
   * Determine the compression level of a file.
   * @param file file to return compression level for, name must be relative to archive
   * @return Deflate compression level
   */
  int getCompressionLevel(Path file);

  /**
   * Check if entries are centered on the XZ-plane.
   * @return <C>true</C> if entries are centered on the XZ-plane
   */
  boolean getCenterXZ();

  /**
   * Returns preview image file setup belonging to this geometry setup.
   * @return preview image file setup
   */
  IImageExportSetup getPreviewImageSetup();

  /**
   * Get PEC camera specification string.
   * @return camera spec
   */
  String getPECCameraSpecification();

  /**
   * Return whether the combination of geometry export setup and image export setup allows caching of the GFJ container.
   * @return <CODE>true</CODE> if it does
   */
  boolean isCacheableGFJ();

  /**
   * Return information for GLDF-export.
   * @return linked GLDF-info
   */
  GLDFInfo getGLDFInfo();

  /**
   * Set information for GLDF-export.
   * @param gldfInfo GLDF-Info
   */
  void setGLDFInfo(GLDFInfo gldfInfo);

  /**
   * Return list of light emitting objects.
   * @return list of light emitting objects
   */
  List<LightEmittingObject> getLightEmittingObjects();

  /**
   * Sets the light emitting object list.
   * @param lightEmittingObjects List of objects
   */
  void setLightEmittingObjects(List<LightEmittingObject> lightEmittingObjects);
}
