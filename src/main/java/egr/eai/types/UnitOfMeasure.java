/*
 * Keeps one shared instance per unit-of-measure code, held in a concurrent map keyed by code.
 * getInstance checks the code's shape, then returns the mapped instance or publishes a new one
 * with putIfAbsent; readResolve applies the same lookup when an instance is deserialized. Because
 * each code has a single instance, identity-based equals and hashCode are enough. parser() lazily
 * caches an AttributeParser that delegates to getInstance.
 */
package egr.eai.types;

import egr.eai.util.xml.AttributeParser;
import egr.generic.CType;
import egr.generic.NullArgumentException;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class UnitOfMeasure implements Serializable {

	private static final long serialVersionUID = -2210019306311008192L;

	private final String m_code;

	/**
	 * Declared before the constants below, because static initializers run in textual order and
	 * getInstance needs this map to exist already.
	 */
	private static final ConcurrentMap<String, UnitOfMeasure> s_map = new ConcurrentHashMap<>(16);

	public static final UnitOfMeasure C62 = getInstance("C62"); // Pieces
	public static final UnitOfMeasure MTR = getInstance("MTR"); // Metre
	public static final UnitOfMeasure MTQ = getInstance("MTQ"); // Cubic Metre
	public static final UnitOfMeasure GRM = getInstance("GRM"); // Gram
	public static final UnitOfMeasure KGM = getInstance("KGM"); // Kilogram
	public static final UnitOfMeasure ZZ = getInstance("ZZ");

	private UnitOfMeasure(String code) {

		assert code != null;

		m_code = code;
	}

	@Override
	public boolean equals(final Object other) {
		// Identity comparison holds because getInstance and readResolve both keep exactly one
		// instance per code in s_map.
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return m_code;
	}

	public static UnitOfMeasure getInstance(final String code) throws IllegalArgumentException {

		if (code == null) {
			throw new NullArgumentException("code");
		}

		if (!isValidUnit(code)) {
			throw new IllegalArgumentException("code: invalid unit of measure: " + code);
		}

		UnitOfMeasure unit;

		unit = s_map.get(code);

		if (unit == null) {

			unit = new UnitOfMeasure(code);

			// If two threads miss the lookup together, putIfAbsent lets only one instance win, and
			// the loser adopts the winner's instance.
			final UnitOfMeasure prev = s_map.putIfAbsent(code, unit);

			if (prev != null) {
				unit = prev;
			}
		}

		return unit;
	}

	/**
	 * unit must not be null, because length() is called on it straight away. A 2-character code
	 * may mix uppercase ASCII letters and digits, as in "ZZ" or "9Z". A 3-character code needs a
	 * leading uppercase letter followed by two letters or two digits, so "KGM" and "A12" pass
	 * while "A1B" and "1AB" fail.
	 */
	public static boolean isValidUnit(final String unit) {

		switch (unit.length()) {
		case 2: {

			final char c0 = unit.charAt(0);
			final char c1 = unit.charAt(1);

			return (CType.isAsciiUpper(c0) || CType.isAsciiDigit(c0)) && (CType.isAsciiUpper(c1) || CType.isAsciiDigit(c1));
		}

		case 3: {

			final char c1 = unit.charAt(1);
			final char c2 = unit.charAt(2);
			boolean result = CType.isAsciiUpper(unit.charAt(0));

			if (result) {
				result = (CType.isAsciiUpper(c1) && CType.isAsciiUpper(c2)) || (CType.isAsciiDigit(c1) && CType.isAsciiDigit(c2));
			}

			return result;
		}

		default:
			return false;
		}
	}

	private Object readResolve() throws ObjectStreamException {

		final String code = m_code;

		UnitOfMeasure unit = s_map.get(code);

		if (unit == null) {

			// Rejecting invalid codes here stops a serialized stream from creating a unit that
			// getInstance would refuse.
			if (isValidUnit(code)) {

				// A non-null return means another instance was published first, and that one is
				// returned in place of this copy.
				unit = s_map.putIfAbsent(code, this);

				if (unit == null) {
					unit = this;
				}

			} else {
				throw new InvalidObjectException("invalid unit-of-measure code");
			}
		}

		return unit;
	}

	public static AttributeParser<UnitOfMeasure> parser() {

		AttributeParser<UnitOfMeasure> parser = s_parser;

		// Two threads may both see null and each build a parser; either one works, because both
		// only call getInstance.
		if (parser == null) {

			parser = new AttributeParser<UnitOfMeasure>() {

				@Override
				public UnitOfMeasure parse(String str) throws IllegalArgumentException {
					return getInstance(str);
				}

			};

			s_parser = parser;
		}

		return parser;
	}

	private static volatile AttributeParser<UnitOfMeasure> s_parser = null;
}
