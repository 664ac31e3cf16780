/*
 * Holds the colour, lighting and texture attributes of one material, reads them from a text of
 * keyword commands and writes them back in the same keyword form. parse walks a CharacterIterator
 * and applies colour and scalar commands through the setters as it goes. It collects texture
 * transforms, flags and the mapping in local variables and builds or clones the Texture only once
 * the input ends. write compares each attribute with the shared DEFAULT instance and emits only
 * the ones that differ, naming texture images through a resolver or relative to the scope. Once
 * sealed, every setter and parse throw; DEFAULT and INVALID are sealed at creation, and clone
 * gives an unsealed copy that can be edited.
 */
package egr.eai.impl.gf.sg;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.gf.DataCategory;
import egr.eai.gf.IORIResolver;
import egr.eai.gf.ImageFormat;
import egr.eai.types.Axis;
import egr.eai.types.Color;
import egr.eai.types.Vector3;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Paths;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Cloning is shallow, so a clone shares colours and the texture object with its source; parse
 * therefore clones the texture before changing its mapping or transforms, which leaves the
 * source's texture untouched.
 */
final class SurfaceData implements Cloneable {

    private static final String DEFAULT_SURFACE_NAME = "default";
    private static final String INVALID_SURFACE_NAME = "invalid";

    /**
     * Reference values for write, which skips any attribute equal to these; sealed at once, so the
     * shared instance can't be changed through a setter.
     */
    static final SurfaceData DEFAULT = new SurfaceData(DEFAULT_SURFACE_NAME, null).setSealed(true);
    static final SurfaceData INVALID;

    static {
        // The red colours are set before sealing, because every setter throws once the data is
        // sealed.
        INVALID = new SurfaceData(INVALID_SURFACE_NAME, null);
        INVALID.setDiffuse(Color.RED);
        INVALID.setAmbient(Color.RED);
        INVALID.setSealed(true);
    }

    /**
     * Absolute ORI used to resolve relative texture image names while parsing and to shorten
     * same-package names while writing; null when built from a definition without source data.
     */
    private final ORI m_scope;
    /**
     * Either the scope's string form or the definition passed in; getDefinition and getName both
     * return it.
     */
    private final String m_def;

    private Color m_ambient = Color.WHITE;
    private Color m_diffuse = Color.WHITE;
    private Color m_specular = Color.BLACK;
    private Color m_emission = Color.BLACK;
    private float m_shininess = 30.0f;
    private float m_refraction = 1.0f;
    private float m_transparency = 0.0f;
    private float m_phongExp = 0.0f;
    private float m_phongLevel = 1.0f;
    /**
     * NaN marks the reflection as unset: getReflection then reports 1, and write emits the key
     * only after a value has been set.
     */
    private float m_reflection = Float.NaN;
    private float m_luminance = 0.0f;

    private Texture m_tex;
    private boolean m_mirror;
    /**
     * Set only through setReflMap; parse and write leave it alone.
     */
    private Texture m_reflMap;

    /**
     * One-way flag; see setSealed.
     */
    private boolean m_sealed;

    /**
     * Transparency at or above this counts as semi-transparent when there is no texture, e.g. 0.5
     * qualifies and 0.4 does not.
     */
    private static final double TRANSP_EPS = 0.45;

    /**
     * Uses the scope's string as the definition and keeps every attribute at its field default; a
     * relative scope is rejected because relative image names are resolved against it.
     */
    SurfaceData(final ORI scope) {
        if (scope.isRelative())
            throw new IllegalArgumentException("absolute ORI required");
        m_def = scope.toString();
        m_scope = scope;
    }

    /**
     * With source data, takes its scope, colours, shininess, refraction, transparency, phong
     * values, mirror flag and texture; the texture reference is shared, not cloned.
     */
    SurfaceData(final String def, final SurfaceData data) {
        if (Strings.gIsNullOrEmpty(def))
            throw new IllegalArgumentException("material definition required");
        m_def = def;
        // Without source data the scope stays null, so a relative texture image name later makes
        // parse throw.
        if (data == null)
            m_scope = null;
        else {
            m_scope = data.m_scope;
            m_ambient = data.m_ambient;
            m_diffuse = data.m_diffuse;
            m_specular = data.m_specular;
            m_emission = data.m_emission;
            m_shininess = data.m_shininess;
            m_refraction = data.m_refraction;
            m_transparency = data.m_transparency;
            m_phongExp = data.m_phongExp;
            m_phongLevel = data.m_phongLevel;
            m_mirror = data.m_mirror;
            m_tex = data.m_tex;
        }
    }

    /**
     * Resets only the sealed flag on the shallow copy, so a copy of a sealed instance such as
     * DEFAULT can be edited.
     */
    @Override
    public SurfaceData clone() {
        try {
            final SurfaceData clone = (SurfaceData) super.clone();
            clone.m_sealed = false;
            return clone;
        } catch (final CloneNotSupportedException exc) {
            // Can't happen in practice, since the class implements Cloneable; wrapped so callers
            // need no checked exception.
            throw new RuntimeException(exc);
        }
    }

    /**
     * Sealing is one-way: true always seals, false on unsealed data does nothing, and false on
     * sealed data throws. Returns this so it can be chained, as DEFAULT does.
     */
    SurfaceData setSealed(final boolean sealed) {
        if (sealed)
            m_sealed = true;
        else if (m_sealed)
            throw new UnsupportedOperationException("surface data can't be unsealed");
        return this;
    }

    boolean isSealed() {
        return m_sealed;
    }

    String getDefinition() {
        return m_def;
    }

    ORI getScope() {
        return m_scope;
    }

    Color getAmbient() {
        return m_ambient;
    }

    /**
     * All setters below follow the same rule: they throw IllegalStateException on sealed data, and
     * the null assertions are checked only when assertions are on.
     */
    void setAmbient(final Color ambient) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        assert (ambient != null);
        m_ambient = ambient;
    }

    Color getDiffuse() {
        return m_diffuse;
    }

    void setDiffuse(final Color diffuse) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        assert (diffuse != null);
        m_diffuse = diffuse;
    }

    Color getSpecular() {
        return m_specular;
    }

    void setSpecular(final Color specular) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        assert (specular != null);
        m_specular = specular;
    }

    boolean isMirror() {
        return m_mirror;
    }

    void setMirror(final boolean mirror) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_mirror = mirror;
    }

    Color getEmission() {
        return m_emission;
    }

    void setEmission(final Color emission) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        assert (emission != null);
        m_emission = emission;
    }

    float getShininess() {
        return m_shininess;
    }

    void setShininess(final float shininess) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_shininess = shininess;
    }

    float getRefraction() {
        return m_refraction;
    }

    void setRefraction(final float refraction) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_refraction = refraction;
    }

    float getTransparency() {
        return m_transparency;
    }

    void setTransparency(final float transparency) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_transparency = transparency;
    }

    float getPhongExp() {
        return m_phongExp;
    }

    void setPhongExp(final float phongExp) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_phongExp = phongExp;
    }

    float getPhongLevel() {
        return m_phongLevel;
    }

    void setPhongLevel(final float phongLevel) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_phongLevel = phongLevel;
    }

    /**
     * The specular colour scaled by the phong level; write stores the two separately, not this
     * product.
     */
    Color getPhongColor() {
        return m_specular.mul(m_phongLevel);
    }

    void setReflection(final float reflection) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_reflection = reflection;
    }

    /**
     * Falls back to 1 while no reflection has been set.
     */
    float getReflection() {
        return isReflectionSet() ? m_reflection : 1f;
    }

    boolean isReflectionSet() {
        return !Float.isNaN(m_reflection);
    }

    void setLuminance(final float luminance) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_luminance = luminance;
    }

    float getLuminance() {
        return m_luminance;
    }

    Texture getTexture() {
        return m_tex;
    }

    void setTexture(final Texture tex) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_tex = tex;
    }

    boolean isTextured() {
        return m_tex != null;
    }

    /**
     * A texture decides for itself; without one only the plain transparency value is compared with
     * TRANSP_EPS.
     */
    boolean isSemiTranspTextured() {
        return (m_tex == null) ? (getTransparency() >= TRANSP_EPS) : m_tex.isSemiTransp();
    }

    /**
     * Same value as getDefinition.
     */
    String getName() {
        return m_def;
    }

    void setReflMap(final Texture reflMap) {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        m_reflMap = reflMap;
    }

    Texture getReflectionMap() {
        return m_reflMap;
    }

    /**
     * Emits one keyword command per attribute that differs from DEFAULT, in a fixed order, joined
     * by delim through MaterialWriter, then the texture images, flags, transforms and mapping. The
     * keywords match the ones parse accepts.
     */
    void write(final Writer writer, final String delim, final IORIResolver resolver) throws PackageNotFoundException, NameNotFoundException, IOException {
        final MaterialWriter mw = new MaterialWriter(writer, delim);
        if (!getAmbient().eq(DEFAULT.getAmbient()))
            mw.write("amb", getAmbient());
        if (!getDiffuse().eq(DEFAULT.getDiffuse()))
            mw.write("dif", getDiffuse());
        if (!getSpecular().eq(DEFAULT.getSpecular()))
            mw.write("spe", getSpecular());
        if (isMirror())
            mw.write("mirror", "1");
        if (!getEmission().eq(DEFAULT.getEmission()))
            mw.write("emission ", getEmission());
        // A phong exponent above EPSILON takes the place of shininess, so at most one of the two
        // is written.
        if (getPhongExp() > Algorithm.EPSILON)
            mw.write("phong_exp", getPhongExp());
        else if (Algorithm.gNE(getShininess(), DEFAULT.getShininess()))
            mw.write("shi", getShininess());
        // Level 1 is the field default, so only lower levels are written.
        if (getPhongLevel() < 1)
            mw.write("phong_level", getPhongLevel());
        if (isReflectionSet())
            mw.write("reflection", getReflection());
        if (Algorithm.gNE(getLuminance(), DEFAULT.getLuminance()))
            mw.write("luminance", getLuminance());
        if (Algorithm.gNE(getRefraction(), DEFAULT.getRefraction()))
            mw.write("ref", getRefraction());
        if (Algorithm.gNE(getTransparency(), DEFAULT.getTransparency()))
            mw.write("tra", getTransparency());
        // Texture commands are written only when a texture exists; each image and the bump map are
        // named through resolveImageName.
        final Texture tex = getTexture();
        if (tex != null) {
            final Pair<ImageFormat, ORI> image = tex.getImage();
            if (image != null) {
                final Pair<String, String> im = resolveImageName(image, resolver);
                final String type = im.getFirst(), name = im.getSecond();
                mw.write("tex", "image", type, name);
            }
            final Pair<ImageFormat, ORI> bumps = tex.getBumps();
            if (bumps != null) {
                final Pair<String, String> im = resolveImageName(bumps, resolver);
                final String type = im.getFirst(), name = im.getSecond();
                mw.write("bumps", type, name);
            }
            // Written as "linear 0" for non-linear textures; parse reads both "linear" and
            // "interp" into the same interpolation flag.
            if (!tex.isLinear())
                mw.write("linear", "0");
            if (tex.isOnce())
                mw.write("once", "1");
            if (tex.isMultiply())
                mw.write("multiply", "1");
            // Transforms equal to their neutral value (scale ONE, rotate and offset ZERO) are left
            // out, matching the starting values parse uses.
            final Vector3 scale = tex.getScale();
            if (!scale.eq(Vector3.ONE))
                mw.write("scale", scale);
            final Vector3 rotate = tex.getRotate();
            // radians to degrees
            if (!rotate.eq(Vector3.ZERO))
                mw.write("rotate", rotate.mul(57.29577951308232));
            final Vector3 offset = tex.getOffset();
            if (!offset.eq(Vector3.ZERO))
                mw.write("offset", offset);
            final Mapping map = tex.getMapping();
            // Each mapping type becomes the keyword and arguments that parse reads back into the
            // same type.
            if (map != null) {
                if (map instanceof CircularMapping) {
                    final CircularMapping m = (CircularMapping) map;
                    mw.write("circ", m.getRadius());
                } else if (map instanceof ConicalMapping) {
                    final ConicalMapping m = (ConicalMapping) map;
                    mw.write("cone", m.getRadius0(), m.getRadius1(), m.getHeight());
                } else if (map instanceof CylindricalMapping) {
                    final CylindricalMapping m = (CylindricalMapping) map;
                    mw.write("cyl", m.getRadius(), m.getHeight());
                } else if (map instanceof ProjectionMapping) {
                    final ProjectionMapping m = (ProjectionMapping) map;
                    final Vector3 dir = m.getDirection();
                    // Axis-aligned directions use the short keywords; any other direction is
                    // written as its vector after "prj".
                    if (dir.eq(Vector3.X_ONE))
                        mw.write("prjx");
                    else if (dir.eq(Vector3.Y_ONE))
                        mw.write("prjy");
                    else if (dir.eq(Vector3.Z_ONE))
                        mw.write("prjz");
                    else
                        mw.write("prj", dir);
                } else if (map instanceof QuadrilateralMapping) {
                    final QuadrilateralMapping m = (QuadrilateralMapping) map;
                    mw.write("quad", m.getPoints());
                } else if (map instanceof SphericalMapping) {
                    final SphericalMapping m = (SphericalMapping) map;
                    mw.write("sph", m.getCenter());
                } else if (map instanceof ImportMapping)
                    mw.write("import");
                else if (map instanceof BoxMapping)
                    mw.write("box");
                else if (map instanceof AutoMapping) {
                    final AutoMapping m = (AutoMapping) map;
                    final String cmd = m.isRelative() ? "rauto" : "auto";
                    final StringBuilder ab = new StringBuilder(3);
                    if (m.axesFixed()) {
                        ab.append((m.getFront() == Axis.X) ? 'x' : 'y');
                        ab.append((m.getRight() == Axis.Y) ? 'y' : 'z');
                        ab.append((m.getTop() == Axis.X) ? 'x' : 'z');
                    }
                    final StringBuilder mb = new StringBuilder(3);
                    if (m.isMirrorX())
                        mb.append('x');
                    if (m.isMirrorY())
                        mb.append('y');
                    if (m.isMirrorZ())
                        mb.append('z');
                    mw.write(cmd, ab.toString(), mb.toString());
                } else if (map instanceof EnvironmentMapping)
                    mw.write("env");
            }
        }
    }

    /**
     * With a resolver, asks it for the image URI using the format's extensions: a relative URI
     * becomes a path with platform separators, a file URI a local path, and any other URI its
     * ASCII string; the type is then reported as "any". Without one, the format's OFML name is
     * used with the image ORI as text.
     */
    private Pair<String, String> resolveImageName(final Pair<ImageFormat, ORI> image, final IORIResolver resolver) throws PackageNotFoundException, NameNotFoundException {
        if (resolver != null) {
            final ORI im = image.getSecond();
            final ImmutableList<String> exts = image.getFirst().getExtensions();
            final URI uri = resolver.getURI(DataCategory.Image, im, exts, null);
            final String name;
            if (!uri.isAbsolute())
                name = uri.getPath().replace('/', File.separatorChar);
            else if (uri.getScheme().equals("file"))
                name = Paths.get(uri).toString();
            else
                name = uri.toASCIIString();
            return new Pair<String, String>("any", name);
        } else {
            ORI im = image.getSecond();
            // An absolute image in the same package as an OFML scope is rebuilt from its local
            // name alone, with no package, so the written name is shorter.
            if (!im.isRelative() && m_scope != null && m_scope.getScheme() == ORI.Scheme.OFML && m_scope.getPackageId().equals(im.getPackageId()))
                im = ORI.newOfmlORI(null, im.getLocalName());
            final String type = image.getFirst().getOfmlName();
            final String name = im.toString();
            return new Pair<String, String>(type, name);
        }
    }

    /**
     * LOG_FACILITY is declared elsewhere in this package; each call looks the logger up again.
     */
    private static ILogger log(final IApplication application) {
        return Logger.get(application, LOG_FACILITY.get());
    }

    /**
     * Requires unsealed data and reads commands until the iterator reaches DONE. Each command is
     * an identifier and its arguments, with delim between commands. Texture-related commands only
     * update local variables, and all of them take effect together when input ends. Scale, rotate
     * and offset start from the current texture, so the relative forms rscale, rrotate and roffset
     * build on them.
     */
    void parse(final IApplication application, final CharacterIterator iterator, final char delim) throws ParseException {
        if (m_sealed)
            throw new IllegalStateException("surface data has been sealed");
        Vector3 scale = Vector3.ONE;
        Vector3 rotate = Vector3.ZERO;
        Vector3 offset = Vector3.ZERO;
        Pair<ImageFormat, ORI> image = null;
        Pair<ImageFormat, ORI> bumps = null;
        Mapping map = null;
        AutoMapping automap = null;
        boolean fixRotate = false;
        boolean interp = true;
        boolean once = false;
        boolean multiply = false;
        boolean texImg = false;
        boolean mirror = false;
        Texture tex = getTexture();
        if (tex != null) {
            scale = tex.getScale();
            rotate = tex.getRotate();
            offset = tex.getOffset();
        }
        final StringBuilder sb = new StringBuilder();
        for (;;) {
            final String id = parseIdentifier(iterator, sb);
            // An empty identifier means no command starts here: either end of input, a delimiter,
            // or a comment.
            if (id.length() == 0) {
                final char ch = iterator.current();
                if (ch == CharacterIterator.DONE) {
                    // An image or bumps command builds a new texture, defaulting to a projection
                    // mapping. Otherwise the existing texture is cloned, and a mapping alone
                    // replaces the mapping on the clone, so the previous texture object is not
                    // changed. The collected transforms are then set on whichever texture results.
                    if (texImg) {
                        // An image or bump command with no mapping given gets a default projection
                        // mapping. The texture stores the negation of the mirror flag.
                        if (map == null)
                            map = new ProjectionMapping();
                        tex = new Texture(map, interp, once, multiply, image, !mirror, bumps);
                        setTexture(tex);
                    } else if (tex != null) {
                        tex = tex.clone();
                        if (map != null)
                            tex.setMapping(map);
                        setTexture(tex);
                    }
                    if (tex != null) {
                        // auto, rauto and import keep only the z rotation, e.g. "rotate 30 45 60"
                        // keeps just 60 degrees about z, in radians.
                        if (fixRotate)
                            rotate = new Vector3(0, 0, rotate.z);
                        tex.setScale(scale);
                        tex.setRotate(rotate);
                        tex.setOffset(offset);
                    }
                    break;
                } else if (ch == delim)
                    iterator.next();
                else {
                    final int pos = iterator.getIndex();
                    // Line comments are allowed only when commands are newline-separated: "//"
                    // skips to the end of the line, while a lone '/' fails with the slash's
                    // position.
                    if (delim == '\n' && ch == '/' && iterator.next() == '/')
                        skip(iterator, delim);
                    else
                        throw new ParseException("command expected", pos);
                }
                continue;
            }
            // The rest of a "mat" command is skipped.
            if (id.equals("mat"))
                skip(iterator, delim);
            else if (id.equals("amb"))
                setAmbient(parseColor(iterator));
            else if (id.equals("dif"))
                setDiffuse(parseColor(iterator));
            else if (id.equals("spe"))
                setSpecular(parseColor(iterator));
            else if (id.equals("mirror"))
                setMirror(mirror = (Strings.gParseInt(iterator) != 0));
            else if (id.equals("emission"))
                setEmission(parseColor(iterator));
            else if (id.equals("shi"))
                setShininess((float) Strings.gParseDouble(iterator));
            else if (id.equals("phong_exp"))
                setPhongExp((float) Strings.gParseDouble(iterator));
            else if (id.equals("phong_level"))
                setPhongLevel((float) Strings.gParseDouble(iterator));
            else if (id.equals("reflection"))
                setReflection((float) Strings.gParseDouble(iterator));
            else if (id.equals("luminance"))
                setLuminance((float) Strings.gParseDouble(iterator));
            else if (id.equals("ref"))
                setRefraction((float) Strings.gParseDouble(iterator));
            else if (id.equals("tra"))
                setTransparency((float) Strings.gParseDouble(iterator));
            else if (id.equals("tex")) {
                // Only "image" is read as a sub-command; the listed obsolete keys are logged, and
                // anything else fails.
                final String sub = parseIdentifier(iterator, sb);
                if (sub.equals("image")) {
                    image = parseTextureImage(iterator, delim, sb);
                    texImg = true;
                } else if (s_oldTexKeys.contains(sub))
                    log(application).info("obsolete texture key '%s' ignored", (Object) sub);
                else
                    throw new ParseException(String.format(Locale.ROOT, "invalid texture sub-command '%s'", sub), iterator.getIndex());
            } else if (id.equals("bumps")) {
                bumps = parseTextureImage(iterator, delim, sb);
                texImg = true;
            } else if (id.equals("scale"))
                scale = fixScale(parseVector3(iterator));
            else if (id.equals("rscale"))
                scale = fixScale(scale.mul(parseVector3(iterator)));
            else if (id.equals("sca")) {
                // Uniform scale; a value within EPSILON of zero becomes 1, e.g. "sca 0" gives
                // (1,1,1) and "sca 2" gives (2,2,2).
                double s = Strings.gParseDouble(iterator);
                if (Math.abs(s) < Algorithm.EPSILON)
                    s = 1.0;
                scale = new Vector3(s);
            } else if (id.equals("rotate"))
                // degrees to radians
                rotate = parseVector3(iterator).mul(0.017453292519943295);
            else if (id.equals("rrotate"))
                rotate = rotate.add(parseVector3(iterator).mul(0.017453292519943295));
            else {
                boolean auto = false;
                if (id.equals("auto")) {
                    map = automap = new AutoMapping(false);
                    auto = true;
                    fixRotate = true;
                } else if (id.equals("rauto")) {
                    map = automap = new AutoMapping(true);
                    auto = true;
                    fixRotate = true;
                }
                if (auto) {
                    // Flags are the rest of the command up to delim, after leading spaces and with
                    // trailing spaces trimmed; positions in error messages are counted from the
                    // first flag character.
                    char ch = iterator.current();
                    while (CType.isAsciiSpace(ch) && ch != delim)
                        ch = iterator.next();
                    final int pos = iterator.getIndex();
                    final String flags = Strings.gTrimRight(read(iterator, delim, sb));
                    // With no flags the axes stay unset and parsing goes on with the next command.
                    if (flags.isEmpty())
                        continue;
                    ch = flags.charAt(0);
                    // A lone "z" only mirrors z. Otherwise the first three letters give front,
                    // right and top, e.g. "xyz" sets front X, right Y and top Z; any letters after
                    // optional spaces turn on mirroring, as in "yzx xz".
                    if (ch == 'z' && flags.length() == 1)
                        automap.setMirrorZ(true);
                    else {
                        if (flags.length() < 3)
                            throw new ParseException("expected at least three flags for auto mapping", pos);
                        switch (ch) {
                        case 'x':
                            automap.setFront(Axis.X);
                            break;
                        case 'y':
                            automap.setFront(Axis.Y);
                            break;
                        default:
                            throw new ParseException("invalid axis flag for front, expected 'x' or 'y'", pos);
                        }
                        ch = flags.charAt(1);
                        switch (ch) {
                        case 'y':
                            automap.setRight(Axis.Y);
                            break;
                        case 'z':
                            automap.setRight(Axis.Z);
                            break;
                        default:
                            throw new ParseException("invalid axis flag for right, expected 'y' or 'z'", pos + 1);
                        }
                        ch = flags.charAt(2);
                        switch (ch) {
                        case 'x':
                            automap.setTop(Axis.X);
                            break;
                        case 'z':
                            automap.setTop(Axis.Z);
                            break;
                        default:
                            throw new ParseException("invalid axis flag for top, expected 'x' or 'z'", pos + 2);
                        }
                        // Called only after all three axes have been set without error.
                        automap.fixAxes();
                        int i = 3;
                        final int len = flags.length();
                        while (i < len && CType.isAsciiSpace(flags.charAt(i)))
                            i += 1;
                        while (i < len) {
                            ch = flags.charAt(i);
                            switch (ch) {
                            case 'x':
                                automap.setMirrorX(true);
                                break;
                            case 'y':
                                automap.setMirrorY(true);
                                break;
                            case 'z':
                                automap.setMirrorZ(true);
                                break;
                            default:
                                throw new ParseException("invalid axis flag for mirror, expected 'x', 'y' or 'z'", pos + i);
                            }
                            i += 1;
                        }
                    }
                } else if (id.equals("mirrorz")) {
                    // Takes effect only if auto or rauto already appeared in this parse call;
                    // otherwise it is ignored.
                    if (automap != null)
                        automap.setMirrorZ(true);
                } else if (id.equals("import")) {
                    map = new ImportMapping();
                    fixRotate = true;
                } else if (id.equals("env"))
                    map = new EnvironmentMapping();
                else if (id.equals("box"))
                    map = new BoxMapping();
                else if (id.equals("circ")) {
                    final double r = Strings.gParseDouble(iterator);
                    map = new CircularMapping(r);
                } else if (id.equals("cone")) {
                    final double r0 = Strings.gParseDouble(iterator);
                    final double r1 = Strings.gParseDouble(iterator);
                    final double h = Strings.gParseDouble(iterator);
                    map = new ConicalMapping(r0, r1, h);
                } else if (id.equals("cyl")) {
                    final double r = Strings.gParseDouble(iterator);
                    final double h = Strings.gParseDouble(iterator);
                    map = new CylindricalMapping(r, h);
                } else if (id.equals("prjx"))
                    map = new ProjectionMapping(new Vector3(1, 0, 0));
                else if (id.equals("prjy"))
                    map = new ProjectionMapping(new Vector3(0, 1, 0));
                else if (id.equals("prjz"))
                    map = new ProjectionMapping(new Vector3(0, 0, 1));
                else if (id.equals("prj")) {
                    // The direction is normalized, so "prj 0 0 5" equals "prjz" when written back.
                    final Vector3 v = parseVector3(iterator).normalize();
                    map = new ProjectionMapping(v);
                } else if (id.equals("quad")) {
                    // Exactly four corner points are read, in order.
                    final Vector3[] points = new Vector3[4];
                    points[0] = parseVector3(iterator);
                    points[1] = parseVector3(iterator);
                    points[2] = parseVector3(iterator);
                    points[3] = parseVector3(iterator);
                    map = new QuadrilateralMapping(points);
                } else if (id.equals("sph")) {
                    final Vector3 v = parseVector3(iterator);
                    map = new SphericalMapping(v);
                } else if (id.equals("interp"))
                    interp = (Strings.gParseInt(iterator) != 0);
                else if (id.equals("once"))
                    once = (Strings.gParseInt(iterator) != 0);
                else if (id.equals("multiply"))
                    multiply = (Strings.gParseInt(iterator) != 0);
                else if (id.equals("linear"))
                    interp = (Strings.gParseInt(iterator) != 0);
                else if (id.equals("offset"))
                    offset = parseVector3(iterator);
                else if (id.equals("roffset"))
                    offset = offset.add(parseVector3(iterator));
                else if (id.equals("colmap")) {
                    // The count is read, the rest of this command is skipped, then n further
                    // commands are skipped, e.g. "colmap 2" consumes this line and the next two.
                    final int n = Strings.gParseInt(iterator);
                    skip(iterator, delim);
                    for (int i = 0; i < n; i++)
                        skip(iterator, delim);
                    log(application).info("obsolte material key 'colmap' ignored");
                } else {
                    // Obsolete and unknown keys differ only in the logged message; in both cases
                    // the rest of the command is skipped so the loop resumes at the next one.
                    if (id.equals("turb") || id.equals("rat"))
                        log(application).info("obsolte material key '%s' ignored", id);
                    else
                        log(application).info("unknown materiak key '%s' ignored", id);
                    skip(iterator, delim);
                }
            }
        }
    }

    /**
     * Skips ASCII spaces, then reads a letter or underscore followed by letters, digits or
     * underscores. Returns an empty string when no identifier starts there, leaving the iterator
     * on that character. The shared builder is cleared first, so its old contents never leak into
     * the result.
     */
    private static String parseIdentifier(final CharacterIterator iterator, final StringBuilder sb) {
        char ch = iterator.current();
        while (CType.isAsciiSpace(ch))
            ch = iterator.next();
        sb.setLength(0);
        if (CType.isAsciiAlpha(ch) || ch == '_') {
            do {
                sb.append(ch);
                ch = iterator.next();
            } while (CType.isAsciiAlNum(ch) || ch == '_');
        }
        return sb.toString();
    }

    /**
     * Moves past the next delimiter, or stops at the end of input if there is none.
     */
    private static void skip(final CharacterIterator iterator, final char delim) {
        char ch = iterator.current();
        while (ch != delim && ch != CharacterIterator.DONE)
            ch = iterator.next();
        if (ch == delim)
            iterator.next();
    }

    /**
     * Collects characters up to the delimiter without consuming it, so the main loop sees the
     * delimiter next.
     */
    private static String read(final CharacterIterator iterator, final char delim, final StringBuilder sb) {
        sb.setLength(0);
        char ch = iterator.current();
        while (ch != delim && ch != CharacterIterator.DONE) {
            sb.append(ch);
            ch = iterator.next();
        }
        return sb.toString();
    }

    /**
     * Reads three numbers as red, green and blue, each clamped to the range 0 to 1, e.g. 1.5
     * becomes 1 and -0.2 becomes 0.
     */
    private static Color parseColor(final CharacterIterator iterator) throws ParseException {
        final float r = clamp(Strings.gParseDouble(iterator));
        final float g = clamp(Strings.gParseDouble(iterator));
        final float b = clamp(Strings.gParseDouble(iterator));
        return new Color(r, g, b);
    }

    private static Vector3 parseVector3(final CharacterIterator iterator) throws ParseException {
        final double x = Strings.gParseDouble(iterator);
        final double y = Strings.gParseDouble(iterator);
        final double z = Strings.gParseDouble(iterator);
        return new Vector3(x, y, z);
    }

    private static float clamp(final double x) {
        return (x < 0) ? 0 : ((x > 1) ? 1 : (float) x);
    }

    /**
     * Replaces any component within EPSILON of zero by 1, e.g. (2,0,3) becomes (2,1,3); if nothing
     * changes, the same vector is returned.
     */
    private static Vector3 fixScale(final Vector3 v) {
        boolean fix = false;
        double x = v.x, y = v.y, z = v.z;
        if (Math.abs(x) < Algorithm.EPSILON) {
            x = 1.0;
            fix = true;
        }
        if (Math.abs(y) < Algorithm.EPSILON) {
            y = 1.0;
            fix = true;
        }
        if (Math.abs(z) < Algorithm.EPSILON) {
            z = 1.0;
            fix = true;
        }
        return fix ? new Vector3(x, y, z) : v;
    }

    /**
     * Reads an image format, then the rest of the command as the image name, trimmed. A relative
     * name is resolved against the scope, and with no scope a ParseException is thrown at the
     * current position.
     */
    private Pair<ImageFormat, ORI> parseTextureImage(final CharacterIterator iterator, final char delim, final StringBuilder sb) throws ParseException {
        char ch = iterator.current();
        while (CType.isAsciiSpace(ch))
            ch = iterator.next();
        final ImageFormat type = ImageFormat.parse(iterator);
        ch = iterator.current();
        while (CType.isAsciiSpace(ch))
            ch = iterator.next();
        sb.setLength(0);
        ch = iterator.current();
        while (ch != delim && ch != CharacterIterator.DONE) {
            sb.append(ch);
            ch = iterator.next();
        }
        ORI image = ORI.parse(Strings.gTrim(sb.toString()));
        if (image.isRelative()) {
            if (m_scope == null)
                throw new ParseException("absolute texture image name required", iterator.getIndex());
            image = m_scope.resolve(image);
        }
        return new Pair<ImageFormat, ORI>(type, image);
    }

    /**
     * Joins key and value commands with the delimiter. A ";" delimiter selects the inline form: a
     * leading '$' and "; " between commands. Any other delimiter is written as is.
     */
    private static final class MaterialWriter {
        private final Writer m_writer;
        private final String m_delim;
        private final boolean m_inline;
        private boolean m_first;

        MaterialWriter(final Writer writer, final String delim) throws IOException {
            m_writer = writer;
            m_delim = delim;
            m_inline = delim.equals(";");
            m_first = true;
            if (m_inline)
                writer.append('$');
        }

        /**
         * No separator goes before the first command; empty values are dropped, so optional
         * arguments such as the auto flags simply vanish.
         */
        void write(final String key, final String... values) throws IOException {
            if (!m_first) {
                m_writer.append(m_delim);
                if (m_inline)
                    m_writer.append(' ');
            }
            m_writer.append(key);
            for (final String v : values)
                if (!v.isEmpty())
                    m_writer.append(' ').append(v);
            m_first = false;
        }

        void write(final String key, final float v1) throws IOException {
            write(key, Float.toString(v1));
        }

        void write(final String key, final double v1) throws IOException {
            write(key, Double.toString(v1));
        }

        void write(final String key, final double v1, final double v2) throws IOException {
            write(key, Double.toString(v1), Double.toString(v2));
        }

        void write(final String key, final double v1, final double v2, final double v3) throws IOException {
            write(key, Double.toString(v1), Double.toString(v2), Double.toString(v3));
        }

        void write(final String key, final Color color) throws IOException {
            write(key, Float.toString(color.red), Float.toString(color.green), Float.toString(color.blue));
        }

        void write(final String key, final Vector3 v) throws IOException {
            write(key, v.x, v.y, v.z);
        }

        /**
         * Flattens the points into 3n coordinates in x, y, z order per point.
         */
        void write(final String key, final List<Vector3> v) throws IOException {
            final int n = v.size();
            int i = 0;
            final String[] coords = new String[3 * n];
            for (final Vector3 t : v) {
                coords[i++] = Double.toString(t.x);
                coords[i++] = Double.toString(t.y);
                coords[i++] = Double.toString(t.z);
            }
            write(key, coords);
        }
    }

    /**
     * Texture sub-commands that parse accepts only to log them as obsolete.
     */
    private static final List<String> s_oldTexKeys = Arrays.asList("woodup", "marble", "bozo", "gradient", "wood", "woodgf", "wood1", "granite");
}
