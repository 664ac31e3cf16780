package egr.eaisvr;

import egr.eai.basket.export.IImageExportOptions;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.export.ImageExportSetup;
import egr.eai.basket.export.RenderMode;
import egr.eai.basket.export.ShadowFilter;
import egr.eai.basket.export.ShadowPlaneColorMode;
import egr.eai.basket.export.ViewPtState;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.ProjectionMode;
import egr.eai.types.Color;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * \c ImageExportSetup implementation parsing \c "option=value" pairs.
 */
class ImageExportOptions
    extends ImageExportSetup
    implements IImageExportOptions
{
    /**
     * ARS is off by default, while camera and lighting are on, so enabling "ars" alone turns on
     * both.
     */
    private boolean m_arsEnabled = false;
    private boolean m_arsCameraEnabled = true;
    private boolean m_arsLightingEnabled = true;
    private String m_arsView = "";
    
    /**
     * This constructor should only be called by the static factory
     * method \c newInstance(). In contrast to the other constructor, the
     * instances created here are only partially initialized.
     */
    private ImageExportOptions(final Session session) {
        // Fields stay unset until setDefaultOptionValues is called, which newInstance does.
        super(session);
    }

    /**
     * @param session the session associated with the interface instance.
     * This will determine the availability of some options.
     * @param options a set of \c "option=value" pairs.
     * @throws ArgumentException if there's an unknown <em>option</em> or
     * illegal <em>value</em> of an option. If there are several options with
     * the same name, the last one is selected. In that case no exception is
     * thrown and no warning is logged.
     */
    ImageExportOptions(final Session session, final List<String> options)
        throws ArgumentException
    {
        // A prefix length of 0 means option names are matched exactly as given.
        this(session, options, 0);
    }

    /**
     * @param session the session associated with the interface instance.
     * This will determine the availability of some options.
     * @param options a set of \c "[outline].option=value" pairs.
     * If a <em>value</em> is of enumerated type, its string representation
     * is similar to Java. In the same way, boolean values are handled.
     * @param prefixLen length of the prefix to ignore during option evaluation.
     * @throws ArgumentException if there's an unknown <em>option</em> or
     * illegal <em>value</em> of an option. If there are several options with
     * the same name, the last one is selected. In that case no exception is
     * thrown and no warning is logged.
     */
    ImageExportOptions(final Session session, final List<String> options,
                       final int prefixLen) throws ArgumentException
    {
        super(session);

        // process the 'format' option first
        // because it may influence the default values of other options.

        m_format = checkFormat(options, prefixLen);

        // examine the other options

        Flags projMode = null;
        // Null means the option was absent. Only the flags that were given override the default
        // geometry bits after the loop.
        Boolean enable2D = null;
        Boolean enable3D = null;
        Boolean enable2DZBuffer = null;

        List<String> optionNames = new ArrayList<>(options.size());

        for(String opt: options) {
            // Only the first '=' splits the option, so the value may itself contain '='. An empty
            // value is passed on to the value parsers.
            final int pos = opt.indexOf('=');
            if(pos == -1)
                throw new ArgumentException("options", "invalid option ('=' missing): %s", opt);
            final String optName = opt.substring(0, pos);
            optionNames.add(optName);
            // The prefix is cut off only for matching. optName keeps it, so error messages show
            // the name as the caller wrote it.
            final String name = optName.substring(prefixLen);
            final String value = opt.substring(pos + 1);

            try {
                switch(name) {
                default:
                    throw new ArgumentException("options", "unknown option: %s", optName);

                case "format":
                    // checkFormat already took the first "format=" entry. Here that result is only
                    // cross-checked, and only when assertions are enabled.
                    assert m_format == IImageExportSetup.Format.fromString(Strings.gTrim(value));
                    break;

                case "width":
                    m_width = parseInteger(optName, value, minImageSize(), maxImageSize());
                    break;

                case "height":
                    m_height = parseInteger(optName, value, minImageSize(), maxImageSize());
                    break;

                case "background":
                    // Only the exact lowercase word, with no surrounding spaces, selects
                    // transparency. It is stored as a null background; anything else must be a
                    // colour.
                    if(value.equals("transparent"))
                        m_background = null;
                    else
                        m_background = parseColor(value);
                    break;

                case "ambient":
                    m_ambientLight = parseColor(value);
                    break;

                case "resample":
                    m_resample = parseInteger(optName, value, 1, 32);
                    break;

                case "quality":
                    m_quality = parseInteger(optName, value, 10, 100);
                    break;

                case "scale":
                    m_scale = parseDouble(optName, value, 1., 10000.);
                    break;

                case "zoom":
                    m_zoom = parseDouble(optName, value, 1., 89.);
                    break;

                case "margin":
                    // The margin is limited to a quarter of the maximum image size.
                    m_margin = parseInteger(optName, value, 0, maxImageSize() / 4);
                    break;

                case "fadeBorder":
                    m_fadeBorder = parseInteger(optName, value, 0, Integer.MAX_VALUE);
                    break;

                case "antialias":
                    m_antialias = parseBoolean(value);
                    break;

                case "alpha":
                    // Alpha takes any value and folds it into [-180, 180] with IEEEremainder. For
                    // example, 370 becomes 10 and 190 becomes -170.
                    m_azimuth = Math.IEEEremainder(parseDouble(value), 360.);
                    m_viewPtState = ViewPtState.PolarManualAB;
                    break;

                case "beta":
                    // An explicit elevation also switches to manual polar view-point mode and
                    // turns off automatic view-point height adjustment.
                    m_elevation = parseDouble(optName, value, -90., 90.);
                    m_viewPtState = ViewPtState.PolarManualAB;
                    m_adjViewPtHeight = false;
                    break;

                case "projectionMode":
                    try {
                        // The parsed mode is kept in a local and only turned into m_projMode after
                        // the loop, together with the enable flags.
                        projMode = parseProjectionMode(Strings.gTrim(value));
                    }
                    catch(IllegalArgumentException ex) {
                        throw new ArgumentException("options", ex, "unknown projection mode");
                    }
                    break;

                case "renderMode":
                    try {
                        m_renderMode = RenderMode.valueOf(Strings.gTrim(value));
                    }
                    catch(IllegalArgumentException ex) {
                        throw new ArgumentException("options", ex, "unknown render mode");
                    }
                    break;

                case "enable2D":
                    enable2D = parseBoolean(value);
                    break;

                case "enable2DZBuffer":
                    enable2DZBuffer = parseBoolean(value);
                    break;

                case "enable3D":
                    enable3D = parseBoolean(value);
                    break;

                case "shadowPlane":
                    shadowPlaneParams().enabled = parseBoolean(value);
                    break;

                case "shadowPlane.color":
                    shadowPlaneParams().color = parseColor(value);
                    break;

                case "osao":
                    osaoParams().enabled = Strings.gParseBoolean(value);
                    break;

                case "osao.radius":
                    osaoParams().radius = parseDouble(optName, value, 2E-3);
                    break;

                case "osao.intensity":
                    osaoParams().intensity = parseDouble(optName, value, 0., 1.);
                    break;

                case "osao.mapSize":
                    osaoParams().mapSize = parseInteger(optName, value, 32, 4096);
                    break;

                case "osao.smoothness":
                    osaoParams().smoothness = parseDouble(optName, value, 0.001, 1.);
                    break;

                case "osao.samples":
                    osaoParams().samples = parseInteger(optName, value, 1, 256);
                    break;

                case "shadowPlane.border":
                    shadowPlaneParams().border = parseDouble(optName, value, -1., 1.);
                    break;

                case "shadowPlane.smoothness":
                    shadowPlaneParams().smoothness = parseDouble(optName, value, 0.001, 1.);
                    break;

                case "shadowPlane.mirror":
                    shadowPlaneParams().mirror = parseDouble(optName, value, 0., 1.);
                    break;

                // Both names are aliases for the same maxY value, which has a lower bound of
                // Double.MIN_NORMAL and so excludes zero.
                case "shadowPlane.radius":
                case "shadowPlane.maxHeight":
                    shadowPlaneParams().maxY = parseDouble(optName, value, Double.MIN_NORMAL);
                    break;

                case "shadowPlane.colorMode":
                    try {
                        shadowPlaneParams().colorMode = ShadowPlaneColorMode.valueOf(Strings.gTrim(value));
                    }
                    catch(IllegalArgumentException ex) {
                        throw new ArgumentException("options", ex, "unknown shadow plane color mode");
                    }
                    break;

                case "shadowPlane.mapSize":
                    shadowPlaneParams().mapSize = parseInteger(optName, value, 1, Integer.MAX_VALUE);
                    break;

                case "shadowPlane.intensity":
                    shadowPlaneParams().intensity = parseDouble(optName, value, 0., 1.);
                    break;

                case "shadowPlane.filter":
                    try {
                        final String filterName = Strings.gTrim(value);
                        shadowPlaneParams().filter =
                            filterName.isEmpty() ? ShadowFilter.None : ShadowFilter.valueOf(Strings.gTrim(filterName));
                    }
                    catch(IllegalArgumentException ex) {
                        throw new ArgumentException("options", ex, "unknown shadow plane filter");
                    }
                    break;

                case "shadowPlane.samples":
                    shadowPlaneParams().samples = parseInteger(optName, value, 1, 256);
                    break;

                case "$extraConvertOptions":
                    m_extraConvertOptions = Immutable.wrap(Strings.gSplit(value, null));
                    break;

                case "$extraConfigureOptions":
                    m_extraConfigureOptions = Immutable.wrap(Strings.gSplit(value, null));
                    break;

                case "outline":
                    boolean enabled = parseBoolean(value);
                    // set the right option parameter set
                    if(m_format != null && m_format.isVectorGraphicsFormat())
                        outlineParams().enabled = enabled;
                    else
                        m_outlineEdges = enabled;
                    break;

                case "outline.lineWidth":
                    outlineParams().lineWidth = parseInteger(optName, value, 0, 10);
                    break;

                case "outline.lines":
                    outlineParams().lines = parseInteger(optName, value, 16, 8192);
                    break;

                case "outline.lineColor":
                    outlineParams().lineColor = parseColor(value);
                    break;

                case "outline.fillColor":
                    outlineParams().fillColor = parseColor(value);
                    break;

                case "outline.minArea":
                    outlineParams().minArea = parseDouble(optName, value, 0., 100.);
                    break;

                case "outline.minLength":
                    outlineParams().minLength = parseDouble(optName, value, 0., 10.);
                    break;

                case "outline.smooth":
                    outlineParams().smooth = parseDouble(optName, value, 0., 10.);
                    break;

                case "hideSubArticles":
                    m_hideSubArticles = parseBoolean(value);
                    break;

                case "layerControl":
                    m_layerControl = parseLayerControl(value);
                    break;

                case "mcp.obx":
                    m_mcpOBX = parseBoolean(value);
                    break;

                case "mcp.omitPriceData":
                    m_mcpOmitPriceData = parseBoolean(value);
                    break;

                case "mcp.comIDs":
                    m_mcpComIDs = parseBoolean(value);
                    break;

                // accepted but ignored
                case "ssao":
                case "ssao.radius":
                case "ssao.intensity":
                case "shinyDirectional":
                case "autoSmooth":
                    break;

                case "enableShaders":
                    m_enableShaders = parseBoolean(value);
                    break;
                    
                case "ars":
                    m_arsEnabled = parseBoolean(value);
                    break;
                    
                case "ars.camera":
                    m_arsCameraEnabled = parseBoolean(value);
                    break;
                    
                case "ars.lighting":
                    m_arsLightingEnabled = parseBoolean(value);
                    break;
                    
                case "ars.view":
                    m_arsView = Strings.gTrim(value);
                    break;
                }
            }
            catch(final ParseException ex) {
                // All value parse errors are reported with the full (prefixed) option name.
                throw new ArgumentException("options", ex, "option '%s' has an invalid value", optName);
            }
        }

        if(isVectorGraphicsFormat()) {
            // Whether the format is 3D is decided by the presence of an outline parameter set, not
            // by the format name. The check runs after the loop because it needs every option name
            // that was given.
            final boolean is3D = getOutlineParameterSet() != null;
            final Set<String> allowedOptions = is3D ? s_3dVectorGraphicsOptions : s_2dVectorGraphicsOptions;

            for(String opt: optionNames) {

                final String name = opt.substring(prefixLen);

                // For 3D vector formats, any "outline.*" option passes, on top of the fixed list
                // in s_3dVectorGraphicsOptions.
                if(is3D && name.startsWith("outline."))
                    ;
                else if(allowedOptions.contains(name))
                    ;
                else
                    throw new ArgumentException("options", "option '%s' not allowed for %s vector graphics formats", opt, is3D ? "3D" : "2D");
            }
        }

        // process the projection mode flags

        if(projMode != null)
            m_projModeSet = true;
        else {
            // With no projection option, empty flags mean perspective, since Orthographic is the
            // only bit parseProjectionMode can set. m_projModeSet records whether the mode was
            // explicit.
            m_projModeSet = false;
            projMode = Flags.empty();
        }

        // The default geometry bits are merged in before the enable2D, enable2DZBuffer and
        // enable3D overrides. Reversing the order would let the defaults overwrite an explicit
        // "false".
        projMode = projMode.set(getDefaultGeometryMode());

        if(enable2D != null)
            projMode = projMode.set(ProjectionMode.Geometries2D, enable2D);

        if(enable2DZBuffer != null)
            projMode = projMode.set(ProjectionMode.ZBuffer2D, enable2DZBuffer);

        if(enable3D != null)
            projMode = projMode.set(ProjectionMode.Geometries3D, enable3D);

        m_projMode = projMode;

        // copy unspecified option values from the (format specific) default set

        setDefaultOptionValues();
    }

    /**
     * Creates a new instance with all option values set to default.
     * @param session the session associated with the interface instance.
     * This will determine the availability of some options.
     * @return a new instance with option values set to default.
     */
    static ImageExportOptions newInstance(final Session session) {
        final ImageExportOptions options = new ImageExportOptions(session);

        try {
            // This is declared to throw ArgumentException, but with no options given it is not
            // expected to. Any such failure is therefore treated as a programming error.
            options.setDefaultOptionValues();
        }
        catch(final ArgumentException ex) {
            throw new AssertionError("unexpected exception", ex);
        }

        return options;
    }

    @Override
    public boolean isARSEnabled() {
        return m_arsEnabled;
    }

    @Override
    public boolean isARSCameraEnabled() {
        return m_arsCameraEnabled;
    }

    @Override
    public boolean isARSLightingEnabled() {
        return m_arsLightingEnabled;
    }
    
    @Override
    public String getARSView() {
        return m_arsView;
    }

    @Override
    protected ImageExportOptions clone() {
        // The cast is valid because super.clone() keeps the runtime class. The ARS fields are
        // copied along with the rest.
        return (ImageExportOptions) super.clone();
    }
    
    /**
     * Checks for an image format option.
     * @param options a set of \c "option=value" pairs.
     * @param prefixLen length of the prefix to skip during option evaluation.
     * @return the image format if specified in <em>options</em>
     * or \c null if no format was found.
     * @throws ArgumentException if the specified <em>format</em> is not
     * in \c IImageExportSetup.Format.
     */
    private static IImageExportSetup.Format checkFormat(final List<String> options, final int prefixLen)
        throws ArgumentException
    {
        // The first "format=" entry wins; 7 is the length of "format=". The match is made right
        // after the prefix, so "format =" with a space is not seen here.
        for(String str: options)
            if(str.regionMatches(prefixLen, "format=", 0, 7)) {
                final String value = Strings.gTrim(str.substring(prefixLen + 7));
                try {
                    return IImageExportSetup.Format.fromString(value);
                }
                catch(final IllegalArgumentException ex) {
                    throw new ArgumentException("options", "unknown image format: %s", value);
                }
            }
        return null;
    }

    /**
     * Only lowercase "true" or "false" is accepted, with optional ASCII spaces around it. An empty
     * string fails at index 0.
     */
    private static boolean parseBoolean(final String s) throws ParseException {
        final CharacterIterator iter = new StringCharacterIterator(s);

        char ch = iter.current();
        while(CType.isAsciiSpace(ch))
            ch = iter.next();

        boolean result;
        // accept also rejects a word that continues with an identifier character, so "falsey" and
        // "true1" fail.
        if(ch == 'f' && accept(iter, "false"))
            result = false;
        else if((ch == 't') && accept(iter, "true"))
            result = true;
        else
            throw new ParseException("'true' or 'false' expected", iter.getIndex());

        ch = iter.current();
        while(CType.isAsciiSpace(ch))
            ch = iter.next();

        // DONE marks the end of input; anything else left after the trailing spaces is rejected.
        if(ch != CharacterIterator.DONE)
            throw new ParseException("garbage after '" + result + "'",
                                     iter.getIndex());

        return result;
    }

    /**
     * Three components, each within [0, 1], for example "1 0.5 0". They are narrowed to float for
     * Color. Only ASCII spaces may follow the last component.
     */
    private static Color parseColor(final String s) throws ParseException {
        final CharacterIterator iter = new StringCharacterIterator(s);

        final double red = parseDouble(iter);
        if(red < 0. || red > 1.)
            throw new ParseException("red color component is out of range", iter.getIndex());

        final double green = parseDouble(iter);
        if(green < 0. || green > 1.)
            throw new ParseException("green color component is out of range", iter.getIndex());

        final double blue = parseDouble(iter);
        if(blue < 0. || blue > 1.)
            throw new ParseException("blue color component is out of range", iter.getIndex());

        // garbage test

        for(char ch = iter.current(); ch != CharacterIterator.DONE; ch = iter.next())
            if(!CType.isAsciiSpace(ch))
                throw new ParseException("garbage after last color component", iter.getIndex());

        return new Color((float) red, (float) green, (float) blue);
    }

    /**
     * @throws IllegalArgumentException if the projection mode is unknown.
     */
    private static Flags<ProjectionMode> parseProjectionMode(final String s) {
        // Both spellings select perspective, which has no flag. Unknown names throw
        // IllegalArgumentException, which the caller turns into ArgumentException.
        switch(s) {
        default:
            throw new IllegalArgumentException("optValue: invalid projection mode: " + s);

        case "Perspectivic":
        case "Perspective":
            return Flags.empty();

        case "Orthographic":
            return ProjectionMode.Orthographic.flags();
        }
    }

    /**
     * Accepts a given string.
     * @param iter the current location of this iterator is the first char of
     * the input. It's reset to its begin index if the current iterator position
     * does not match the expected input (in that case the function returns \c false).
     * @param str the string to be accepted.
     * @return \c true if \c str matched, \c false otherwise.
     */
    private static boolean accept(final CharacterIterator iter, final String str) {
        // On a mismatch the iterator returns to its begin index, not to where matching started. In
        // parseBoolean this means the error index of a failed word is the begin index.
        final int is = iter.getBeginIndex();
        char ch = iter.current();
        final int len = str.length();
        boolean result = true;
        int i;

        for(i = 0; i < len; i++) {
            if(ch == str.charAt(i))
                ch = iter.next();
            else {
                result = false;
                break;
            }
        }

        // This word-boundary check makes a keyword followed by letters, digits or '_' fail, as if
        // it did not match.
        if(result && Character.isUnicodeIdentifierPart(ch))
            result = false;

        if(!result)
            iter.setIndex(is);

        return result;
    }

    /**
     * These are the only options allowed for 2D vector graphics formats. Anything else is rejected
     * after parsing.
     */
    private static final Set<String> s_2dVectorGraphicsOptions =
        Immutable.<String> asSet("format", "width", "height",
                                 "margin", "scale", "hideSubArticles",
                                 "$extraConvertOptions", "$extraConfigureOptions");

    /**
     * These are the options allowed for 3D vector graphics formats, plus every "outline.*" option,
     * which is checked separately.
     */
    private static final Set<String> s_3dVectorGraphicsOptions =
        Immutable.<String> asSet("format", "width", "height",
                                 "background", "zoom", "alpha", "beta",
                                 "projectionMode", "hideSubArticles", "layerControl",
                                 "$extraConvertOptions", "$extraConfigureOptions",
                                 "outline");
}
