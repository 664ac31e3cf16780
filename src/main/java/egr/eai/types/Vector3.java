/*
 * Implements an immutable three-component vector of doubles, whose arithmetic always returns new
 * instances. It also offers a text form "[x, y, z]" with a matching parser, an OFML list decoder
 * and a checksum update. The parsers share a character iterator and private helpers that skip
 * ASCII spaces and demand the next expected character. A string parse therefore leaves the
 * iterator just past the vector and then rejects anything but trailing spaces. Equality is exact,
 * eq compares through Algorithm.gEQ, and normalize signals a zero vector with NaN components.
 */
package egr.eai.types;

import egr.eai.ofml.OFMLObjectIterator;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.epr.Checksum;
import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@code Vector3} - The immutable 3D vector, the three-component sibling of {@link Vector2}.
 */
public final class Vector3 {

	/**
	 * Instances never change, so these constants can be handed out and shared freely.
	 */
	public static final Vector3 ZERO = new Vector3();
	public static final Vector3 ONE = new Vector3(1);
	public static final Vector3 X_ONE = new Vector3(1, 0, 0);
	public static final Vector3 Y_ONE = new Vector3(0, 1, 0);
	public static final Vector3 Z_ONE = new Vector3(0, 0, 1);

	public final double x;
	public final double y;
	public final double z;

	public Vector3() {
		x = y = z = 0;
	}

	public Vector3(final double x, final double y, final double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Lifts a vector of the XZ plane to y = 0.
	 */
	public Vector3(final VectorXZ v) {
		this(v.x, 0, v.z);
	}

	/**
	 * Creates a new vector with {@code f} as X, Y and Z components.
	 */
	public Vector3(final double f) {
		x = y = z = f;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + z + ']';
	}

	/**
	 * The components in Double.toString form, e.g. "1.0,0.0,0.5" with ','.
	 */
	public String toString(final char delim) {
		return String.valueOf(x) + delim + y + delim + z;
	}

	@Override
	public boolean equals(final Object other) {
		// Components compare with ==, so a vector holding NaN is not equal to itself.
		if (!(other instanceof Vector3)) {
			return false;
		}
		final Vector3 vec = (Vector3) other;
		return (x == vec.x) && (y == vec.y) && (z == vec.z);
	}

	/**
	 * Unlike equals, this compares each component with Algorithm.gEQ rather than ==.
	 */
	public boolean eq(final Vector3 other) {
		return Algorithm.gEQ(this.x, other.x) && Algorithm.gEQ(this.y, other.y) && Algorithm.gEQ(this.z, other.z);
	}

	@Override
	public int hashCode() {
		// Each component's bit pattern is folded to 32 bits, as Double.hashCode does, and the
		// three are combined with the factor 73.
		int hash = 7;
		long bits;
		bits = Double.doubleToLongBits(x);
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(y);
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(z);
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));
		return hash;
	}

	public boolean isFinite() {
		return Algorithm.gIsFinite(x) && Algorithm.gIsFinite(y) && Algorithm.gIsFinite(z);
	}

	public void update(final Checksum cksum) {
		cksum.updateDouble(x);
		cksum.updateDouble(y);
		cksum.updateDouble(z);
	}

	public void format(final StringBuilder sb) {
		// Appends into the caller's builder, so no separate string is built for the whole vector.
		sb.append('[');
		sb.append(Strings.gFastDoubleToString(x));
		sb.append(", ");
		sb.append(Strings.gFastDoubleToString(y));
		sb.append(", ");
		sb.append(Strings.gFastDoubleToString(z));
		sb.append(']');
	}

	/**
	 * The whole string must be one vector, optionally surrounded by ASCII spaces, e.g. "[1, -2, 0.5]".
	 */
	public static Vector3 parse(final String str) throws ParseException {
		final StringCharacterIterator it = new StringCharacterIterator(str);
		final Vector3 vec = parse(it);
		// Only spaces may follow the vector. For example, "[1, 2, 3] x" fails with the index of
		// the 'x'.
		skipTrailingSpace(it, "vector followed by non-space character");
		return vec;
	}

	/**
	 * Accepts "[x, y, z]" with spaces allowed before '[' and around ',' and ']'; on success the
	 * iterator is left just past ']'.
	 */
	public static Vector3 parse(final CharacterIterator it) throws ParseException {
		expect(it, '[');
		// Each number is read by Strings.gParseDouble from the current position, and expect checks
		// the separators around it.
		final double x = Strings.gParseDouble(it);
		expect(it, ',');
		final double y = Strings.gParseDouble(it);
		expect(it, ',');
		final double z = Strings.gParseDouble(it);
		expect(it, ']');
		return new Vector3(x, y, z);
	}

	/**
	 * Reads a vector given as an OFML list of three numbers, [x, y, z].
	 */
	public static Vector3 decode(final OFMLObjectIterator iter) throws OFMLObjectIteratorException {
		// The three numbers must come in x, y, z order inside one OFML list.
		iter.beginOfList();
		final double x = iter.nextDouble();
		final double y = iter.nextDouble();
		final double z = iter.nextDouble();
		iter.endOfList();
		return new Vector3(x, y, z);
	}

	public static List<Vector3> parseVector3List(final String str) throws ParseException {
		final StringCharacterIterator it = new StringCharacterIterator(str);
		final List<Vector3> result = parseVector3List(it);
		skipTrailingSpace(it, "vector list followed by non-space character");
		return result;
	}

	/**
	 * "[]" gives an immutable empty list; otherwise entries such as "[[0, 1, 2], [3, 4, 5]]" fill an
	 * ArrayList.
	 */
	public static List<Vector3> parseVector3List(final CharacterIterator it) throws ParseException {
		expect(it, '[');
		// skipSpace stops on the first non-space without consuming it, so "[ ]" is also an empty
		// list.
		if (skipSpace(it) == ']') {
			it.next();
			return Collections.emptyList();
		}
		final List<Vector3> result = new ArrayList<>();
		char c;
		do {
			result.add(parse(it));
			c = skipSpace(it);
			// After each vector only ',' or ']' may follow. For example, "[[0, 1, 2] [3, 4, 5]]"
			// fails at the second inner '['.
			if (c != ',' && c != ']') {
				throw new ParseException("',' or ']' expected", it.getIndex());
			}
			// Consumes the separator. The loop ends once a ']' has been consumed.
			it.next();
		} while (c != ']');
		return result;
	}

	private static char skipSpace(final CharacterIterator it) {
		// Returns the first non-space character, or CharacterIterator.DONE at the end, and leaves
		// it as the current one.
		char c = it.current();
		while (CType.isAsciiSpace(c)) {
			c = it.next();
		}
		return c;
	}

	// Skips white space, then the expected character.
	private static void expect(final CharacterIterator it, final char expected) throws ParseException {
		if (skipSpace(it) != expected) {
			throw new ParseException("'" + expected + "' expected", it.getIndex());
		}
		it.next();
	}

	private static void skipTrailingSpace(final CharacterIterator it, final String msg) throws ParseException {
		// DONE is what the iterator reports past the last character, so any other result means
		// there is extra text.
		if (skipSpace(it) != CharacterIterator.DONE) {
			throw new ParseException(msg, it.getIndex());
		}
	}

	/**
	 * Vectors are immutable; setY returns a copy with one component replaced.
	 */
	public Vector3 setY(final double y) {
		return new Vector3(x, y, z);
	}

	/**
	 * Also true for -0.0 components, since -0.0 == 0.
	 */
	public boolean isZero() {
		return x == 0 && y == 0 && z == 0;
	}

	public boolean isNull() {
		return isZero();
	}

	public double length() {
		// For example, [3, 4, 0] has sqdist 25 and length 5.
		return Math.sqrt(sqdist());
	}

	public double sqdist() {
		// The squared length, computed without a square root.
		return x * x + y * y + z * z;
	}

	public Vector3 add(final Vector3 v) {
		return new Vector3(this.x + v.x, this.y + v.y, this.z + v.z);
	}

	public Vector3 add(final double x, final double y, final double z) {
		return new Vector3(this.x + x, this.y + y, this.z + z);
	}

	public Vector3 sub(final Vector3 v) {
		return new Vector3(this.x - v.x, this.y - v.y, this.z - v.z);
	}

	public Vector3 scale(final double f) {
		return new Vector3(this.x * f, this.y * f, this.z * f);
	}

	public Vector3 mul(final double f) {
		return scale(f);
	}

	/**
	 * Multiplies component by component.
	 */
	public Vector3 mul(final Vector3 v) {
		return new Vector3(this.x * v.x, this.y * v.y, this.z * v.z);
	}

	public Vector3 div(final double f) {
		// A divisor of 0 gives infinities or NaN under IEEE rules rather than an exception.
		return new Vector3(this.x / f, this.y / f, this.z / f);
	}

	public double dot(final Vector3 v) {
		return this.x * v.x + this.y * v.y + this.z * v.z;
	}

	public Vector3 cross(final Vector3 v) {
		// Right-handed: X_ONE crossed with Y_ONE gives Z_ONE, since only x * v.y = 1 is non-zero.
		return new Vector3(this.y * v.z - this.z * v.y, this.z * v.x - this.x * v.z, this.x * v.y - this.y * v.x);
	}

	public Vector3 normalize() {
		final double f = length();
		// A zero vector has no direction, so an all-NaN vector is returned instead of dividing by
		// zero.
		if (f == 0) {
			return new Vector3(Double.NaN);
		}
		// For example, [0, 3, 4] has length 5 and becomes [0, 0.6, 0.8].
		return scale(1 / f);
	}

	public Vector3 negate() {
		return new Vector3(-this.x, -this.y, -this.z);
	}
}
