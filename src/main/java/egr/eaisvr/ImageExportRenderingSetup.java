/*
 * Layers a rendering setup's camera, lighting and options over the image export settings it wraps.
 * Wherever the export options disable the rendering camera or lighting, it falls back to the base
 * settings. The constructor captures the camera and lighting only when they are enabled, and each
 * override tests those fields for null to choose between them and the base behaviour. A camera
 * turns scale and true-to-scale off and feeds CameraSetup.compute through the nested parameter
 * adapter. Lighting yields one LightSetup per source, placed by its origin and its Cartesian or
 * spherical coordinates. The digest methods hash whichever source is in effect, plus the options
 * and the shadow or reflection map file times, so the digest changes when any of them does.
 */
package egr.eaisvr;

import egr.eai.basket.export.CameraSetup;
import egr.eai.basket.export.FilterImageExportSetup;
import egr.eai.basket.export.ICameraSetupParams;
import egr.eai.basket.export.IImageExportOptions;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.export.LightSetup;
import egr.eai.basket.export.RefPtState;
import egr.eai.basket.export.ViewPtState;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fapi.ProjectionMode;
import egr.eai.product.ars.Camera;
import egr.eai.product.ars.CartesianCoordinates;
import egr.eai.product.ars.Coordinates;
import egr.eai.product.ars.LightSource;
import egr.eai.product.ars.Lighting;
import egr.eai.product.ars.Options;
import egr.eai.product.ars.Origin;
import egr.eai.product.ars.ReferencePoint;
import egr.eai.product.ars.RenderingSetup;
import egr.eai.product.ars.SphericalCoordinates;
import egr.eai.product.ars.Viewpoint;
import egr.eai.types.Bounds3;
import egr.eai.types.Color;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.epr.Checksum;
import egr.epr.MDChecksum;
import egr.generic.Flags;
import egr.generic.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ImageExportRenderingSetup extends FilterImageExportSetup {


	/**
	 * Kept whole because the options, unlike camera and lighting, are read on every call rather
	 * than captured once.
	 */
	private final RenderingSetup m_renderSetup;

	private final Camera m_camera;
	private final Lighting m_lighting;


	ImageExportRenderingSetup(IImageExportOptions options, RenderingSetup renderSetup) {
		super(options);
		m_renderSetup = renderSetup;
		// Null here means "use the base camera"; every camera-dependent override branches on this
		// field.
		m_camera = options.isARSCameraEnabled() ? renderSetup.getCamera() : null;
		m_lighting = options.isARSLightingEnabled() ? renderSetup.getLighting() : null;
	}


	@Override
	public Color getAmbientLight() {
		return m_lighting != null ? m_lighting.getAmbientLight() : super.getAmbientLight();
	}

	@Override
	public double getScale() {
		// NaN marks that a camera-driven view has no fixed scale.
		return m_camera != null ? Double.NaN : super.getScale();
	}

	@Override
	public boolean isTrueToScale() {
		return m_camera != null ? false : super.isTrueToScale();
	}

	@Override
	public boolean getHideSubArticles() {
		// Shadow or reflection maps force sub-articles hidden regardless of the base setting,
		// which is why the setter below refuses changes.
		return usesShadowReflectionMap() ? true : super.getHideSubArticles();
	}

	@Override
	public IImageExportSetup setHideSubArticles(boolean hideSubArticles) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Pair<Integer, Integer> computeTrueToScaleWidthAndHeight(Bounds3 sceneBounds) throws ArgumentException {
		// With an enabled camera isTrueToScale is false, so this throws whenever the rendering
		// camera is in use.
		if (!isTrueToScale()) {
			throw new IllegalStateException("true-to-scale not enabled");
		}
		return super.computeTrueToScaleWidthAndHeight(sceneBounds);
	}

	@Override
	public CameraSetup computeCameraSetup(Bounds3 sceneBounds) {
		Camera camera = m_camera;
		if (camera == null) {
			return super.computeCameraSetup(sceneBounds);
		}
		return CameraSetup.compute(new CameraSetupParams(sceneBounds, camera), sceneBounds);
	}

	@Override
	public boolean isLightDisabled() {
		Lighting lighting = m_lighting;
		// A lighting block with no sources counts as lighting disabled, not as falling back to
		// base lights.
		return lighting != null ? lighting.getLightSources().isEmpty() : super.isLightDisabled();
	}

	@Override
	public List<LightSetup> computeLightSetups(Bounds3 sceneBounds, CameraSetup camSetup) {
		Lighting lighting = m_lighting;
		if (lighting == null) {
			return super.computeLightSetups(sceneBounds, camSetup);
		}
		Collection<LightSource> lightSources = lighting.getLightSources();
		List<LightSetup> result = new ArrayList<>(lightSources.size());
		// One LightSetup per source, in the collection's iteration order; each position depends on
		// the camera setup, so cameras must be computed first.
		for (LightSource lightSrc : lightSources) {
			result.add(new LightSetup(lightSrc, computeLightPosition(sceneBounds, lightSrc, camSetup)));
		}
		return result;
	}

	public boolean usesShadowReflectionMap() {
		// Maps are only honoured when both the camera and the lighting come from the rendering
		// setup; either one missing disables them even if the options name map files.
		if (m_camera == null || m_lighting == null) {
			return false;
		}
		Options options = m_renderSetup.getOptions();
		return options != null && (options.containsKey(Options.SHADOW_MAP) || options.containsKey(Options.REFLECTION_MAP));
	}

	public Path getShadowMap() {
		Options options = m_renderSetup.getOptions();
		return options != null ? options.get(Options.SHADOW_MAP) : null;
	}

	public Path getReflectionMap() {
		Options options = m_renderSetup.getOptions();
		return options != null ? options.get(Options.REFLECTION_MAP) : null;
	}

	@Override
	public void updateCameraDigest(MessageDigest mdout) {
		if (m_camera == null) {
			// The opening value and its bitwise complement bracket the contribution, and each
			// branch uses a different value, so base and rendering camera data are kept apart in
			// the digest.
			final int marker = 0xE9AA2BB3;
			mdUpdate(mdout, marker);
			super.updateCameraDigest(mdout);
			mdUpdate(mdout, ~marker);
		} else {
			final int marker = 0xD185D981;
			mdUpdate(mdout, marker);
			m_camera.update(new MDChecksum(mdout));
			mdUpdate(mdout, ~marker);
		}
	}

	@Override
	public void updateLightingDigest(MessageDigest mdout) {
		if (m_lighting == null) {
			// Same bracketing as the camera digest, with its own pair of values for each branch.
			final int marker = 0xD3F1E2BA;
			mdUpdate(mdout, marker);
			super.updateLightingDigest(mdout);
			mdUpdate(mdout, ~marker);
		} else {
			final int marker = 0x099BE352;
			mdUpdate(mdout, marker);
			m_lighting.update(new MDChecksum(mdout));
			mdUpdate(mdout, ~marker);
		}
	}

	protected int getSetupDigestMagic() {
		return 0x87F19F60;
	}

	@Override
	protected void updateDigestImpl(MessageDigest mdout) {
		super.updateDigestImpl(mdout);
		Options options = m_renderSetup.getOptions();
		if (options == null) {
			// A leading boolean tells "no options" apart from options whose own contribution
			// happens to be empty.
			mdUpdate(mdout, false);
		} else {
			mdUpdate(mdout, true);
			Checksum sum = new MDChecksum(mdout);
			options.update(sum);
			// Map files are hashed by modification time, so editing a map in place changes the
			// digest even though its path stays the same; both maps are hashed even if one is
			// absent.
			if (usesShadowReflectionMap()) {
				updateWithLastModTime(sum, options.get(Options.SHADOW_MAP));
				updateWithLastModTime(sum, options.get(Options.REFLECTION_MAP));
			}
		}
	}


	private static Vector3 computeLightPosition(Bounds3 sceneBounds, LightSource lightSrc, CameraSetup camSetup) {
		final Origin origin = lightSrc.getOrigin();
		// Any origin other than the view point is a world position: the origin point plus the
		// light's coordinates.
		if (origin.getType() != Origin.Type.ViewPoint) {
			return applyCoordinates(getOrigin(sceneBounds, origin, camSetup.refPoint), lightSrc.getCoordinates());
		}
		Vector3 camY = Vector3.Y_ONE;
		// A view direction parallel to Y makes the cross product vanish and lookAt degenerate.
		// Example: view point (0,10,0) and reference (0,0,0) give direction (0,10,0), cross length
		// 0, so -Z becomes the up vector.
		if (camY.cross(camSetup.viewPoint.sub(camSetup.refPoint)).length() < 1e-10) {
			camY = new Vector3(0.0, 0.0, -1.0);
		}
		// Coordinates are taken relative to the camera; inverting the look-at view matrix maps
		// that camera-space point back into world space.
		return Matrix4.lookAt(camSetup.viewPoint, camSetup.refPoint, camY).inverse().mul(applyCoordinates(Vector3.ZERO, lightSrc.getCoordinates()));
	}

	private static void updateWithLastModTime(Checksum sum, Path path) {
		// A null path or an IOException leaves both at zero, so the same two values are always
		// written and the digest layout does not shift.
		long lastModTimeSecs = 0L;
		int lastModTimeNanos = 0;
		if (path != null) {
			try {
				var lastModTime = Files.getLastModifiedTime(path).toInstant();
				lastModTimeSecs = lastModTime.getEpochSecond();
				lastModTimeNanos = lastModTime.getNano();
			} catch (IOException e) {
				// unreadable file: hash a zero timestamp
			}
		}
		sum.updateInt64(lastModTimeSecs);
		sum.updateInt32(lastModTimeNanos);
	}

	private static Vector3 getOrigin(Bounds3 bounds, Origin origin, Vector3 refPoint) {
		switch (origin.getType()) {
			case LocalCoordinateSystem:
				return Vector3.ZERO;
			// The origin's x, y and z scale half the box size per axis from the centre, so -1 and
			// 1 reach the faces. Example: bounds (0,0,0)–(2,4,6) give centre (1,2,3) and half size
			// (1,2,3), so origin (1,-1,0) yields (2,0,3).
			case BoundingBox:
				final Vector3 center = bounds.getCenter();
				final Vector3 size = bounds.getSize();
				final Vector3 pos = new Vector3(origin.getX(), origin.getY(), origin.getZ());
				return center.add(size.mul(0.5).mul(pos));
			case ReferencePoint:
				return refPoint;
		}
		// Reached only for an origin type not handled above.
		throw new AssertionError(origin.getType());
	}

	private static Vector3 applyCoordinates(Vector3 orgPoint, Coordinates coordinates) {
		if (coordinates instanceof CartesianCoordinates) {
			CartesianCoordinates v = (CartesianCoordinates) coordinates;
			return orgPoint.add(v.getX(), v.getY(), v.getZ());
		}
		// Angles are in degrees; elevation lifts from the XZ plane toward +Y, and azimuth turns
		// from +Z toward +X. Example: radius 2, elevation 30, azimuth 90 gives y=1, w≈1.732,
		// offset (1.732, 1, 0).
		if (coordinates instanceof SphericalCoordinates) {
			SphericalCoordinates v = (SphericalCoordinates) coordinates;
			final double elevation = Math.toRadians(v.getElevation());
			final double radius = v.getRadius();
			final double y = radius * Math.sin(elevation);
			final double w = radius * Math.cos(elevation);
			final double azimuth = Math.toRadians(v.getAzimuth());
			final double x = w * Math.sin(azimuth);
			final double z = w * Math.cos(azimuth);
			return orgPoint.add(x, y, z);
		}
		throw new AssertionError();
	}


	/**
	 * Adapts a rendering Camera to the parameters CameraSetup.compute reads, resolving manual
	 * points against the scene bounds once, at construction.
	 */
	private static final class CameraSetupParams implements ICameraSetupParams {

		private final Camera m_camera;
		private final RefPtState m_refPtState;
		private final ViewPtState m_viewPtState;
		private Vector3 m_refPoint;
		private Vector3 m_viewPoint;
		/**
		 * Set only when the view point is not Manual; the cast that fills it holds because
		 * getViewpointState returns a non-Manual state only for spherical coordinates.
		 */
		private SphericalCoordinates m_vpSphericalCoords;

		CameraSetupParams(Bounds3 sceneBounds, Camera camera) {
			m_camera = camera;
			final ReferencePoint refPoint = camera.getReferencePoint();
			m_refPtState = getReferencePointState(refPoint);
			if (m_refPtState == RefPtState.Manual) {
				m_refPoint = computeReferencePoint(sceneBounds, refPoint);
			}
			final Viewpoint viewPoint = camera.getViewpoint();
			m_viewPtState = getViewpointState(viewPoint);
			if (m_viewPtState == ViewPtState.Manual) {
				// A manual view point may be anchored at the reference point, so that point is
				// computed here even when the reference state is Center.
				final Vector3 vpRefPoint = m_refPoint != null ? m_refPoint : computeReferencePoint(sceneBounds, refPoint);
				m_viewPoint = computeViewPoint(sceneBounds, viewPoint, vpRefPoint);
			} else {
				m_vpSphericalCoords = (SphericalCoordinates) viewPoint.getCoordinates();
			}
		}

		@Override
		public Flags<ProjectionMode> getProjectionMode() {
			switch (m_camera.getProjectionMode()) {
				case Perspective:
					return ProjectionMode.Perspective3D;
				case Orthographic:
					return ProjectionMode.Orthographic3D;
			}
			throw new AssertionError(m_camera.getProjectionMode());
		}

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
			assert m_refPtState == RefPtState.Manual;
			return m_refPoint;
		}

		@Override
		public Vector3 getViewPoint() {
			assert m_viewPtState == ViewPtState.Manual;
			return m_viewPoint;
		}

		@Override
		public double getZoom() {
			final float zoom = m_camera.getZoom();
			// A zero zoom is treated as unset and replaced by 30.
			return zoom != 0.0f ? zoom : 30.0;
		}

		@Override
		public double getAzimuth() {
			assert m_viewPtState.isPolarWithManualAB();
			return m_vpSphericalCoords.getAzimuth();
		}

		@Override
		public double getElevation() {
			// CameraSetup.compute reads it in every state; a Manual view point has no spherical
			// coordinates, and its elevation is computed from the points instead.
			return m_vpSphericalCoords != null ? m_vpSphericalCoords.getElevation() : 0.0;
		}

		@Override
		public double getRadius() {
			// A zero radius yields PolarManualAB, leaving the radius for CameraSetup to choose
			// instead of reading it here.
			assert m_viewPtState.isPolarWithManualR();
			return m_vpSphericalCoords.getRadius();
		}

		@Override
		public boolean mustAdjustViewPointHeight() {
			// False, so getPreferredViewPointHeight below is not expected to be consulted and
			// throws.
			return false;
		}

		@Override
		public double getPreferredViewPointHeight() {
			throw new UnsupportedOperationException();
		}


		private static RefPtState getReferencePointState(ReferencePoint refPt) {
			Origin origin = refPt.getOrigin();
			// Only the exact bounding-box centre with no offset counts as Center; any other origin
			// type, origin value or nonzero coordinate makes the point Manual.
			if (origin.getType() != Origin.Type.BoundingBox) {
				return RefPtState.Manual;
			}
			if (origin.getX() != 0.0f || origin.getY() != 0.0f || origin.getZ() != 0.0f) {
				return RefPtState.Manual;
			}
			CartesianCoordinates coords = refPt.getCoordinates();
			if (coords.getX() != 0.0f || coords.getY() != 0.0f || coords.getZ() != 0.0f) {
				return RefPtState.Manual;
			}
			return RefPtState.Center;
		}

		private static ViewPtState getViewpointState(Viewpoint viewpoint) {
			Coordinates coords = viewpoint.getCoordinates();
			// Cartesian view points are fully manual; spherical ones keep azimuth and elevation
			// from the camera, and the radius too when it is nonzero.
			if (!(coords instanceof SphericalCoordinates)) {
				return ViewPtState.Manual;
			}
			boolean hasR = (((SphericalCoordinates) coords).getRadius() != 0.0f);
			return hasR ? ViewPtState.PolarManualABR : ViewPtState.PolarManualAB;
		}

		private static Vector3 computeReferencePoint(Bounds3 sceneBounds, ReferencePoint refPoint) {
			// A reference point has no reference point to be relative to, so null is passed for
			// that origin.
			return applyCoordinates(getOrigin(sceneBounds, refPoint.getOrigin(), null), refPoint.getCoordinates());
		}

		private static Vector3 computeViewPoint(Bounds3 sceneBounds, Viewpoint viewPoint, Vector3 refPoint) {
			return applyCoordinates(getOrigin(sceneBounds, viewPoint.getOrigin(), refPoint), viewPoint.getCoordinates());
		}

	}

}
