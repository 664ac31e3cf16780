package egr.eai.fapi;

import egr.eai.types.Axis;
import egr.eai.types.Color;
import egr.generic.Flags;

/**
 * Interface for settings.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiSettings
{
	/**
	 * Facetted 'shading' version.
	 * This is versioning bit, which goes before all others.
	 */
	static final int FS_VERSION_BIT = 0x0100;
	/** Facetted 'shading' bit: fill polygons. */
	static final int FS_FILL_POLYGONS_BIT = 0x0001;
	/*** Facetted 'shading' bit: lighting. */
	static final int FS_LIGHTING_BIT = 0x0002;
	/*** Facetted 'shading' bit: Gouraud. */
	static final int FS_GOURAUD_BIT = 0x0004;
	/*** Facetted 'shading' bit: textures. */
	static final int FS_TEXTURES_BIT = 0x0008;
	/*** Facetted 'shading' bit: mirror. */
	static final int FS_MIRROR_BIT = 0x0010;
	/*** Facetted 'shading' bit: shadows. */
	static final int FS_SHADOW_BIT = 0x0020;
	/*** Facetted 'shading' bit: bump mapping. */
	static final int FS_BUMP_BIT = 0x0040;
	/*** Facetted 'shading' bit: outline edges. */
	static final int FS_OUTLINE_EDGES_BIT = 0x0080;
	/*** Facetted 'shading' bit: shadow plane. */
	static final int FS_SHADOW_PLANE_BIT = 0x0400;
	/*** Facetted 'shading' bit: GLSL shading. */
	static final int FS_GLSL_BIT = 0x0800;
	/** Facetted 'shading' bit: screen space ambient occlusion (SSAO).
	 * SSAO algorithm provides fake shadows in the scene enhancing realistic effects.
	 */
	@Deprecated
	static final int FS_SSAO_BIT = 0x1000;
	/** Facetted 'shading' bit: object space ambient occlusion (OSAO).
	 * Whole scene is baked into textures once per session to achieve fake shadows.
	 * Those textures are used regardless of scene changes during the session.
	 */
	static final int FS_OSAO_BIT = 0x2000;
	/**
	 * Physically Based Rendering.
	 */
	static final int FS_PBR_BIT = 0x4000;
	

	/** Facetted 'shading' fill polygons. */
	static final int FS_FILL_POLYGONS = (FS_VERSION_BIT | FS_FILL_POLYGONS_BIT);
	/** Facetted 'shading' lighting. */
	static final int FS_LIGHTING = (FS_VERSION_BIT | FS_LIGHTING_BIT);
	/** Facetted 'shading' Gouraud shading. */
	static final int FS_GOURAUD = (FS_VERSION_BIT | FS_GOURAUD_BIT);
	/** Facetted 'shading' using textures. */
	static final int FS_TEXTURES = (FS_VERSION_BIT | FS_TEXTURES_BIT);
	/** Facetted 'shading' precompute lights. */
	static final int FS_PRECOMPUTE_LIGHTS = (FS_VERSION_BIT | 0x0020);
	/** Facetted 'shading' precompute lights for move only.
	 * This option works well when manipulating objects and not affect or precompute lights for the rest of the scene.
	 */
	static final int FS_PRECOMPUTE_LIGHTS_MOVE_ONLY = (FS_VERSION_BIT | 0x0040);
	/** Facetted 'shading' outline edges only. */
	static final int FS_OUTLINE_EDGES = (FS_VERSION_BIT | FS_OUTLINE_EDGES_BIT);

	/**
	 * Set background color.
	 *
	 * @param c1 First (for matrix) or only color.
	 */
	public void setBackground(Color c1) throws FApiException, FApiShellException;

	/**
	 * Get background color.
	 */
	public Color getBackground() throws FApiException, FApiShellException;

	/**
	 * Set ambient light.
	 *
	 * @param c1 First color.
	 */
	public void setAmbientLight(Color c1) throws FApiException, FApiShellException;

	/**
	 * Get ambient light color.
	 */
	public Color getAmbientLight() throws FApiException, FApiShellException;

	/**
	 * Set fill style mode.
	 *
	 * @param mode Style mode (one of "FS_FILL_POLYGONS", "FS_LIGHTING",
	 *        "FS_GOURAUD", or "FS_TEXTURES").
	 */
	public void setFillstyle(int mode) throws FApiException, FApiShellException;

	/**
	 * Select manipulate mode
	 *
	 * @param mode Manipulate mode - one of "MANIP_MODE_REFERENCE1"
	 *        (move selection to reference point 1) or
	 *        "MANIP_MODE_REFERENCE2" (move selection to reference point 2).
	 */
	public void setManipMode(int mode) throws FApiException, FApiShellException;

	/**
	 * Set feedback on/off.
	 *
	 * @param fb ON or OFF value.
	 */
	public void setFdbMode(boolean fb) throws FApiException, FApiShellException;

	/**
	 * Set measurement on/off.
	 *
	 * @param m ON or OFF value.
	 */
	public void setMeasurement(boolean m) throws FApiException, FApiShellException;

	/**
	 * Set distances scaling for measuring texts.
	 *
	 * @param scaling Units in which distances are calculated
	 *        (possible values are 1.0 for m and 10.0 for dm).
	 */
	public void setMScaling(double scaling) throws FApiException, FApiShellException;

	/**
	 * Set measurement precision (number of digits after zero).
	 *
	 * @param precision Precision.
	 */
	public void setMPrecision(int precision) throws FApiException, FApiShellException;

	/**
	 * Set output extension for measuring.
	 *
	 * @param ext Output filename extension.
	 */
	public void setMExtension(String ext) throws FApiException, FApiShellException;

	/**
	 * Turn advanced lighting on or off.
	 * Advanced lighting causes inwards lighting on inside part of wall.
	 *
	 * @param onoff On/off flag.
	 */
	@Deprecated
	public void setImageMapping(boolean onoff) throws FApiException, FApiShellException;

	/**
	 * Set rotation raster.
	 *
	 * @param raster Rotation raster.
	 */
	public void setRotationRaster(int raster) throws FApiException, FApiShellException;

	/**
	 * Set rotation axis.
	 *
	 * @param axis Axis to rotate / turn around (x, y or z axis)
	 */
	public void setTrAxis(Flags<Axis> axis) throws FApiException, FApiShellException;
    
}
