/*
 * Projection kinds, each with a one-letter storage code, and a parser from that code back to the
 * constant.
 */
package egr.eai.product.ars;

import static egr.generic.Strings.gTrim;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSProjectionMode")
public enum ProjectionMode {

	Perspective("P"), Orthographic("O");

	private final String m_dbName;

	private ProjectionMode(final String dbName) {
		m_dbName = dbName;
	}

	public String getDbName() {
		return m_dbName;
	}

	/**
	 * Matches the gTrim result of the input: "P" gives Perspective, "O" gives Orthographic.
	 * Anything else throws with the original input in the message.
	 */
	public static ProjectionMode parseDbName(final String str) throws IllegalArgumentException {
		switch (gTrim(str)) {
		case "P":
			return Perspective;
		case "O":
			return Orthographic;
		default:
			throw new IllegalArgumentException("invalid projection mode: " + str);
		}
	}

}
