package egr.eai.basket.export;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.ColorSpace;
import egr.generic.Digest;
import egr.generic.Pair;
import egr.generic.Strings;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

/*!
 Interface to the underlying data for image exports
 */
public
interface IImageExportSetup
        extends IExportSetup {
    /**
     * Constant names double as the text parsed by fromString and, lower-cased, as most file
     * suffixes, so renaming one changes both.
     */
    public static
    enum Format {
        JPG, PNG, TGA, TIFF, SVG, PDF, EPS, PS, MCP;

        public static
        Format fromString(String s) throws IllegalArgumentException {
            // Input is upper-cased first, so "png" and "Png" both give PNG; an unknown name throws
            // IllegalArgumentException from valueOf.
            return valueOf(Strings.gToUpper(s));
        }

        public
        String getSuffix() {
            // MCP is the one format whose suffix is not its name: it gives "eimg", while TIFF
            // gives "tiff".
            if (this == MCP) {
                return "eimg";
            } else {
                return Strings.gToLower(this.toString());
            }
        }

        public
        String getFApiFormat() {
            // The default branch sits first, but the TIFF and MCP cases still take precedence over
            // it.
            switch (this) {
                default:
                    return Strings.gToLower(this.toString());
                case TIFF:
                    // The converter name for TIFF is "tif", unlike the "tiff" file suffix.
                    return "tif";
                case MCP:
                    // Callers must rule out MCP before asking for a converter format, or they get
                    // an AssertionError.
                    throw new AssertionError("MCP format not supported by FAPI converter");
            }
        }

        public
        boolean isSupportedDefaultArticleImageFormat() {
            // Only JPG and PNG are accepted as default article images.
            switch (this) {
                default:
                    return false;
                case JPG:
                case PNG:
                    return true;
            }
        }

        public
        boolean isVectorGraphicsFormat() {
            switch (this) {
                default:
                    return false;
                case SVG:
                case PDF:
                case EPS:
                case PS:
                    return true;
            }
        }

        public
        boolean isRasterImageFormat() {
            // Anything that is not a vector format counts as raster, including TGA and MCP, and
            // any constant added later unless it is listed as a vector format.
            return !isVectorGraphicsFormat();
        }
    }

    /*! @inheritDoc
     */
    @Override
    public
    IImageExportSetup setHideSubArticles(boolean hideSubArticles);

    public
    Digest getDigest();

    /*! @return desired output image height
     */
    public
    int getHeight();

    /*! @return desired output image width
     */
    public
    int getWidth();

    /*! @return margin
     */
    public
    int getMargin();

    /*! @return file suffix of the exported image
    */
    public
    String getSuffix();

    /*! @return resulting image format
     */
    public
    Format getFormat();

    /*! @return if antialiasing of the rendered image is desired at all
    */
    public
    boolean getAntialias();

    /*! @return resampling factor if antialiasing is set on
    */
    public
    int getResamplingFactor();

    /*! @return image quality
    */
    public
    int getQuality();

    /*! @return ambient lighting
     */
    public
    Color getAmbientLight();

    /*! @return background color of rendered image
     */
    public
    Color getBackground();

    /*! @return whether to render the background of the resulting image transparent, otherwise use background color property as background
     */
    public
    boolean isTransparentBackground();

    public
    RenderMode getRenderMode();

    /*! @return whether shaders are enabled
     */
    public
    boolean getEnableShaders();

    /*! @return whether the model outline is rendered
    */
    public
    boolean getOutlineEdges();

    public
    Color getOutlineColor();

    public
    int getOutlineWidth();

    /*! @return percentage of the image border that should be faded to the background color
    */
    public
    int getFadeBorder();

    public
    IShadowPlaneParameterSet getShadowPlaneParameterSet();

    public
    IOSAOParameterSet getOSAOParameterSet();

    public
    IOutlineParameterSet getOutlineParameterSet();

    /*! @return scaling factor
    */
    public
    double getScale();

    /*! @return whether the image is rendered true to scale
    */
    public
    boolean isTrueToScale();

    /*! @return whether this setup is 3d compatible
     */
    public
    boolean is3DFormat();

    /*! @return whether this setup is for vector graphics
     */
    public
    boolean isVectorGraphicsFormat();

    /*! @return layer control string
    */
    public
    String getLayerControl();

    /*! @return color space of the output image
    */
    public
    ColorSpace getColorSpace();

    public
    boolean getMCPExportOBX();
    public
    boolean getMCPOmitPriceData();
    public
    boolean getMCPExportComIDs();

    public List<String> getExtraConvertOptions();
    public List<String> getExtraConfigureOptions();

    /**
     * Width comes first and height second in the returned pair, as the name orders them; the
     * method may throw ArgumentException.
     */
    public
    Pair<Integer,Integer> computeTrueToScaleWidthAndHeight(Bounds3 boundingBox) throws ArgumentException;

    public
    CameraSetup computeCameraSetup(Bounds3 boundingBox);

    public
    boolean isLightDisabled();

    /*! @return List of LightSetup's
     */
    public
    List<LightSetup> computeLightSetups(Bounds3 boundingBox, CameraSetup camera);

    public
    boolean usesShadowReflectionMap();
    public
    Path getShadowMap();
    public
    Path getReflectionMap();

    /**
     * Writes into the caller's digest; the caller owns it and completes the hash.
     */
    public
    void updateDigest(MessageDigest digest);
    public
    void updateCameraDigest(MessageDigest digest);
    public
    void updateLightingDigest(MessageDigest digest);
}
