/*
 * Coordinate system kinds, each with a one-letter code used for storage, and a parser from that
 * code back to the constant.
 */
package egr.eai.product.ars;

import static egr.generic.Strings.gTrim;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSCoordinateSystem")
public enum CoordinateSystem {
	Cartesian("C"), Spherical("S");

	private final String m_dbName;

	private CoordinateSystem(final String dbName) {
		m_dbName = dbName;
	}

	public String getDbName() {
		return m_dbName;
	}

	/**
	 * Matches the gTrim result of the input: "C" gives Cartesian, "S" gives Spherical. Any other
	 * text throws, and the message quotes the input as it was passed in.
	 */
	public static CoordinateSystem parseDbName(final String str) throws IllegalArgumentException {
		switch (gTrim(str)) {
		case "C":
			return Cartesian;
		case "S":
			return Spherical;
		default:
			throw new IllegalArgumentException("invalid coordinate system: " + str);
		}
	}
}
