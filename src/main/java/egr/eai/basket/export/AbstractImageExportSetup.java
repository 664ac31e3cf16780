package egr.eai.basket.export;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.ProjectionMode;
import egr.eai.server.ServerBase;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.ColorSpace;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

/**
 * Implements the common part of image export setups.
 */
public abstract class AbstractImageExportSetup
	extends AbstractExportSetup
	implements IImageExportSetup
{
	// default camera setup parameters
	protected static final double DEFAULT_ZOOM = 30.0;
	/**
	 * Negative azimuth and positive elevation, both in degrees.
	 */
	protected static final double DEFAULT_AZIMUTH = -15; // degrees
	protected static final double DEFAULT_ELEVATION = 20; // degrees

	// default ambient lighting
	protected static final Color DEFAULT_AMBIENT_LIGHT = new Color(0.2f);

	// default brightness for physically based rendering
	protected static final Color DEFAULT_PBR_BRIGHTNESS = new Color(0.75f);

	/**
	 * Constructs an abstract image export setup.
	 */
	protected AbstractImageExportSetup()
	{
	}

	//
	// Export_setup interface
	//

	@Override
	public final URI getId()
	{
		// The id is cached together with the digest; resetDigest clears both.
		if (m_id != null)
			return m_id;
		updateDigest();
		try	{
			// A base-16 string as scheme-specific part cannot make the URI invalid, so a failure
			// is treated as a programming error.
			return m_id = new URI("ais", m_digest.toBase16(), null);
		} catch (URISyntaxException ex) {
			throw new AssertionError("failed to produce URI for article image setup", ex);
		}
	}

	@Override
	public final boolean dependsOnServerBase()
	{
		return false;
	}

	@Override
	public final ServerBase getServerBase()
	{
		return null;
	}

	@Override
	public final Digest getDigest()
	{
		// The cached Digest object itself is returned; it stays valid until resetDigest is called.
		updateDigest();
		return m_digest;
	}

	@Override
	abstract public int getHeight();

	@Override
	abstract public int getWidth();

	@Override
	abstract public int getMargin();

	@Override
	abstract public String getSuffix();

	@Override
	abstract public IImageExportSetup.Format getFormat();

	@Override
	abstract public boolean getAntialias();

	@Override
	abstract public int getResamplingFactor();

	@Override
	abstract public int getQuality();

	@Override
	abstract public Color getAmbientLight();

	@Override
	abstract public Color getBackground();

	@Override
	abstract public boolean isTransparentBackground();

	@Override
	abstract public RenderMode getRenderMode();

	@Override
	abstract public boolean getEnableShaders();

	@Override
	abstract public boolean getOutlineEdges();

	@Override
	abstract public Color getOutlineColor();

	@Override
	abstract public int getOutlineWidth();

	@Override
	abstract public int getFadeBorder();

	@Override
	abstract public IShadowPlaneParameterSet getShadowPlaneParameterSet();

	@Override
	abstract public IOSAOParameterSet getOSAOParameterSet();

	@Override
	abstract public IOutlineParameterSet getOutlineParameterSet();

	@Override
	abstract public double getScale();

	@Override
	abstract public boolean isTrueToScale();

	@Override
	abstract public boolean getHideSubArticles();

	@Override
	abstract public String getLayerControl();

	@Override
	abstract public ColorSpace getColorSpace();

	@Override
	abstract public boolean getMCPExportOBX();

	@Override
	abstract public boolean getMCPOmitPriceData();

	@Override
	abstract public boolean getMCPExportComIDs();

	@Override
	abstract public List<String> getExtraConvertOptions();

	@Override
	abstract public List<String> getExtraConfigureOptions();

	@Override
	abstract public Pair<Integer, Integer> computeTrueToScaleWidthAndHeight(Bounds3 modelBounds) throws ArgumentException;

	@Override
	abstract public CameraSetup computeCameraSetup(Bounds3 modelBounds);

	@Override
	abstract public boolean isLightDisabled();

	@Override
	abstract public List<LightSetup> computeLightSetups(Bounds3 modelBounds, CameraSetup cameraSetup);

	@Override
	public boolean usesShadowReflectionMap()
	{
		return false;
	}

	@Override
	public Path getShadowMap()
	{
		return null;
	}

	@Override
	public Path getReflectionMap()
	{
		return null;
	}

	//
	// Digest_provider interface
	//

	@Override
	public final void updateDigest(MessageDigest md)
	{
		// overall digest identifier magic
		final int magic = getSetupDigestMagic();
		// The magic and its complement frame the whole setup, so setups with different magic
		// values never share a byte stream.
		mdUpdate(md, magic);
		// set up and compute digest
		updateDigestImpl(md);
		// finish overall digest identifier
		mdUpdate(md, ~magic);
	}

	/**
	 * Updates the current setup's digest with the camera setup.
	 * 
	 * @param md
	 *    message digest to which the current setup is to be added
	 */
	@Override
	abstract public void updateCameraDigest(MessageDigest md);

	/**
	 * Updates the current setup's digest with the lighting configuration.
	 * 
	 * @param md
	 *    message digest to which the current setup is to be added
	 */
	@Override
	abstract public void updateLightingDigest(MessageDigest md);

	//
	// Protected methods
	//

	/**
	 * Resets the cached digest and identifier, causing them to be recomputed the next time
	 * they are acquired.
	 * <p>
	 * A derived class should call this method in its property setters to invalidate the
	 * cached digest.
	 */
	protected final void resetDigest()
	{
		// Both fields must be cleared: getId returns a non-null m_id without looking at the
		// digest, so it would otherwise stay stale.
		m_digest = null;
		m_id = null;
	}

	/**
	 * Determines the default geometry projection mode for the current format.
	 * 
	 * @return	projection mode preset for the current format
	 */
	protected final ProjectionMode getDefaultGeometryMode()
	{
		// The default projection is chosen from is3DFormat.
		return is3DFormat()? ProjectionMode.Geometries3D: ProjectionMode.Geometries2D;
	}

	/**
	 * Determines the minimum allowed image width/height for the current format.
	 * 
	 * @return	minimum image width/height setting for the current format
	 */
	protected final int minImageSize()
	{
		// minimum size for a reasonable-looking vector graphics output
		return isVectorGraphicsFormat()? 10: 32;
	}

	/**
	 * Determines the maximum allowed image width/height for the current format.
	 * 
	 * @return	maximum image width/height setting for the current format
	 */
	protected final int maxImageSize()
	{
		// Vector output is capped at 3370 and raster output at 8192 in each direction.
		return isVectorGraphicsFormat()? MAX_VECTOR_GRAPHICS_SIZE: MAX_RASTER_IMAGE_SIZE;
	}

	/**
	 * Indicates whether the current image setup is to be used to generate a 2D vector graphics output format.
	 * 
	 * @return	<code>true</code> if the current image setup is for a 2D vector graphics output format, otherwise <code>false</code>
	 */
	protected final boolean is2DVectorGraphicsFormat()
	{
		// Vector formats are split by the outline parameter set: without one the output is 2D,
		// with one it is 3D.
		return isVectorGraphicsFormat() && getOutlineParameterSet() == null;
	}

	/**
	 * Indicates whether the current image setup is to be used to generate a 3D vector graphics output format.
	 * 
	 * @return	<code>true</code> if the current image setup is for a 3D vector graphics output format, otherwise <code>false</code>
	 */
	protected final boolean is3DVectorGraphicsFormat()
	{
		return isVectorGraphicsFormat() && getOutlineParameterSet() != null;
	}

	//
	// Inheritance hooks
	//

	/**
	 * Delivers the magic number that marks the beginning and (inverted) the end of the setup's
	 * digest data.
	 * <p>
	 * This implementation returns the 32-bit value <code>0x828A1C3E</code>.
	 * 
	 * @return	overall image setup digest identifier.
	 */
	protected int getSetupDigestMagic()
	{
		// This value is part of every digest and every id; changing it invalidates all previously
		// computed ids.
		return 0x828A1C3E;
	}

	/**
	 * Updates a message digest with an image setup's properties.
	 * 
	 * @param md
	 *    message digest to which the current setup is to be added
	 */
	protected void updateDigestImpl(MessageDigest md)
	{
		// output image size
		int margin = getMargin();
		// A negative margin selects fixed width and height. The leading flag byte keeps the two
		// encodings apart, so a margin can never hash like a width.
		if (margin >= 0) {
			mdUpdate(md, true); // fixed margin
			mdUpdate(md, margin);
		} else {
			mdUpdate(md, false); // fixed aspect ratio
			// output image width
			mdUpdate(md, getWidth());
			// output image height
			mdUpdate(md, getHeight());
		}
		// render parameters
		mdUpdate(md, Strings.gToLower(getFormat().toString()));
		// The format name is lower-cased, so its digest bytes follow the text of toString rather
		// than the enum order.
		mdUpdate(md, getAntialias());
		mdUpdate(md, getResamplingFactor());
		mdUpdate(md, getQuality());
		// background color
		if (isTransparentBackground())
			mdUpdate(md, false); // transparent
		else {
			mdUpdate(md, true); // non-transparent
			// The color adds its own presence flag after this flag.
			mdUpdate(md, getBackground());
		}
		updateLightingDigest(md);
		// render mode
		mdUpdate(md, getRenderMode().ordinal());
		// shader usage
		mdUpdate(md, getEnableShaders());
		// supplementary rendering effects
		mdUpdate(md, getOutlineEdges());
		if (getOutlineEdges()) {
			mdUpdate(md, getOutlineColor());
			mdUpdate(md, getOutlineWidth());
		}
		mdUpdate(md, getFadeBorder());
		// shadow plane generation
		IShadowPlaneParameterSet shadowPlaneParameterSet = getShadowPlaneParameterSet();
		// A flag byte separates the disabled and enabled cases before the parameter bytes.
		if (shadowPlaneParameterSet == null)
			mdUpdate(md, false); // shadow plane generation disabled
		else {
			mdUpdate(md, true); // shadow plane generation enabled
			shadowPlaneParameterSet.update(md);
		}
		// OSAO
		IOSAOParameterSet osaoParameterSet = getOSAOParameterSet();
		if (osaoParameterSet != null) {
			// Optional sections add bytes only when present, framed by magic and ~magic. Setups
			// without them hash exactly as if the section did not exist.
			final int magic = 0x04F92918;
			mdUpdate(md, magic);
			osaoParameterSet.update(md);
			mdUpdate(md, ~magic);
		}
		// outline
		IOutlineParameterSet outlineParameterSet = getOutlineParameterSet();
		if (outlineParameterSet != null) {
			final int magic = 0xDD190794;
			mdUpdate(md, magic);
			outlineParameterSet.update(md);
			mdUpdate(md, ~magic);
		}
		// camera setup
		mdUpdate(md, false);
		updateCameraDigest(md);
		// scene complexity settings
		mdUpdate(md, getHideSubArticles());
		String layerControl = getLayerControl();
		// getLayerControl must not return null; an empty string adds nothing.
		if (!layerControl.isEmpty()) {
			final int magic = 0x0E5892CB;
			mdUpdate(md, magic);
			mdUpdate(md, layerControl);
			mdUpdate(md, ~magic);
		}
		// color space
		ColorSpace colorSpace = getColorSpace();
		// sRGB, the default, adds no bytes. For other color spaces the ordinal is hashed, so the
		// enum order matters.
		if (colorSpace != ColorSpace.sRGB) {
			final int magic = 0x5C09F4CF;
			mdUpdate(md, magic);
			mdUpdate(md, colorSpace.ordinal());
			mdUpdate(md, ~magic);
		}
		// MCP export setup
		if (getFormat() == Format.MCP) {
			final int magic = 0x8562D5B6;
			mdUpdate(md, magic);
			mdUpdate(md, getMCPExportOBX());
			// The marker word is added only when price data is omitted, so the two states hash
			// differently.
			if (getMCPOmitPriceData())
				mdUpdate(md, 0x46B27DF2);
			mdUpdate(md, getMCPExportComIDs());
			mdUpdate(md, ~magic);
		}
		// supplementary setup parameters
		int magic = 0x636F6E76;
		// Only the first option is preceded by its list magic; later ones use a shared separator.
		// ["a","b"] hashes as 0x636F6E76,"a",0x786F7074,"b", and an empty list adds nothing.
		for (String options: getExtraConvertOptions()) {
			mdUpdate(md, magic);
			mdUpdate(md, options);
			magic = 0x786F7074;
		}
		// A different start magic keeps a single convert option from hashing like the same single
		// configure option.
		magic = 0x6E6F6E66;
		for (String options: getExtraConfigureOptions()) {
			mdUpdate(md, magic);
			mdUpdate(md, options);
			magic = 0x786F7074;
		}
	}

	/**
	 * Updates a message digest with the specified configuration of camera setup.
	 * <p>
	 * Parameters supplied with this method are added to the message digest in the following order:
	 * <ol>
	 * <li><code>trueToScale</code> flag
	 * <li><code>scale</code> argument, if <code>trueToScale</code> is set
	 * <li><code>zoom</code> argument, otherwise
	 * <li><code>azimuth</code> argument
	 * <li><code>elevation</code> argument
	 * <li><code>projectionMode</code> argument
	 * </ol>
	 * 
	 * @param md
	 *    message digest to which the current setup is to be added
	 * 
	 * @param trueToScale
	 *    whether <code>scale</code> is used instead of <code>zoom</code>
	 * 
	 * @param scale
	 *    target scale factor
	 * 
	 * @param zoom
	 *    dimensionless zoom factor
	 * 
	 * @param azimuth
	 *    azimuth in degree
	 * 
	 * @param elevation
	 *    elevation in degree
	 * 
	 * @param projectionMode
	 *    camera projection mode
	 */
	protected static void updateCameraDigest(
		MessageDigest md,
		boolean trueToScale,
		Double scale,
		Double zoom,
		double azimuth,
		double elevation,
		Flags<ProjectionMode> projectionMode)
	{
		// Only the selected value is unboxed: scale must be non-null when trueToScale is set, and
		// zoom otherwise; the other one may be null.
		if (trueToScale) {
			// target scale factor
			mdUpdate(md, true);
			mdUpdate(md, scale);
		} else {
			mdUpdate(md, false);
			// dimensionless zoom factor
			mdUpdate(md, zoom);
		}
		// azimuth
		mdUpdate(md, azimuth);
		// elevation
		mdUpdate(md, elevation);
		// projection mode
		mdUpdate(md, projectionMode.value());
	}

	/**
	 * Updates a message digest with the specified Boolean value.
	 * 
	 * @param md
	 *    message digest to be updated with the specified Boolean value
	 * 
	 * @param value
	 *    Boolean value to be added to the specified message digest
	 */
	protected static void mdUpdate(MessageDigest md, boolean value)
	{
		// A Boolean becomes exactly one byte, 1 or 0.
		final byte bytes[] = { value ? (byte)1 : 0 };

		md.update(bytes);
	}

	/**
	 * Updates a message digest with the specified 4-byte integer in big-endian order.
	 * 
	 * @param md
	 *    message digest to be updated with the specified 4-byte integer
	 * 
	 * @param value
	 *    4-byte integer to be added to the specified message digest
	 */
	protected static void mdUpdate(MessageDigest md, int value)
	{
		// Big-endian: 0x828A1C3E is written as the bytes 82 8A 1C 3E.
		final byte[] nBytes = new byte[4];
		nBytes[0] = (byte) (value >>> 24);
		nBytes[1] = (byte) (value >>> 16);
		nBytes[2] = (byte) (value >>> 8);
		nBytes[3] = (byte) value;

		md.update(nBytes);
	}

	/**
	 * Updates a message digest with the specified 32-bit, IEEE 754 single-precision floating-point
	 * value in big-endian order.
	 * <p>
	 * The bit pattern of negative zero is mapped to 0x00000000.
	 * 
	 * @param md
	 *    message digest to be updated with the specified 32-bit, IEEE 754 single-precision
	 *    floating-point value
	 * 
	 * @param value
	 *    32-bit, IEEE 754 single-precision floating-point value to be added to the specified
	 *    message digest
	 */
	protected static void mdUpdate(MessageDigest md, float value)
	{
		// get bytes that represent the specified float value
		int bits = Float.floatToIntBits(value);
		// Negative zero is folded into positive zero so that 0.0f and -0.0f give the same digest.
		// floatToIntBits already maps every NaN to a single pattern.
		if (bits == 0x80000000)
			bits = 0x00000000;

		// update the specified message digest
		mdUpdate(md, bits);
	}

	/**
	 * Updates a message digest with the specified 64-bit, IEEE 754 double-precision floating-point
	 * value in big-endian order.
	 * <p>
	 * The bit pattern of negative zero is mapped to 0x0000000000000000.
	 * 
	 * @param md
	 *    message digest to be updated with the specified 64-bit, IEEE 754 double-precision floating-point
	 * 
	 * @param value
	 *    64-bit, IEEE 754 double-precision floating-point value to be added to the specified
	 *    message digest
	 */
	protected static void mdUpdate(MessageDigest md, double value)
	{
		// get bytes that represent the specified double value
		long bits = Double.doubleToLongBits(value);
		if (bits == 0x8000000000000000L)
			bits = 0x0000000000000000L;

		// update the specified message digest
		mdUpdate(md, (int)(bits >>> 32));
		// The high word is written first, giving big-endian order across all eight bytes.
		mdUpdate(md, (int)bits);
	}

	/**
	 * Updates a message digest with the specified string.
	 * <p>
	 * ASCII characters are added as single bytes. In the event that a character outside
	 * the ASCII range is encountered, the complete remainder of the input string is
	 * converted to UTF-8.
	 * 
	 * @param md
	 *    message digest to be updated with the specified string
	 * 
	 * @param text
	 *    Unicode string to be added to the specified message digest
	 */
	protected static void mdUpdate(MessageDigest md, String text)
	{
		// The prefix counts UTF-16 chars, not bytes. It keeps "ab","c" from hashing like "a","bc".
		final int length = text.length();

		// output the string length as a 4-byte integer
		mdUpdate(md, length);

		int i;
		char ch;

		// output the actual string as a sequence of 8-bit bytes
		for (i = 0; i < length; i++) {
			ch = text.charAt(i);
			// ASCII characters encode to themselves in UTF-8, so the bytes always equal the length
			// prefix followed by the UTF-8 bytes of the whole string.
			if (ch >= 0x80)
				break;
			md.update((byte)ch);
		}
		// convert and output any remaining non-ASCII characters as UTF-8 sequence
		if (i < length)
			md.update(text.substring(i).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Updates a message digest with the specified RGB color.
	 * <p>
	 * A flag byte indicates whether a color is present; a <code>null</code> color
	 * adds only the flag.
	 * 
	 * @param md
	 *    message digest to be updated with the RGB color
	 * 
	 * @param color
	 *    RGB color, or <code>null</code>
	 */
	protected static void mdUpdate(MessageDigest md, Color color)
	{
		// color flag
		if (color == null)
			md.update((byte)0);
		else {
			// color flag
			md.update((byte)1);
			// update message digest with RGB color
			mdUpdate(md, color.red);
			// Components are written red, green, blue; changing that order changes every id that
			// includes a color.
			mdUpdate(md, color.green);
			mdUpdate(md, color.blue);
		}
	}

	//
	// Private methods
	//

	/**
	 * Computes the object's digest if it is not yet cached.
	 */
	private void updateDigest()
	{
		// The digest is computed once and reused until resetDigest is called.
		if (m_digest != null)
			return;
		MessageDigest md = Util.gNewMD5MessageDigest();
		updateDigest(md);
		// The Digest is built after all setup bytes have been fed in.
		m_digest = new Digest(md);
	}

	//
	// Inherent properties
	//

	/**
	 * Article image digest, and <tt>null</tt> if the digest value wasn't yet computed.
	 */
	private Digest m_digest;

	/**
	 * Unique article image export setup identifier.
	 */
	private URI m_id;

	/**
	 * Maximum image size for the rendition of raster graphics output formats (8192 pixels in each direction).
	 */
	private static final int MAX_RASTER_IMAGE_SIZE = 8192;

	/**
	 * Maximum image size for the rendition of vector graphics outputs (3370 in each direction).
	 */
	private static final int MAX_VECTOR_GRAPHICS_SIZE = 3370;
}
