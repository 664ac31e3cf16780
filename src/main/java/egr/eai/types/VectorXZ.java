/*
 * Immutable double vector with x and z components that mirrors Vector2's arithmetic, each
 * operation returning a new instance. It adds a constructor that takes x and z from a Vector3, but
 * has no parsing or fast formatting.
 */
package egr.eai.types;

import egr.generic.Algorithm;

/**
 * {@code VectorXZ} - The 2D vector (XZ) commonly used
 *
 */
public final class VectorXZ {
	
	public final double x;
	public final double z;

	public VectorXZ() {
		x = z = 0;
	}

	public VectorXZ(final double x, final double z) {
		this.x = x;
		this.z = z;
	}

	public VectorXZ(final float[] v) {
		this.x = v[0];
		this.z = v[1];
	}

	public VectorXZ(final double[] v) {
		this.x = v[0];
		this.z = v[1];
	}

	/**
	 * Creates a new vector with {@code f} as X and Z components.
	 * 
	 * @param f
	 *            the X and Z components of the newly created vector.
	 */
	public VectorXZ(final double f) {
		x = z = f;
	}

	public VectorXZ(final Vector3 v) {
		// The Vector3's y is dropped, and only x and z are copied.
		x = v.x;
		z = v.z;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		final StringBuilder result = new StringBuilder(32);

		result.append('[');
		result.append(x);
		result.append(", ");
		result.append(z);
		result.append(']');

		return result.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object other) {
		
		if( ! ( other instanceof VectorXZ )) {
			return false;
		}
		
		final VectorXZ vec = (VectorXZ) other;
		
		// Exact == comparison; eq passes each component to Algorithm.gEQ instead.
		return (x == vec.x) && (z == vec.z);

	}

	public boolean eq(final VectorXZ other) {
		return Algorithm.gEQ(this.x, other.x) && Algorithm.gEQ(this.z, other.z);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		int hash = 7;

		long bits;

		bits = Double.doubleToLongBits(x);
		// Same hashing scheme as Vector2, so a VectorXZ and a Vector2 with equal numbers hash
		// alike, though equals never matches across the two types.
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));

		bits = Double.doubleToLongBits(z);
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));

		return hash;
	}

	public boolean isNull() {
		return x == 0 && z == 0;
	}

	public double length() {
		// Same as the square root of x² + z²; [3, 4] gives 5.
		return Math.sqrt(x * x + z * z);
	}

	public VectorXZ add(final VectorXZ v) {
		return new VectorXZ(this.x + v.x, this.z + v.z);
	}

	public VectorXZ sub(final VectorXZ v) {
		return new VectorXZ(this.x - v.x, this.z - v.z);
	}

	public VectorXZ scale(double f) {
		return new VectorXZ(this.x * f, this.z * f);
	}

	public double dot(VectorXZ v) {
		return this.x * v.x + this.z * v.z;
	}

	public VectorXZ normalize() {

		final double f = length();

		if (f == 0) {
			// A zero-length vector gives NaN components rather than an exception.
			return new VectorXZ(Double.NaN);
		}

		return scale(1 / f);
	}

	public VectorXZ negate() {
		return new VectorXZ(-this.x, -this.z);
	}

	public VectorXZ min(final VectorXZ v) {
		// Component-wise: [1, 5].min([3, 2]) gives [1, 2]; max picks the larger of each pair.
		return new VectorXZ(Math.min(this.x, v.x), Math.min(this.z, v.z));
	}

	public VectorXZ max(final VectorXZ v) {
		return new VectorXZ(Math.max(this.x, v.x), Math.max(this.z, v.z));
	}

}
