/*
 * Describes an outer shape with a hole cut into it, each given by a FrameType and dimensions, plus
 * an offset placing the hole and a flag for the outer back plane. All fields are final, so the
 * values are fixed at construction and only read afterwards. checkParams rejects nulls, then
 * non-positive sizes, then a hole not smaller in x and y or deeper than the outer, then one
 * reaching outside the outer area. It throws a single IllegalArgumentException carrying the first
 * failing message, while the constructor only asserts the same rules.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.FrameType;
import egr.eai.gf.sg.IHole;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import static egr.eai.gf.sg.FrameType.*;
import static egr.generic.Algorithm.*;
import static java.lang.Math.sqrt;

/**
 * Implements {@link IHole}.
 *
 */
final class Hole extends Primitive implements IHole {

	// data
	
	private final FrameType m_oType;
	private final Vector3	m_oDim;
	private final boolean	m_back;
	
	private final FrameType m_hType;
	private final Vector3	m_hDim;
	private final Vector2	m_hOffset;
	
	
	// construction
	
	Hole(Scene scene, Primitive parent, String name, FrameType oType, Vector3 oDim, boolean back, FrameType hType, Vector3 hDim, Vector2 hOffset) {
		super(scene, parent, name);
		assert gIsPos(oDim.x) && gIsPos(oDim.y) && gIsPos(oDim.z);
		assert gIsPos(hDim.x) && gIsPos(hDim.y) && gIsPos(hDim.z);
		assert gLT(hDim.x, oDim.x) && gLT(hDim.y, oDim.y) && gLE(hDim.z, oDim.z);
		assert holeWithinOuterVolume(oType, oDim, hType, hDim, hOffset);
		m_oType = oType;
		m_oDim = oDim;
		m_back = back;
		m_hType = hType;
		m_hDim = hDim;
		m_hOffset = hOffset;
	}


	// IHole
	
	@Override
	public FrameType getOuterShape() {
		return m_oType;
	}

	@Override
	public Vector3 getOuterDimensions() {
		return m_oDim;
	}

	@Override
	public boolean isOuterBackPlaneGenerated() {
		return m_back;
	}

	@Override
	public FrameType getHoleShape() {
		return m_hType;
	}

	@Override
	public Vector3 getHoleDimensions() {
		return m_hDim;
	}

	@Override
	public Vector2 getHoleOffset() {
		return m_hOffset;
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	
	// helpers
	
	static void checkParams(FrameType oType, Vector3 oDim, boolean back, FrameType hType, Vector3 hDim, Vector2 hOffset) {
		if (oType == null) {
			throw new NullArgumentException("oType");
		} else if (oDim == null) {
			throw new NullArgumentException("oDim");
		} else if (hType == null) {
			throw new NullArgumentException("hType");
		} else if (hDim == null) {
			throw new NullArgumentException("hDim");
		} else if (hOffset == null) {
			throw new NullArgumentException("hOffset");
		} else {
			String message = null;
			if (!(gIsPos(oDim.x) && gIsPos(oDim.y) && gIsPos(oDim.z))) {
				message = "outer dimensions must be positive";
			} else if (!(gIsPos(hDim.x) && gIsPos(hDim.y) && gIsPos(hDim.z))) {
				message = "hole dimensions must be positive";
			} else if (!(gLT(hDim.x, oDim.x) && gLT(hDim.y, oDim.y))) {
				message = "hole width/height must be smaller than outher width/height";
			} else if (gGT(hDim.z, oDim.z)) {
				message = "hole depth must not be greather than outher depth";
			} else if (!holeWithinOuterVolume(oType, oDim, hType, hDim, hOffset)) {
				message = "hole must not be beyond the area of the outer volume";
			} else {
				// Reached only when every check passes, and it skips the throw below.
				return;
			}
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Tests the hole's footprint in the x-y plane, where hOffset gives the hole centre measured
	 * from the outer shape's origin corner and depth plays no part.
	 */
	private static boolean holeWithinOuterVolume(FrameType oType, Vector3 oDim, FrameType hType, Vector3 hDim, Vector2 hOffset) {
		// quick approximate test for base rectangle (covers all cases)
		if (oType == Rectangular) {
			// For a rectangular outer, the hole's bounding box (centre plus or minus half its
			// size) must lie inside 0 to oDim on both axes, and a circular hole is tested by this
			// box too. Example: oDim.x 10, hDim.x 4 and hOffset.x 5 span 3 to 7, which passes.
			final double WHalf = hDim.x / 2;
			final double HHalf = hDim.y / 2;
			return gGT(hOffset.x - WHalf, 0) && gLT(hOffset.x + WHalf, oDim.x) && gGT(hOffset.y - HHalf, 0) && gLT(hOffset.y + HHalf, oDim.y);
		}
		// precise test for base circle
		final double ROuter = oDim.x / 2;
		// Any outer type other than Rectangular is treated as a circle of diameter oDim.x centred
		// at (ROuter, ROuter). x and y shift the hole centre to that circle's centre.
		final double x = hOffset.x - ROuter;
		final double y = hOffset.y - ROuter;
		if (hType == Circular) {
			final double RInner = hDim.x / 2;
			// A circular hole fits if its centre distance plus its radius stays below ROuter.
			// Example: ROuter 5 and offset (6, 5) give distance 1, and adding radius 2 gives 3,
			// which passes.
			return gGT(ROuter, sqrt(x * x + y * y) + RInner);
		}
		// Any other hole type is treated as a rectangle. Since a disc is convex, the rectangle
		// lies inside it exactly when all four corners do.
		final double WHalf = hDim.x / 2;
		final double HHalf = hDim.y / 2;
		// compute four corners of hole
		final double XMin = x - WHalf;
		final double XMax = x + WHalf;
		final double YMin = y - HHalf;
		final double YMax = y + HHalf;
		final double XMin2 = XMin * XMin;
		final double YMin2 = YMin * YMin;
		final double XMax2 = XMax * XMax;
		final double YMax2 = YMax * YMax;
		// compute distances of corners to center
		final double DistMin = sqrt(XMin2 + YMin2);
		final double DistMax = sqrt(XMin2 + YMax2);
		final double DistHori = sqrt(XMax2 + YMin2);
		final double DistVert = sqrt(XMax2 + YMax2);
		// all corners must be within the radius
		return gLT(DistMin, ROuter) && gLT(DistMax, ROuter) && gLT(DistHori, ROuter) && gLT(DistVert, ROuter); 
	}
	
}
