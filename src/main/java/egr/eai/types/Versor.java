package egr.eai.types;

import egr.generic.Algorithm;
import egr.generic.NullArgumentException;

/**
 *	An immutable object that represents the rotation about an axis.<p>
 *
 *	This is the object representative of the rotation using quaternion math.
 */
public final class Versor {
	/**
	 * Throws unless x²+y²+z²+w² is 1 within Algorithm.gEQ's tolerance.
	 */
	public Versor(double x, double y, double z, double w) throws IllegalArgumentException {
		checkNormalized(x, y, z, w);
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	// Identity Versor
	/**
	 *	The identity versor.
	 *	The quaternion is (x, y, z, w) = (0, 0, 0, 1).
	 */
	public static final Versor IDENTITY = new Versor(0.0, 0.0, 0.0, 1.0);
	
	/**
	 *	Creates the versor (normalized quaternion) that represents the 
	 *	rotation about the specified <tt>axis</tt> of <tt>angle</tt> radians.
	 *	The axis does not need to be normalized, but must not be zero.
	 */
	public static Versor fromAxisAngle(Vector3 axis, double angle) {
		// A quaternion stores half the angle. For example, π/2 about (0,0,2) gives (0, 0, 0.7071,
		// 0.7071).
		final double a = angle / 2.0;
		final double s = Math.cos(a);
		
		// The whole rotation is a wasted (identity rotation)
		if(Algorithm.gEQ(s, 1.0))
			return IDENTITY;
		
		// Do a full rotation if needed
		if(Algorithm.gEQ(s, -1.0))
			return new Versor(0.0, 0.0, 0.0, -1.0);
		
		if(axis == null)
			throw new NullArgumentException("axis");
		axis = axis.normalize();
		
		// Construct a valid normalized quaternion
		final double u = Math.sin(a);
		final double x = axis.x * u;
		final double y = axis.y * u;
		final double z = axis.z * u;
		return new Versor(x, y, z, s);
	}
	
	// True when the vector part is zero, i.e. no rotation
	public boolean isIdentity() {
		// Also true for (0,0,0,-1).
		return Algorithm.gIsZero(x) && Algorithm.gIsZero(y) && Algorithm.gIsZero(z);
	}
	
	/**
	 *	Creates the AxisAngle object representing the axis-angle pair of this versor.
	 */
	public AxisAngle getAxisAngle() {
		// s = sin(θ/2) ≥ 0 and atan2 gives a half angle in [0, π], so the returned angle is in [0,
		// 2π]. When s is 0 the axis stays the zero vector.
		double x = this.x, y = this.y, z = this.z;
		final double s = Math.sqrt(x * x + y * y + z * z);
		final double w = Math.atan2(s, this.w);
		assert Algorithm.gEQ(s, Math.sin(w));
		if(s != 0.0) {
			x /= s; y /= s; z /= s;
		}
		return new AxisAngle(new Vector3(x, y, z), 2.0 * w);
	}
	
	/**
	 *	Converts this versor into and represents it as a homogeneous transformation Matrix4.<p>
	 *
	 *	The versor in the quaternion form <i>q</i> = 
	 *	(<i>x</i>,<i>y</i>,<i>z</i>,<i>w</i>) is converted to the 4x4 rotation matrix <b>M</b>:
	 *
	 *	<blockquote><b>M</b> = 
	 *	[ 1 - 2*(<i>y</i>^2 + <i>z</i>^2),
	 *		2*(<i>x*y</i> - <i>z*w</i>),
	 *		2*(<i>x*z</i> + <i>y*w</i>),	0,
	 *	  2*(<i>x*y</i> + <i>z*w</i>),
	 *		1 - 2*(<i>x</i>^2 + <i>z</i>^2),
	 *		2*(<i>y*z</i> - <i>x*w</i>),	0,
	 *	  2*(<i>x*z</i> - <i>y*w</i>),
	 *		2*(<i>y*z</i> + <i>x*w</i>),
	 *		1 - 2*(<i>x</i>^2 + <i>y</i>^2),	0,
	 *	  0,	0,	0,	1]
	 *	</blockquote>
	 *
	 *	<p>Note that all perspective values are zero in the above matrix.
	 */
	public Matrix4 getMatrix() {
		// This matrix form is valid only for unit quaternions, which the constructor enforces.
		double yy, yz, yw, xx, xy, xz, xw, zz, zw;
		
		xx=x*x; xy=x*y; xz=x*z; xw=x*w;
		      yy=y*y; yz=y*z; yw=y*w;
		             zz=z*z; zw=z*w;
		
		return new Matrix4(new double[] {
			1 - 2*(yy + zz),  2*(xy - zw),      2*(xz + yw),      0,
			2*(xy + zw),      1 - 2*(xx + zz),  2*(yz - xw),      0,
			2*(xz - yw),      2*(yz + xw),      1 - 2*(xx + yy),  0,
			0,                0,                0,                1
		});
	}
	
	/**
	 *	Converts this versor into and represents it as an YXY Euler angle decomposition.<p>
	 *
	 *	The result holds three angles in radians; the middle one is
	 *	acos(1 - 2*(<i>x</i>^2 + <i>z</i>^2)).
	 *
	 *	@return	the YXY Euler angle decomposition of this versor
	 */
	public double[] getRotationYXY() {
		double yy, yz, yw, xx, xy, xz, xw, zz, zw;
		xx=x*x; xy=x*y; xz=x*z; xw=x*w;
		      yy=y*y; yz=y*z; yw=y*w;
		             zz=z*z; zw=z*w;
		
		// Matrix:
		//     0  1  2 <= Column index
		//   +================================================
		// 0 |  1-2*(yy+zz)  2*(xy-zw)       2*(xz+yw)       0
		// 1 |  2*(xy+zw)    1-2*(xx+zz)     2*(yz-xw)       0
		// 2 |  2*(xz-yw)    2*(yz+xw)       1-2*(xx+yy)     0
		// 3 |  0            0               0               1
		//       ^
		//       |
		//       +---- Row index
		
		final double m00 = 1 - 2*(yy + zz);  final double m01 = 2*(xy - zw);      final double m02 = 2*(xz + yw);
		final double m10 = 2*(xy + zw);      final double m11 = 1 - 2*(xx + zz);  final double m12 = 2*(yz - xw);
		final double m20 = 2*(xz - yw);      final double m21 = 2*(yz + xw);      final double m22 = 1 - 2*(xx + yy);
		
		final double a0, a1, a2, sin_a1;
		
		// sin_a1 is never negative, so the middle angle is always in [0, π].
		sin_a1 = Math.sqrt(1.0 - m11 * m11); // m11 is the cosine of the middle angle
		// When the middle angle is near 0 or π, the first and third angles cannot be separated, so
		// the whole rotation goes into a2.
		if(Math.abs(sin_a1) < 1e-10) {
			// The singularity case
			a0 = 0.0;
			a2 = Math.atan2(m02, m00);
		}
		else {
			a0 = Math.atan2(m01 / sin_a1, m21 / sin_a1);
			a2 = Math.atan2(m10 / sin_a1, -(m12 / sin_a1));
		}
		
		a1 = Math.atan2(sin_a1, m11);
		
		return new double[] {a0, a1, a2};
	}
	
	// Instance fields
	public final double x, y, z, w;
	
	// utility methods
	private static void checkNormalized(double x, double y, double z, double w) throws IllegalArgumentException {
		// NaN or infinite parts are reported separately from a finite quaternion that is not of
		// unit length.
		final double q2 = w * w + x * x + y * y + z * z;
		if(!Algorithm.gEQ(q2, 1.0)) {
			if(
				!Double.isNaN(q2)      &&
				!Double.isInfinite(w)  &&
				!Double.isInfinite(x)  &&
				!Double.isInfinite(y)  &&
				!Double.isInfinite(z)
			) {
				throw new IllegalArgumentException("|q| != 1");
			} else {
				throw new IllegalArgumentException("not finite");
			}
		}
	}
}
