package egr.eai.basket.export;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.IProductInfo;
import egr.eai.fapi.ProjectionMode;
import egr.eai.ofml.CatalogInfo;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.Vector3;
import egr.eai.util.PackageId;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.List;
import java.util.Map;

/**
 * Attributes of a generated image, decoded from an attribute map.
 * <p>
 * The reference point, view point, <CODE>alpha</CODE>, <CODE>beta</CODE> and <CODE>radius</CODE> must be
 * consistent with each other, and the distance between the reference and view point must not be (almost) 0.
 */
public abstract class GeneratedImageAttributes implements ICameraSetupParams {
  /**
   * Camera setup attributes. Normal and true-to-scale images require different subsets of them.
   */
  private static enum Attribute implements Flag<Attribute> {
    /**
     * Geometry bounding box.
     */
    geoBounds(true, true),
    /**
     * Image width in pixel.
     */
    width(true, false),
    /**
     * Image height in pixel.
     */
    height(true, false),
    /**
     * Crop mode.
     */
    crop(true, false),
    /**
     * Reference point state.
     */
    refPtState(true, false),
    /**
     * View point state.
     */
    viewPtState(true, false),
    /**
     * Reference point coordinates (center of view), scene coordinates.
     */
    refPoint(true, false),
    /**
     * View point coordinates, scene coordinates.
     */
    viewPoint(true, false),
    /**
     * Yaw (a) in degree.
     */
    alpha(true, true),
    /**
     * Pitch (b) in degree.
     */
    beta(true, true),
    /**
     * View radius, distance between reference point and view point.
     */
    radius(true, false),
    /**
     * Zoom angle (opening angle) of perspective camera.
     */
    zoom(true, false),
    /**
     * Projection mode of perspective camera.
     */
    projMode(true, false),
    /**
     * Scene scale.
     */
    scale(false, true),
    /**
     * Margin around all 4 sides of image in pixel.
     */
    margin(false, true);

    /**
     * Numeric indexed access to enumeration values.
     */
    static final List<Attribute> VALUES = Immutable.asList(Attribute.values());

    // immutable
    final boolean normal;
    final boolean trueToScale;

    /**
     * Bit value of this flag.
     */
    private final int m_value;

    /**
     * The two flags tell whether a normal or a true-to-scale image requires the attribute;
     * geoBounds, alpha and beta are required by both. Each constant gets bit 1 << ordinal, so
     * geoBounds is 1 and margin is 1 << 14, and an int holds at most 32 such bits.
     */
    private Attribute(boolean normal, boolean trueToScale) {
      m_value = 1 << ordinal();
      this.normal = normal;
      this.trueToScale = trueToScale;
    }

    /**
     * {@inheritDoc}
     */
    @Override public int value() {
      return m_value;
    }

    /**
     * {@inheritDoc}
     */
    @Override public Flags<Attribute> flags() {
      return new Flags<>(this);
    }
  }

  /**
   * These stay empty until decodeAttributes sees the key. isSameArticle skips an empty catalog id
   * but compares the other four even when empty.
   */
  private String
    // filled by decodeAttributes
    m_catId = "",
    m_progId = "",
    m_manuId = "",
    m_seriesId = "",
    m_artNo = "";

  private RefPtState m_refPtState;              // refPtState
  private ViewPtState m_viewPtState;            // viewPtState
  private Vector3 m_refPoint;                   // refPoint
  private Vector3 m_viewPoint;                  // viewPoint
  private Double m_scale;                   // scale
  private Double m_zoom;                    // zoom, opening angle
  private Double m_alpha, m_beta, m_beta0, m_radius; // spherical view coordinates relative to m_refPoint (m_beta0 has camera adjustment)
  private Flags<ProjectionMode> m_projMode;     // projection mode (<code>Orthographic3D</code> for true-to-scale images)
  private int m_width, m_height;                // image width, height
  /**
   * -1 marks the margin as not given, because 0 is a valid parsed margin.
   */
  private int m_margin = -1;                    // margin in pixel padding images
  private Boolean m_cropImg;                    // crop mode, <code>true</code> = crop
  private Boolean m_hierImgGen;                 // hierarchical image generation, <code>true</code> = hierarchical
  private RenderMode m_reMode;                  // rendering mode
  private boolean m_outlEdges;                  // outlined edges
  private int m_outlWidth;                      // width of outlines
  private Color m_bgColor, m_ambLight, m_outlColor; // lighting/coloring

  private Bounds3 m_geoBounds;

  private boolean m_cameraSetupAvailable;

  private static final Flags<Attribute>
    ALL_ATTRS = new Flags<>(Attribute.VALUES),
    NORMAL_ATTRS,
    TRUE_TO_SCALE_ATTRS;

  static {
    // NORMAL_ATTRS is built by removing every non-normal attribute from ALL_ATTRS, and
    // TRUE_TO_SCALE_ATTRS by adding every true-to-scale one. Each ends up as the set its image
    // kind requires.
    Flags<Attribute>
      notNormal = ALL_ATTRS,
      trueToScaleAttrs = Flags.empty();

    for(Attribute a: Attribute.VALUES) {
      if(!a.normal) notNormal = notNormal.reset(a);
      if(a.trueToScale) trueToScaleAttrs = trueToScaleAttrs.set(a);
    }
    NORMAL_ATTRS = notNormal;
    TRUE_TO_SCALE_ATTRS = trueToScaleAttrs;
  }

  @Override public Flags<ProjectionMode> getProjectionMode() {
    return m_projMode;
  }

  @Override public RefPtState getRefPointState() {
    return m_refPtState;
  }

  @Override public ViewPtState getViewPointState() {
    return m_viewPtState;
  }

  @Override public Vector3 getRefPoint() {
    return m_refPoint;
  }

  @Override public Vector3 getViewPoint() {
    return m_viewPoint;
  }

  @Override public double getZoom() {
    return m_zoom;
  }

  @Override public double getAzimuth() {
    return m_alpha;
  }

  @Override public double getElevation() {
    // beta0 overrides beta when given; beta is still required and is the one checked against the
    // points.
    return m_beta0 != null? m_beta0: m_beta;
  }

  @Override public double getRadius() {
    return m_radius;
  }

  /**
   * Adjustment is requested exactly when beta0 was supplied.
   */
  @Override public boolean mustAdjustViewPointHeight() {
    return m_beta0 != null;
  }

  @Override public double getPreferredViewPointHeight() {
    // This is a constant, independent of the decoded attributes.
    return 1.7;
  }

  /**
   * Original elevation, before adjustment.
   * @return original elevation, not adjusted, or <C>null</C> if no adjustment is needed
   */
  public Double getBeta0() {
    return m_beta0;
  }

  /**
   * Scene scale.
   * @return scene scale
   */
  public double getScale() {
    return m_scale;
  }

  /**
   * Bounding box of geometry.
   * @return 3D bounding box
   */
  public Bounds3 getBounds() {
    return m_geoBounds;
  }

  /**
   * Decode relevant attributes from argument map and return <C>true</C> on success. Errors are reported
   * through the {@link #error} method.
   * @param attrs attribute map
   * @return <C>true</C> on success, else <C>false</C>
   */
  public boolean decodeAttributes(Map<String, String> attrs) {
    // init some variables that need to be known outside value loop
    String refPointStr = "", viewPointStr = "", alphaStr = "", betaStr = "", radiusStr = "";
    RenderMode reMode = null;
    boolean outlEdges = false;
    int outlWidth = 1;
    // These defaults apply when reMode is given but these keys are not.
    Color bgColor = Color.WHITE, ambLight = new Color(0.4f), outlColor = Color.BLACK;

    // parse attribute values
    for(Map.Entry<String, String> attr: attrs.entrySet()) {
      // Keys are handled in map iteration order and unknown keys are ignored. Where progId and
      // pkgName both set the prog id, the later entry wins.
      final String attrName = attr.getKey(), attrValue = attr.getValue();
      switch(attrName) {
      case "progId":   m_progId = attrValue; break;
      // pkgName is converted to the '@' prog id form by pkgNameToProgId.
      case "pkgName":
        if((m_progId = pkgNameToProgId(attrValue)) == null) return error("invalid package name '%s'", attrValue);
        break;
      case "catId":    m_catId = attrValue; break;
      case "manuId":   m_manuId = attrValue; break;
      case "seriesId": m_seriesId = attrValue; break;
      case "artNo":    m_artNo = attrValue; break;
      case "varCode":
        break;
      case "refPtState":
        // States are given as enum ordinals; Undef is rejected along with out-of-range numbers.
        if((m_refPtState = parseEnumOrdinal(attrValue, RefPtState.class)) == null || m_refPtState == RefPtState.Undef) return error("invalid reference point state '%s'", attrValue);
        break;
      case "viewPtState":
        if((m_viewPtState = parseEnumOrdinal(attrValue, ViewPtState.class)) == null || m_viewPtState == ViewPtState.Undef) return error("invalid view point state '%s'", attrValue);
        break;
      case "refPoint":
        if((m_refPoint = parseVector3(attrValue)) == null) return error("invalid reference point '%s'", attrValue);
        refPointStr = attrValue;
        break;
      case "viewPoint":
        if((m_viewPoint = parseVector3(attrValue)) == null) return error("invalid view point '%s'", attrValue);
        viewPointStr = attrValue;
        break;
      case "scale":
        // Accepted inclusive ranges: scale 1..10000, zoom 1..89 degrees, alpha -180..180, beta and
        // beta0 -90..90, radius 0.001..1000.
        if((m_scale = parseDouble(attrValue, 1, 10000)) == null) return error("invalid scale '%s'", attrValue);
        break;
      case "zoom":
        if((m_zoom = parseDouble(attrValue, 1, 89)) == null) return error("invalid zoom '%s'", attrValue);
        break;
      case "alpha":
        if((m_alpha = parseDouble(attrValue, -180, 180)) == null) return error("invalid alpha '%s'", attrValue);
        alphaStr = attrValue;
        break;
      case "beta":
        if((m_beta = parseDouble(attrValue, -90, 90)) == null) return error("invalid beta '%s'", attrValue);
        betaStr = attrValue;
        break;
      case "beta0":
        if((m_beta0 = parseDouble(attrValue, -90, 90)) == null) return error("invalid beta0 '%s'", attrValue);
        // betaStr only feeds the inconsistency message, so it shows whichever of beta and beta0
        // came last.
        betaStr = attrValue;
        break;
      case "radius":
        if((m_radius = parseDouble(attrValue, 0.001, 1000)) == null) return error("invalid radius '%s'", attrValue);
        radiusStr = attrValue;
        break;
      case "projMode":
        if((m_projMode = parseProjectionMode(attrValue)) == null) return error("invalid projection mode '%s'", attrValue);
        break;
      case "width":
        // Width, height and outline width must be at least 1, and margin at least 0, so a width or
        // height of 0 afterwards means the key was absent.
        if((m_width = parseUnsignedInt(attrValue, 1)) < 0) return error("invalid image width '%s'", attrValue);
        break;
      case "height":
        if((m_height = parseUnsignedInt(attrValue, 1)) < 0) return error("invalid image height '%s'", attrValue);
        break;
      case "margin":
        if((m_margin = parseUnsignedInt(attrValue, 0)) < 0) return error("invalid margin '%s'", attrValue);
        break;
      case "reMode":
        if((reMode = parseEnumOrdinal(attrValue, RenderMode.class)) == null) return error("invalid rendering mode '%s'", attrValue);
        break;
      case "reFlags":
        try {
          // Only bit 0 is used, for outlined edges. For example "3" enables them and "2" does not.
          outlEdges = (Strings.gParseInt(attrValue, 10) & 1) != 0;
        } catch(ParseException ex) {
          return error("invalid render flags '%s'", attrValue);
        }
        break;
      case "bgColor":
        if((bgColor = parseColor(attrValue)) == null) return error("invalid background color '%s'", attrValue);
        break;
      case "ambLight":
        if((ambLight = parseColor(attrValue)) == null) return error("invalid ambient light '%s'", attrValue);
        break;
      case "outlColor":
        if((outlColor = parseColor(attrValue)) == null) return error("invalid outline color '%s'", attrValue);
        break;
      case "outlWidth":
        if((outlWidth = parseUnsignedInt(attrValue, 1)) < 0) return error("invalid outline width '%s'", attrValue);
        break;
      case "geoBounds":
        if((m_geoBounds = parseBounds(attrValue)) == null) return error("invalid bounding box '%s'", attrValue);
        break;
      case "crop":
        try {
          m_cropImg = Strings.gParseInt(attrValue, 10) != 0;
        } catch(ParseException ex) {
          return error("invalid image crop mode '%s'", attrValue);
        }
        break;
      case "hierImgGen":
        try {
          m_hierImgGen = Strings.gParseInt(attrValue, 10) != 0;
        } catch(ParseException ex) {
          return error("invalid hierarchical image generation mode '%s'", attrValue);
        }
        break;
      }
    }

    // set rendering, lighting and color attributes
    if(reMode != null) {
      m_reMode = reMode;
      m_outlEdges = outlEdges;
      m_bgColor = bgColor;
      m_ambLight = ambLight;
      m_outlColor = outlColor;
      m_outlWidth = outlWidth;
    }

    // check if all needed attributes have been set, using a Flags instance
    Flags<Attribute> missingAttrs = ALL_ATTRS;
    // After these resets the set holds the attributes that were given, because each absent one is
    // removed from ALL_ATTRS.
    if(m_geoBounds == null) missingAttrs = missingAttrs.reset(Attribute.geoBounds);
    if(m_width == 0) missingAttrs = missingAttrs.reset(Attribute.width);
    if(m_height == 0) missingAttrs = missingAttrs.reset(Attribute.height);
    if(m_cropImg == null) missingAttrs = missingAttrs.reset(Attribute.crop);
    if(m_refPtState == null) missingAttrs = missingAttrs.reset(Attribute.refPtState);
    if(m_viewPtState == null) missingAttrs = missingAttrs.reset(Attribute.viewPtState);
    if(m_refPoint == null) missingAttrs = missingAttrs.reset(Attribute.refPoint);
    if(m_viewPoint == null) missingAttrs = missingAttrs.reset(Attribute.viewPoint);
    if(m_alpha == null) missingAttrs = missingAttrs.reset(Attribute.alpha);
    if(m_beta == null) missingAttrs = missingAttrs.reset(Attribute.beta);
    if(m_radius == null) missingAttrs = missingAttrs.reset(Attribute.radius);
    if(m_zoom == null) missingAttrs = missingAttrs.reset(Attribute.zoom);
    if(m_projMode == null) missingAttrs = missingAttrs.reset(Attribute.projMode);
    if(m_scale == null) missingAttrs = missingAttrs.reset(Attribute.scale);
    if(m_margin < 0) missingAttrs = missingAttrs.reset(Attribute.margin);

    // Supplying scale is what selects a true-to-scale image.
    final boolean trueToScale = missingAttrs.test(Attribute.scale);
    // The required set of the chosen image kind minus the given attributes leaves the missing
    // ones. The message lists them in enum order, for example "camera setup attribute(s) missing:
    // width, zoom".
    missingAttrs = (trueToScale? TRUE_TO_SCALE_ATTRS: NORMAL_ATTRS).andNot(missingAttrs);
    if(!missingAttrs.isEmpty()) {
      final StringBuilder sb = new StringBuilder();
      sb.append("camera setup attribute(s) missing");
      String sep = ": ";
      for(Attribute a: Attribute.VALUES) if(missingAttrs.test(a)) { sb.append(sep); sep = ", "; sb.append(a); }
      return error(sb.toString());
    }

    // The result of error is ignored here, so this is reported but decoding continues.
    if(m_hierImgGen == null) error("missing hierarchical image generation mode"); // warning only
    // True-to-scale images force orthographic 3D projection and skip the point consistency check.
    // Here refPoint, viewPoint and radius may be unset, and isCameraSetupAvailable is not updated.
    if(trueToScale) {
      m_projMode = ProjectionMode.Orthographic3D;
      return true;
    }
    if(m_cropImg == null) error("missing image crop mode"); // warning only

    // check inconsistencies using (refPt, viewPt, alpha, beta, radius)
    final double viewVecLength = m_viewPoint.sub(m_refPoint).length();
    // Coincident points give no view direction, so they are rejected before any angle is compared.
    if(viewVecLength < 0.001) return error("reference point '%s' and view point '%s' are (almost) equal", refPointStr, viewPointStr);
    boolean viewVecInconsistent = false;
    // check radius == |m_viewPoint-m_refPoint|
    if(Math.abs(viewVecLength-m_radius) > 0.001) viewVecInconsistent = true;
    else {
      // compute v0--parallel to (m_viewPoint-m_refPoint)--from (alpha, beta, length),
      // and check that refPt + v0 == viewPt:
      final double alphaRad = Math.toRadians(m_alpha), betaRad = Math.toRadians(m_beta);
      // This converts spherical to Cartesian coordinates, with alpha measured in the xz-plane from
      // +z towards +x and beta towards +y. Example: alpha 90, beta 0, length 2 gives (2, 0, 0);
      // alpha 0, beta 90 gives (0, 2, 0).
      final Vector3 v0 = new Vector3(viewVecLength*Math.cos(betaRad)*Math.sin(alphaRad), viewVecLength*Math.sin(betaRad), viewVecLength*Math.cos(betaRad)*Math.cos(alphaRad));
      // Both this and the radius check use an absolute tolerance of 0.001 scene units.
      if(m_refPoint.add(v0).sub(m_viewPoint).length() > 0.001) viewVecInconsistent = true;
    }
    if(viewVecInconsistent) {
      return error("camera setup attribute inconsistency: refPoint=%s, viewPoint=%s, alpha=%s, beta=%s, radius=%s",
          refPointStr, viewPointStr, alphaStr, betaStr, radiusStr
      );
    }

    // Only a centered reference point with a polar view point state exposes the camera setup;
    // other valid states still decode successfully.
    m_cameraSetupAvailable = m_refPtState == RefPtState.Center && (m_viewPtState == ViewPtState.PolarDefault || m_viewPtState == ViewPtState.PolarManualAB);
    return true;
  }

  /**
   * Return if camera setup is available.
   * @return <C>true</C> if camera setup is available
   */
  public boolean isCameraSetupAvailable() {
    return m_cameraSetupAvailable;
  }

  /**
   * Check if preview image is generated for same article as argument.
   * @param ofmlArt Basket OfmlArticleItem
   * @return <C>true</C> if the preview image is generated for the same article
   */
  public boolean isSameArticle(IOFMLArticleItem ofmlArt) {
    // the following attributes are derived from the argument item, make sure we compare the same
    if(!m_catId.isEmpty() && !m_catId.equals(getCatalogId(ofmlArt))) return false;
    // Unlike catId, an empty prog id is still compared and matches only an article whose prog id
    // also yields an empty string.
    if(!m_progId.equals(getProgId(ofmlArt))) return false;
    if(!m_manuId.equals(ofmlArt.getManufacturerId())) return false;
    if(!m_seriesId.equals(ofmlArt.getSeriesId())) return false;
    // The article number is compared against the base article spec.
    if(!m_artNo.equals(ofmlArt.getArticleSpec(ArtSpecType.Base))) return false;
    return true;
  }

  /**
   * Report error message and return <C>false</C> as convenience for <CODE>return error(...)</CODE> idiom.
   * @param format {@link java.util.Formatter} format string, no newline
   * @param args format arguments, if any
   * @return <C>false</C>
   */
  protected abstract boolean error(String format, Object... args);

  /**
   * "0" gives Geometries3D only and "1" adds Orthographic; any other number or text gives null.
   */
  private Flags<ProjectionMode> parseProjectionMode(String s) {
    try {
      Flags<ProjectionMode> flags = new Flags<>(ProjectionMode.Geometries3D);
      switch(Strings.gParseInt(s, 10)) {
      case 0: return flags;
      case 1: return flags.set(ProjectionMode.Orthographic);
      }
    } catch(ParseException ex) {}
    return null;
  }

  private static String getCatalogId(IOFMLArticleItem ofmlArt) {
    CatalogInfo catInfo = ofmlArt.getCatalogInfo();
    return catInfo != null? pkgIdToProgIdString(catInfo.getCatalogPackage()): "";
  }

  private static String getProgId(IOFMLArticleItem ofmlArt) {
    IProductInfo pInfo = ofmlArt.getProductInfo();
    return pInfo != null? pkgIdToProgIdString(pInfo.getProgId()): "";
  }

  private static String pkgIdToProgIdString(PackageId pkgId) {
    return pkgId != null? pkgId.toString(PackageId.VersionDetail.ProgId): "";
  }

  private static String pkgNameToProgId(String pkgName) {
    CharacterIterator ci = new StringCharacterIterator(pkgName);
    char c = ci.current();
    if(c == '@') return pkgName;
    if(c != ':' || ci.next() != ':') return null;
    c = ci.next();
    StringBuilder stringBuilder = new StringBuilder(pkgName.length());
    stringBuilder.append('@');
    while(c != CharacterIterator.DONE) {
      char c0 = c;
      c = ci.next();
      if(c0 == ':' && c == ':') {
        c = ci.next();
        if(c == CharacterIterator.DONE) break;
        stringBuilder.append('_');
      }
      else stringBuilder.append(c0);
    }
    return stringBuilder.toString();
  }

  private static <E extends Enum<E>> E parseEnumOrdinal(String s, Class<E> enumCls) {
    try {
      // Negative and too-large ordinals both raise ArrayIndexOutOfBoundsException and so give
      // null.
      return enumCls.getEnumConstants()[Strings.gParseInt(s, 10)];
    } catch(ParseException | ArrayIndexOutOfBoundsException ex) {
      return null;
    }
  }

  /**
   * Returns -1 for unparsable input or a value below min, so callers test for < 0.
   */
  private static int parseUnsignedInt(String s, int min) {
    assert min >= 0;
    try {
      final int v = Strings.gParseInt(s, 10);
      return v >= min? v: -1;
    } catch(ParseException ex) {}
    return -1;
  }

  private static Double parseDouble(String s, double min, double max) {
    try {
      final double v = Strings.gParseDouble(s);
      // NaN and infinities are rejected before the range test.
      if(Double.isFinite(v) && v >= min && v <= max) return v;
    } catch(ParseException ex) {}
    return null;
  }

  private static Vector3 parseVector3(String s) {
    try {
      return Vector3.parse(s);
    } catch(ParseException ex) {}
    return null;
  }

  /**
   * Expects "[r, g, b]", with optional whitespace before each delimiter.
   */
  private static Color parseColor(String s) {
    try {
      float[] floats = new float[3];
      final StringCharacterIterator i = new StringCharacterIterator(s);
      char chr = '[';
      for(int j=0; j<floats.length; j++, chr=',') {
        if(!consumeAfterSpace(i, chr)) return null;
        float fval = (float)Strings.gParseDouble(i);
        if(!Float.isFinite(fval)) return null;
        // Components are clamped rather than rejected, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        if(fval < 0) fval = 0; else if(fval > 1) fval = 1;
        floats[j] = fval;
      }
      if(!consumeAfterSpace(i, ']')) return null;
      return new Color(floats[0], floats[1], floats[2]);
    } catch(ParseException ex) {}
    return null;
  }

  /**
   * Expects "[p0, p1]" with two vectors in the Vector3.parse syntax.
   */
  private static Bounds3 parseBounds(String s) {
    try {
      final StringCharacterIterator i = new StringCharacterIterator(s);
      if(!consumeAfterSpace(i, '[')) return null;
      final Vector3 p0 = Vector3.parse(i);
      if(!consumeAfterSpace(i, ',')) return null;
      final Vector3 p1 = Vector3.parse(i);
      if(!consumeAfterSpace(i, ']')) return null;
      // Only whitespace may follow the closing bracket.
      return Strings.gSkipSpace(i) == CharacterIterator.DONE? new Bounds3(p0, p1): null;
    } catch(ParseException ex) {}
    return null;
  }

  /**
   * Skips whitespace and consumes chr only if it comes next; on a mismatch the iterator stays on
   * the differing character.
   */
  private static boolean consumeAfterSpace(CharacterIterator ci, char chr) {
    if(Strings.gSkipSpace(ci) != chr) return false;
    ci.next();
    return true;
  }
}
