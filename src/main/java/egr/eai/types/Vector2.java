/*
 * Immutable two-component double vector whose arithmetic returns new instances, with text output
 * and a hand-written parser for "[x, y]" and for lists of such vectors. The CharacterIterator
 * parsers form the core, and the String and ParsePosition overloads wrap them. Each iterator
 * parser leaves the iterator just past its closing ']'. The String overloads then accept only
 * ASCII whitespace up to the end.
 */
package egr.eai.types;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Vector2 {

	public final double x;
	public final double y;

	public Vector2() {
		x = y = 0;
	}

	public Vector2(final double x, final double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Only the first two elements are read, so a shorter array throws
	 * ArrayIndexOutOfBoundsException and any extra elements are ignored.
	 */
	public Vector2(final float[] v) {
		this.x = v[0];
		this.y = v[1];
	}

	public Vector2(final double[] v) {
		this.x = v[0];
		this.y = v[1];
	}

	/**
	 * Creates a new vector with {@code f} as X and Y components.
	 * 
	 * @param f
	 *            the X and Y components of the newly created vector.
	 */
	public Vector2(final double f) {
		x = y = f;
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
		result.append(y);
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

		if (!(other instanceof Vector2)) {
			return false;
		}

		final Vector2 vec = (Vector2) other;

		// Exact == comparison, so a NaN component never matches; eq hands the per-component
		// comparison to Algorithm.gEQ instead.
		return (x == vec.x) && (y == vec.y);

	}

	public boolean eq(final Vector2 other) {
		return Algorithm.gEQ(this.x, other.x) && Algorithm.gEQ(this.y, other.y);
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
		// Folds each component's 64-bit pattern into 32 bits by XOR-ing its high and low halves,
		// then mixes them with multiplier 73 from seed 7.
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));

		bits = Double.doubleToLongBits(y);
		hash = 73 * hash + (int) (bits ^ (bits >>> 32));

		return hash;
	}

	/**
	 * Tests whether components of this vector are finite numbers or not.
	 * 
	 * @return {@code true} if all components of the vector are finite numbers; otherwise {@code false} .
	 */
	public boolean isFinite() {
		return Algorithm.gIsFinite(x) && Algorithm.gIsFinite(y);
	}

	public void format(final StringBuilder sb) {

		sb.append('[');
		// Uses Strings.gFastDoubleToString, whereas toString relies on StringBuilder's own double
		// formatting.
		sb.append(Strings.gFastDoubleToString(x));
		sb.append(", ");
		sb.append(Strings.gFastDoubleToString(y));
		sb.append(']');
	}

	public Vector2 setX(final double x) {
		// The parameter shadows the field, so x is the new value and y is this vector's current
		// value.
		return new Vector2(x, y);
	}

	public Vector2 setY(final double y) {
		return new Vector2(x, y);
	}

	public static Vector2 parse(final String str) throws ParseException {

		final StringCharacterIterator it = new StringCharacterIterator(str);

		Vector2 vec = parse(it);

		char c = it.current();

		// Only trailing whitespace may follow: "  [1, 2]  " parses, but "[1,2]x" throws with
		// offset 5.
		while (c != CharacterIterator.DONE) {

			if (!CType.isAsciiSpace(c)) {
				throw new ParseException("vector followed by non-space character", it.getIndex());
			}

			c = it.next();
		}

		return vec;
	}

	public static Vector2 parse(final String str, final ParsePosition pos) throws ParseException {

		Vector2 vec;
		final StringCharacterIterator it = new StringCharacterIterator(str, pos.getIndex());

		try {
			vec = parse(it);
		} catch (ParseException e) {
			pos.setErrorIndex(e.getErrorOffset());
			throw e;
		} finally {
			// Runs on success and failure alike, so pos always ends where the iterator stopped; on
			// failure the error index is also set.
			pos.setIndex(it.getIndex());
		}

		return vec;
	}

	public static Vector2 parse(final CharacterIterator it) throws ParseException {

		char c = it.current();

		// Skip white space

		while (CType.isAsciiSpace(c)) {
			c = it.next();
		}

		// Vector x component

		if (c != '[') {
			throw new ParseException("'[' expected", it.getIndex());
		}

		c = it.next();
		// The code then reads it.current(), so it relies on gParseDouble leaving the iterator on
		// the first character after the number.
		final double x = Strings.gParseDouble(it);

		// Skip white space

		c = it.current();

		while (CType.isAsciiSpace(c)) {
			c = it.next();
		}

		// Skip comma

		if (c != ',') {
			throw new ParseException("',' expected", it.getIndex());
		}

		c = it.next();

		// Vector y component

		final double y = Strings.gParseDouble(it);

		// Skip white space

		c = it.current();

		while (CType.isAsciiSpace(c)) {
			c = it.next();
		}

		if (c != ']') {
			throw new ParseException("']' expected", it.getIndex());
		}

		// Skip brace

		c = it.next();

		return new Vector2(x, y);
	}

	public static List<Vector2> parseVector2List(final String str) throws ParseException {

		List<Vector2> result;
		final StringCharacterIterator it = new StringCharacterIterator(str);

		result = parseVector2List(it);

		// At this point we expect only white space up to end of string

		char c = it.current();

		while (c != CharacterIterator.DONE) {

			if (!CType.isAsciiSpace(c)) {
				throw new ParseException("vector list followed by non-space character", it.getIndex());
			}

			c = it.next();
		}

		return result;
	}

	/**
	 * Accepts '[' then either ']' for an empty list or comma-separated vectors, e.g. "[[0, 1], [2,
	 * 3]]" gives two vectors. The empty case returns the immutable Collections.emptyList(), unlike
	 * the ArrayList used otherwise. A comma followed directly by ']' ends the loop, so "[[0,1],]"
	 * yields one vector.
	 */
	public static List<Vector2> parseVector2List(final CharacterIterator it) throws ParseException {

		List<Vector2> result;

		char c = it.current();

		while (CType.isAsciiSpace(c)) {
			c = it.next();
		}

		if (c != '[') {
			throw new ParseException("'[' expected", it.getIndex());
		}

		c = it.next();

		while (CType.isAsciiSpace(c)) {
			c = it.next();
		}

		if (c == ']') {
			result = Collections.emptyList();
		} else {

			result = new ArrayList<>();

			do {

				// parse(it) skips its own leading whitespace before expecting '['.
				result.add(parse(it));
				c = it.current();

				while (CType.isAsciiSpace(c)) {
					c = it.next();
				}

				if (c == ',') {

					// Skip white space

					c = it.next();

					while (CType.isAsciiSpace(c)) {
						c = it.next();
					}

				} else if (c != ']') {
					throw new ParseException("',' or ']' expected", it.getIndex());
				}

			} while (c != ']');
		}

		// Skip ']'

		c = it.next();

		return result;
	}

	public boolean isNull() {
		// Exact test, also true for -0.0 components.
		return x == 0 && y == 0;
	}

	public double length() {
		return Math.sqrt(sqdist());
	}

	/**
	 * Squared length without the square root; length() takes its root.
	 */
	public double sqdist() {
		return x * x + y * y;
	}

	public Vector2 add(final Vector2 v) {
		return new Vector2(this.x + v.x, this.y + v.y);
	}

	public Vector2 sub(final Vector2 v) {
		return new Vector2(this.x - v.x, this.y - v.y);
	}

	public Vector2 scale(double f) {
		return new Vector2(this.x * f, this.y * f);
	}

	public double dot(Vector2 v) {
		return this.x * v.x + this.y * v.y;
	}

	public Vector2 normalize() {

		final double f = length();

		// A zero vector yields NaN components instead of throwing; [3, 4] has length 5 and becomes
		// [0.6, 0.8].
		if (f == 0) {
			return new Vector2(Double.NaN);
		}

		return scale(1 / f);
	}

	public Vector2 negate() {
		return new Vector2(-this.x, -this.y);
	}

	public Vector2 min(final Vector2 v) {
		// Component-wise: [1, 5].min([3, 2]) gives [1, 2].
		return new Vector2(Math.min(this.x, v.x), Math.min(this.y, v.y));
	}

	public Vector2 max(final Vector2 v) {
		return new Vector2(Math.max(this.x, v.x), Math.max(this.y, v.y));
	}

}
