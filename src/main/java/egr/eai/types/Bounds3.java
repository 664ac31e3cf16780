/*
 * Holds an immutable box as two corner vectors. It derives the center as their mean and the size
 * as max minus min, and equality compares the corners exactly.
 */
package egr.eai.types;

/**
 * {@code Bounds3} - The immutable axis-aligned 3D bounding box, given by its minimum and maximum
 * corners.
 */
public final class Bounds3 {

	public final Vector3 min;
	public final Vector3 max;

	/**
	 * Creates the empty box at the origin.
	 */
	public Bounds3() {
		min = max = Vector3.ZERO;
	}

	public Bounds3(final Vector3 min, final Vector3 max) {
		this.min = min;
		this.max = max;
	}

	public Vector3 getCenter() {
		// For example, min [0, 0, 0] and max [2, 4, 6] give the center [1, 2, 3].
		return min.add(max).div(2);
	}

	public Vector3 getSize() {
		return max.sub(min);
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + ']';
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof Bounds3 b && min.equals(b.min) && max.equals(b.max);
	}

	@Override
	public int hashCode() {
		return 73 * min.hashCode() + max.hashCode();
	}
}
