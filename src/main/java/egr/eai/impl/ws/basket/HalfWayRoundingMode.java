/*
 * Maps the two half-way rounding modes offered to XML clients to and from java.math.RoundingMode.
 */
package egr.eai.impl.ws.basket;

import java.math.RoundingMode;
import java.util.Locale;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "HalfWayRoundingMode")
public enum HalfWayRoundingMode {
	Even, Up,;

	public static HalfWayRoundingMode convert(RoundingMode mode) {
		switch ( mode ) {
			case HALF_EVEN:
				return Even;
			case HALF_UP:
				return Up;
			// Any other RoundingMode, such as HALF_DOWN or FLOOR, has no counterpart here and is
			// rejected.
			default:
				throw new IllegalArgumentException(String.format(Locale.ROOT, "(half-way) rounding mode '%s' can not be converted", mode));
		}
	}

	public static RoundingMode convert(HalfWayRoundingMode mode) {
		switch ( mode ) {
			case Even:
				return RoundingMode.HALF_EVEN;
			case Up:
				return RoundingMode.HALF_UP;
			default:
				throw new AssertionError();
		}
	}
}
