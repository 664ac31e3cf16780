/*
 * Holds the options of an image export and derives effective values from them for the export-setup
 * and ICameraSetupParams interfaces. Instances come from newInstance, which fills unset options
 * with defaults and rejects invalid combinations in setDefaultOptionValues. Most getters assume
 * that pass has run, because nullable fields such as azimuth, elevation and hideSubArticles are
 * unboxed on read. Unset options are marked by null, NaN or a negative margin. Changes after setup
 * go through clone-and-modify, as in setHideSubArticles, and reset the digest. The nested shadow,
 * OSAO and outline parameter sets are created lazily and are exposed by their getters only while
 * enabled.
 */
package egr.eai.basket.export;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.fapi.ProjectionMode;
import egr.eai.fw.ISession;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.ColorSpace;
import egr.eai.types.Vector3;
import egr.eai.util.Funcs;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.Tuple;

import java.security.MessageDigest;
import java.util.List;

/**
 * Implementation of the {@link IImageExportSetup} interface.
 */
public class ImageExportSetup extends AbstractImageExportSetup implements Cloneable, ICameraSetupParams {

  protected Format       m_format = Format.JPG;
  protected int          m_width = 0;
  protected int          m_height = 0;
  /**
   * Negative means no margin was given; setDefaultOptionValues replaces it with 5 for
   * true-to-scale exports and rejects any explicit margin otherwise.
   */
  protected int          m_margin = -1;

  /**
   * Null lets getAntialias derive the value from the resampling factor.
   */
  protected Boolean      m_antialias = null;
  protected int          m_resample = 2;
  protected int          m_quality = 80;
  /**
   * Null makes getAmbientLight choose a default that depends on the render mode.
   */
  protected Color        m_ambientLight = null;
  /**
   * Null stands for a transparent background, which validation rejects for JPG output.
   */
  protected Color        m_background = Color.WHITE;
  protected RenderMode   m_renderMode = RenderMode.Textures;
  protected boolean      m_enableShaders = true;
  protected boolean      m_outlineEdges = false;
  protected int          m_fadeBorder = 0;

  protected ShadowPlaneParameterSet m_shadowPlaneParams;
  protected OSAOParameterSet m_osaoParams;

  protected RefPtState      m_refPtState = RefPtState.Center;
  protected ViewPtState     m_viewPtState = ViewPtState.PolarDefault;
  protected Vector3         m_refPoint = Vector3.ZERO;
  protected Vector3         m_viewPoint = Vector3.ZERO;
  /**
   * NaN marks zoom as unset; setDefaultOptionValues sets 30 for normal exports and requires NaN
   * for true-to-scale ones.
   */
  protected double          m_zoom = Double.NaN;
  /**
   * NaN means the export is not true to scale; any other value makes it true to scale.
   */
  protected double          m_scale = Double.NaN;
  /**
   * Null until setDefaultOptionValues picks a default; getAzimuth and getElevation unbox these
   * fields and so require that pass to have run.
   */
  protected Double          m_azimuth = null;
  protected Double          m_elevation = null;
  protected double          m_radius;
  protected Flags<ProjectionMode> m_projMode = ProjectionMode.Geometries3D.flags();
  /**
   * Records that the projection mode was chosen explicitly, so the defaults force orthographic
   * projection only while this is false.
   */
  protected boolean         m_projModeSet = false;
  protected boolean         m_adjViewPtHeight = true;
  /**
   * Null until the defaults apply, which set true for every format except MCP.
   */
  protected Boolean         m_hideSubArticles = null;

  protected String          m_layerControl = "";
  /**
   * Resolved once from the session at construction.
   */
  protected final ColorSpace m_colorSpace;

  protected boolean         m_mcpOBX = true;
  protected boolean         m_mcpOmitPriceData = false;
  protected boolean         m_mcpComIDs = false;

  protected OutlineParameterSet m_outlineParams;

  protected ImmutableList<String> m_extraConvertOptions = Immutable.emptyList();
  protected ImmutableList<String> m_extraConfigureOptions = Immutable.emptyList();


  protected ImageExportSetup(ISession session) {
    m_colorSpace = Funcs.getColorSpace(session, false);
  }

  /**
   * Builds an instance from the field defaults and validates it; those defaults are expected to
   * pass, so an ArgumentException here is treated as a programming error instead of being passed
   * to the caller.
   */
  public static ImageExportSetup newInstance(ISession session) {
    try {
      ImageExportSetup r = new ImageExportSetup(session);
      r.setDefaultOptionValues();
      return r;
    } catch (ArgumentException e) {
      throw new AssertionError("unexpected exception", e);
    }
  }


  // -------------------------------------------------------------------------------------------- //

  @Override
  public final int getHeight() {
    return m_height;
  }

  @Override
  public final int getWidth() {
    return m_width;
  }

  @Override
  public final int getMargin() {
    return m_margin;
  }

  @Override
  public final String getSuffix() {
    return m_format.getSuffix();
  }

  @Override
  public final Format getFormat() {
    return m_format;
  }

  @Override
  public final boolean getAntialias() {
    // An explicit setting wins; otherwise antialiasing is on only at resampling factor 1, so the
    // default factor 2 yields false.
    return m_antialias != null ? m_antialias : m_resample == 1;
  }

  @Override
  public final int getResamplingFactor() {
    return m_resample;
  }

  @Override
  public final int getQuality() {
    return m_quality;
  }

  @Override
  public final Color getAmbientLight() {
    Color r = m_ambientLight;
    if (r == null) {
      r = m_renderMode == RenderMode.PBR ? DEFAULT_PBR_BRIGHTNESS : DEFAULT_AMBIENT_LIGHT;
    }
    return r;
  }

  @Override
  public final Color getBackground() {
    // A null (transparent) background is reported as black here; isTransparentBackground tells the
    // two cases apart.
    return m_background != null ? m_background : Color.BLACK;
  }

  @Override
  public final boolean isTransparentBackground() {
    return m_background == null;
  }

  @Override
  public final RenderMode getRenderMode() {
    return m_renderMode;
  }

  @Override
  public final boolean getEnableShaders() {
    // Only the Textures mode honours the shaders option; PBR always reports shaders on and every
    // other mode reports them off.
    switch (m_renderMode) {
    case Textures: return m_enableShaders;
    case PBR: return true;
    default: return false;
    }
  }

  @Override
  public final boolean getOutlineEdges() {
    return m_outlineEdges;
  }

  @Override
  public final Color getOutlineColor() {
    return Color.BLACK;
  }

  @Override
  public final int getOutlineWidth() {
    return 1;
  }

  @Override
  public final int getFadeBorder() {
    return m_fadeBorder;
  }

  @Override
  public final ShadowPlaneParameterSet getShadowPlaneParameterSet() {
    // Going through shadowPlaneParams creates an enabled default set on the first call, so this
    // returns non-null unless the set was explicitly disabled.
    ShadowPlaneParameterSet s = shadowPlaneParams();
    return s.enabled ? s : null;
  }

  @Override
  public final OSAOParameterSet getOSAOParameterSet() {
    OSAOParameterSet osao = m_osaoParams;
    // Unlike the shadow set, this set is not created here; a missing set and a disabled set both
    // yield null.
    return osao != null && osao.enabled ? osao : null;
  }

  @Override
  public final OutlineParameterSet getOutlineParameterSet() {
    OutlineParameterSet outl = m_outlineParams;
    return outl != null && outl.enabled ? outl : null;
  }

  @Override
  public final double getScale() {
    // Callers must check isTrueToScale first, since NaN means no scale was given.
    assert !Double.isNaN(m_scale);
    return m_scale;
  }

  @Override
  public final boolean isTrueToScale() {
    return !Double.isNaN(m_scale);
  }

  @Override
  public final boolean is3DFormat() {
    return isRasterImageFormat() || is3DVectorGraphicsFormat();
  }

  @Override
  public final boolean isVectorGraphicsFormat() {
    return m_format != null && m_format.isVectorGraphicsFormat();
  }

  @Override
  public final boolean getHideSubArticles() {
    // Unboxes the field, so setDefaultOptionValues must already have replaced its null default.
    return m_hideSubArticles;
  }

  @Override
  public final ImageExportSetup setHideSubArticles(boolean cond) {
    // Copy-on-write: an unchanged value returns this instance; otherwise a clone carries the
    // change and resets its own digest, leaving the original untouched.
    if (m_hideSubArticles == cond) {
      return this;
    }
    ImageExportSetup r = clone();
    r._setHideSubArticles(cond);
    return r;
  }

  @Override
  public final String getLayerControl() {
    return m_layerControl;
  }

  @Override
  public final ColorSpace getColorSpace() {
    return m_colorSpace;
  }

  @Override
  public final boolean getMCPExportOBX() {
    return m_mcpOBX;
  }

  @Override
  public final boolean getMCPOmitPriceData() {
    return m_mcpOmitPriceData;
  }

  @Override
  public final boolean getMCPExportComIDs() {
    return m_mcpComIDs;
  }

  @Override
  public final ImmutableList<String> getExtraConvertOptions() {
    return m_extraConvertOptions;
  }

  @Override
  public final ImmutableList<String> getExtraConfigureOptions() {
    return m_extraConfigureOptions;
  }

  @Override
  public Flags<ProjectionMode> getProjectionMode() {
    return m_projMode;
  }


  // -------------------------------------------------------------------------------------------- //
  // ICameraSetupParams

  @Override
  public RefPtState getRefPointState() {
    return m_refPtState;
  }

  @Override
  public ViewPtState getViewPointState() {
    return m_viewPtState;
  }

  @Override
  public Vector3 getRefPoint() {
    return m_refPoint;
  }

  @Override
  public Vector3 getViewPoint() {
    return m_viewPoint;
  }

  @Override
  public double getZoom() {
    return m_zoom;
  }

  @Override
  public double getAzimuth() {
    return m_azimuth;
  }

  @Override
  public double getElevation() {
    return m_elevation;
  }

  @Override
  public double getRadius() {
    return m_radius;
  }

  @Override
  public boolean mustAdjustViewPointHeight() {
    return m_adjViewPtHeight;
  }

  @Override
  public double getPreferredViewPointHeight() {
    return 1.7;
  }


  // -------------------------------------------------------------------------------------------- //

  @Override
  public final Pair<Integer, Integer> computeTrueToScaleWidthAndHeight(Bounds3 articleBounds) throws ArgumentException {
    if (!isTrueToScale()) {
      throw new IllegalStateException("export setup not true-to-scale");
    }
    // Extent of the bounding box per axis; the view direction below picks which two axes become
    // image width and height.
    Vector3 ext = articleBounds.max.sub(articleBounds.min);
    double w, h;
    // Top and bottom views span x and z, front and rear views span x and y, and left and right
    // views span z and y.
    if (m_elevation == 90.0 || m_elevation == -90.0) {
      // top or bottom view
      w = scaleAndRoundUp(ext.x);
      h = scaleAndRoundUp(ext.z);
    } else if (m_elevation == 0.0) {
      if (m_azimuth == 0.0 || m_azimuth == 180.0 || m_azimuth == -180.0) {
        // front or rear view
        w = scaleAndRoundUp(ext.x);
        h = scaleAndRoundUp(ext.y);
      } else if (m_azimuth == 90.0 || m_azimuth == -90.0) {
        // left or right view
        w = scaleAndRoundUp(ext.z);
        h = scaleAndRoundUp(ext.y);
      } else {
        // An azimuth such as 270 passes the multiple-of-90 check in setDefaultOptionValues but is
        // still rejected here.
        throw new IllegalStateException("longitude must be +/-180, +/-90, or 0 if scale is non-zero");
      }
    } else {
      throw new IllegalStateException("latitude must be +/-90 or 0 if scale is non-zero");
    }
    // The margin pads both sides: an extent of 2.0 at scale 100 in a raster format gives 200, plus
    // 2 * 5 for the default margin, so 210.
    w += 2 * m_margin; h += 2 * m_margin;
    // The limit applies to the size times the resampling factor, so 210 at factor 2 is checked as
    // 420.
    if (w * m_resample > maxImageSize() || h * m_resample > maxImageSize()) {
      throw new ArgumentException("bounds", "given bounds, image scaling factor and resampling factor result in violation of maximum image size");
    }
    return Tuple.create((int) w, (int) h);
  }

  @Override
  public final CameraSetup computeCameraSetup(Bounds3 articleBounds) {
    return CameraSetup.compute(this, articleBounds);
  }

  @Override
  public final boolean isLightDisabled() {
    return false;
  }

  @Override
  public final List<LightSetup> computeLightSetups(Bounds3 articleBounds, CameraSetup cs) {
    // No light setups are produced, so the lighting digest below covers only the ambient light.
    return Immutable.emptyList();
  }

  @Override
  public final void updateCameraDigest(MessageDigest md) {
    updateCameraDigest(md, isTrueToScale(), m_scale, m_zoom, m_azimuth, m_elevation, m_projMode);
  }

  @Override
  public final void updateLightingDigest(MessageDigest md) {
    mdUpdate(md, getAmbientLight());
  }


  // -------------------------------------------------------------------------------------------- //
  // implementation

  void _setHideSubArticles(boolean cond) {
    m_hideSubArticles = cond;
    resetDigest();
  }

  @Override
  protected ImageExportSetup clone() {
    try {
      return (ImageExportSetup) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Fills unset options with defaults and rejects invalid combinations; the steps run in this
   * order because later checks read values set earlier, e.g. the true-to-scale checks need azimuth
   * and elevation already defaulted.
   */
  protected final void setDefaultOptionValues() throws ArgumentException {
    // Two-dimensional vector formats get orthographic projection unless the caller already chose a
    // mode.
    if (is2DVectorGraphicsFormat()) {
      if (!m_projModeSet) {
        m_projMode = m_projMode.set(ProjectionMode.Orthographic);
        m_projModeSet = true;
      }
    }
    boolean trueToScale = isTrueToScale();
    // A null format counts as raster in isRasterImageFormat, so a non-scaled export without a
    // format becomes JPG with the -15/20 default view, while a true-to-scale one becomes PNG.
    if (!trueToScale && is3DFormat()) {
      if (m_format == null) {
        m_format = Format.JPG;
      }
      if (m_azimuth == null) {
        m_azimuth = -15.0;
      }
      if (m_elevation == null) {
        m_elevation = 20.0;
      }
    } else {
      if (m_format == null) {
        m_format = Format.PNG;
      }
      if (m_azimuth == null) {
        m_azimuth = 0.0;
      }
      if (m_elevation == null) {
        // With azimuth 0 the default is a top view at elevation 90; any other azimuth gets
        // elevation 0.
        m_elevation = m_azimuth == 0.0 ? 90.0 : 0.0;
      }
    }

    if (m_format == Format.JPG && m_background == null) {
      throw new ArgumentException("options", "JPEG does not support a transparent background");
    }

    if ((m_elevation == -90.0 || m_elevation == 90.0) && m_azimuth != 0.0) {
      throw new ArgumentException("options", "alpha must be 0.0 if beta is +/- 90.0");
    }

    if (trueToScale) {
      // apply true-to-scale options
      if (m_width != 0 || m_height != 0) {
        throw new ArgumentException("options", "option 'scale' cannot be used with options 'width' or 'height'");
      }
      if (!Double.isNaN(m_zoom)) {
        throw new ArgumentException("options", "options 'scale' and 'zoom' are mutually exclusive");
      }
      // if margin data not available, set default
      if (m_margin < 0) {
        m_margin = 5;
      }
      // Only views along an axis have a fixed scale in both image directions, which
      // computeTrueToScaleWidthAndHeight relies on.
      if (m_azimuth % 90.0 != 0.0 || m_elevation % 90.0 != 0.0) {
        throw new ArgumentException("options", "option 'scale' requires alpha and beta to be multiples of 90.0 degree");
      }
      // Perspective projection has no single scale, so orthographic projection is forced when no
      // mode was chosen, and an explicit non-orthographic choice is an error.
      if (!m_projModeSet) {
        m_projMode = m_projMode.set(ProjectionMode.Orthographic);
      } else if (!m_projMode.isSet(ProjectionMode.Orthographic)) {
        throw new ArgumentException("options", "option 'scale' can be used with orthographic projection mode only");
      }
    } else {
      // normal case 
      if (m_width == 0 && m_height == 0) {
        // set to default value
        m_height = m_width = isRasterImageFormat() ? 512 : 384;
      } else if (m_width == 0) {
        m_width = m_height;
      } else if (m_height == 0) {
        m_height = m_width;
      }
      // Only raster output is size-limited here; e.g. width 2048 at factor 2 is checked as 4096.
      if (isRasterImageFormat() && (m_width * m_resample > maxImageSize() || m_height * m_resample > maxImageSize())) {
        throw new ArgumentException("options", "product of option values 'width/height' and 'resample' must not be greater than %d", maxImageSize());
      }
      // Any margin of 0 or more counts as given, so only negative values pass.
      if (m_margin >= 0) {
        throw new ArgumentException("options", "option 'margin' requires use of option 'scale'");
      }
      if (Double.isNaN(m_zoom)) {
        m_zoom = 30.0;
      }
    }

    if (!m_projMode.isSet(ProjectionMode.Geometries3D) && !m_projMode.isSet(ProjectionMode.Geometries2D)) {
      throw new ArgumentException("options", "at least one of 'enable2D' or 'enable3D' must be 'true'");
    }
    if (m_projMode.isSet(ProjectionMode.ZBuffer2D) && !m_projMode.isSet(ProjectionMode.Geometries2D)) {
      // reset ZBuffer2D mode if 2D projection is disabled
      m_projMode = m_projMode.reset(ProjectionMode.ZBuffer2D);
    }

    if (isTrueToScale()) {
      // just to be sure
      m_fadeBorder = 0;
    } else {
      // fade border must be smaller than smallest image dimension
      if (m_fadeBorder * 2 > Math.min(m_width, m_height)){
        // With the default 512x512, a fade border of 256 passes and 257 fails, because 514 > 512.
        throw new ArgumentOutOfRangeException("options", m_fadeBorder, "option 'fadeBorder' out of range");
      }
    }

    if (m_hideSubArticles == null) {
      m_hideSubArticles = m_format != Format.MCP;
    }

    if (m_format == Format.MCP && m_mcpOBX) {
      m_mcpComIDs = true; // always export component ID when obx export requested
    }

    // Any outline set that was created, even a disabled one, blocks raster output, since only its
    // existence is tested.
    if (isRasterImageFormat() && m_outlineParams != null) {
      throw new ArgumentException("options", "outline.* options not allowed with raster image format");
    }
  }

  protected final boolean isRasterImageFormat() {
    // A missing format counts as raster, which makes is3DFormat true before the format default is
    // applied.
    return m_format == null || m_format.isRasterImageFormat();
  }

  /**
   * Lazily creates the set on first access and keeps it, so later calls and
   * getShadowPlaneParameterSet see the same object.
   */
  protected final ShadowPlaneParameterSet shadowPlaneParams() {
    ShadowPlaneParameterSet r = m_shadowPlaneParams;
    if (r == null) {
      r = new ShadowPlaneParameterSet();
      m_shadowPlaneParams = r;
    }
    return r;
  }

  /**
   * Same lazy creation; the new set starts disabled, so getOSAOParameterSet still returns null
   * until enabled is set.
   */
  protected final OSAOParameterSet osaoParams() {
    OSAOParameterSet r = m_osaoParams;
    if (r == null) {
      r = new OSAOParameterSet();
      m_osaoParams = r;
    }
    return r;
  }

  /**
   * Same lazy creation; once the set exists, validation rejects raster formats even while it is
   * disabled.
   */
  protected final OutlineParameterSet outlineParams() {
    OutlineParameterSet r = m_outlineParams;
    if (r == null) {
      r = new OutlineParameterSet();
      m_outlineParams = r;
    }
    return r;
  }

  /**
   * Vector formats round up after subtracting 1e-10, so a floating-point result like
   * 200.0000000001 stays 200; raster formats round to nearest, so 12.3 gives 13 for vector and 12
   * for raster.
   */
  private double scaleAndRoundUp(double x) {
    double r = x * m_scale;
    return isVectorGraphicsFormat() ? Math.ceil(r - 1e-10) : Math.rint(r);
  }


  // -------------------------------------------------------------------------------------------- //
  // contained classes

  protected static final class ShadowPlaneParameterSet implements IShadowPlaneParameterSet {

    /**
     * Enabled by default, unlike the OSAO and outline sets.
     */
    public boolean             enabled = true;
    public double              border = -0.1;
    public Color               color = null;
    public Double              smoothness = null;
    public double              mirror = 0.0;
    public ShadowPlaneColorMode colorMode = ShadowPlaneColorMode.Color;
    public int                 mapSize = -1;
    public ShadowFilter        filter = ShadowFilter.None;
    public double              maxY = -1.0;
    public double              intensity = -1.0;
    public int                 samples = 20;

    ShadowPlaneParameterSet() {}

    @Override
    public double getBorder() {
      // The border applies only without a shadow filter; filtered shadows report 0.
      return filter == ShadowFilter.None ? border : 0.0;
    }

    @Override
    public Color getColor() {
      Color r = color; // local copy for thread safety
      if (r != null) return r;
      // Without an explicit colour, the default depends on the filter: 0.25 for DOF and 0.5
      // otherwise.
      switch (filter) {
      case DOF:
        return new Color(0.25f);
      default:
        return new Color(0.5f);
      }
    }

    @Override
    public double getSmoothness() {
      Double r = smoothness; // local copy for thread safety
      if (r != null) {
        return r;
      }
      // Without an explicit value, each listed filter has its own default smoothness; None and any
      // unlisted filter use 0.20.
      switch (filter) {
      case DOF:
        return 0.05;
      case Gauss2:
        return 1.0;
      case Lightmap:
        return 0.02;
      default:
        return 0.20;
      }
    }

    @Override
    public double getMirror() {
      return mirror;
    }

    @Override
    public ShadowPlaneColorMode getColorMode() {
      return colorMode;
    }

    @Override
    public int getMapSize() {
      return mapSize;
    }

    @Override
    public ShadowFilter getFilter() {
      return filter;
    }

    @Override
    public double getMaxY() {
      // A non-positive maxY is replaced only for DOF, which then uses 0.25; other filters return
      // the stored value unchanged.
      return maxY <= 0.0 && filter == ShadowFilter.DOF ? 0.25 : maxY;
    }

    @Override
    public double getIntensity() {
      return intensity;
    }

    @Override
    public int getSamples() {
      return samples;
    }

    @Override
    public void update(MessageDigest md) {
      // Feeds the effective values, including the filter-based defaults, in a fixed order; fields
      // that the chosen filter ignores are left out, so they don't change the digest.
      mdUpdate(md, getColor());
      mdUpdate(md, getSmoothness());
      double mirror = getMirror();
      // A zero mirror is written as 0, and any other value is shifted by 1.
      mdUpdate(md, mirror != 0.0 ? mirror + 1.0 : 0.0);
      mdUpdate(md, getColorMode().ordinal());
      ShadowFilter filter = getFilter();
      if (filter == ShadowFilter.None) {
        // -1 takes the filter slot when no filter is set, followed by the border, which applies
        // only in this case.
        mdUpdate(md, -1);
        mdUpdate(md, getMapSize());
        mdUpdate(md, getBorder());
      } else {
        mdUpdate(md, filter.ordinal());
        mdUpdate(md, getMapSize());
        mdUpdate(md, getMaxY());
        // Intensity and samples are hashed only for the Lightmap filter.
        if (filter == ShadowFilter.Lightmap) {
          mdUpdate(md, getIntensity());
          mdUpdate(md, getSamples());
        }
      }
    }

  }

  protected static final class OSAOParameterSet implements IOSAOParameterSet {

    /**
     * Disabled by default, so getOSAOParameterSet returns null until a caller enables the set.
     */
    public boolean enabled = false;
    public double  radius = 10.0;
    public double  intensity = 0.3;
    public int     mapSize = 1024;
    public double  smoothness = 0.02;
    public int     samples = 20;

    OSAOParameterSet() {}

    @Override
    public double getRadius() {
      return radius;
    }

    @Override
    public double getIntensity() {
      return intensity;
    }

    @Override
    public int getMapSize() {
      return mapSize;
    }

    @Override
    public double getSmoothness() {
      return smoothness;
    }

    @Override
    public int getSamples() {
      return samples;
    }

    @Override
    public void update(MessageDigest md) {
      // Hashing assumes an enabled set, which the getter ensures by returning null otherwise; the
      // leading 0 is written before the parameters.
      assert enabled;
      mdUpdate(md, 0);
      mdUpdate(md, radius);
      mdUpdate(md, intensity);
      mdUpdate(md, mapSize);
      mdUpdate(md, smoothness);
      mdUpdate(md, samples);
    }

  }

  protected static final class OutlineParameterSet implements IOutlineParameterSet {

    public boolean enabled = false;
    
    public int lines = 2048;
    public double smooth = 1.0;
    public double minLength = 1.0;
    public double minArea = 1.0;
    public int lineWidth = 1;
    public Color lineColor = Color.BLACK;
    public Color fillColor = null;

    OutlineParameterSet() {}
    
    @Override
    public int getNumberOfScanLines() {
      return lines;
    }

    @Override
    public double getSmoothness() {
      return smooth;
    }

    @Override
    public double getMinimumLineLength() {
      return minLength;
    }

    @Override
    public double getMinimumArea() {
      return minArea;
    }

    @Override
    public int getLineWidth() {
      return lineWidth;
    }

    @Override
    public Color getLineColor() {
      return lineColor;
    }

    @Override
    public Color getFillColor() {
      return fillColor;
    }

    @Override
    public void update(MessageDigest md) {
      // As with the OSAO set, only an enabled set is hashed, and getOutlineParameterSet returns
      // null for a disabled one.
      assert enabled;
      mdUpdate(md, 0);
      mdUpdate(md, lines);
      mdUpdate(md, smooth);
      mdUpdate(md, minLength);
      mdUpdate(md, minArea);
      mdUpdate(md, lineWidth);
      mdUpdate(md, lineColor);
      mdUpdate(md, fillColor);
    }

  }

}
