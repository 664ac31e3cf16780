/*
 * Immutable origin: a kind of reference frame plus an x, y, z offset, exposed for XML binding. The
 * nested Type maps storage codes to kinds and tells which kinds may anchor a reference point or a
 * viewpoint. update feeds the type and offsets into a checksum.
 */
package egr.eai.product.ars;

import static egr.generic.Strings.gTrim;
import static java.lang.Float.floatToIntBits;
import static java.util.Objects.requireNonNull;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSOrigin")
public final class Origin {

	@XmlType(name = "ARSOriginType")
	public static enum Type {

		/**
		 * Codes used for storage: LCS, BB, RP, VP.
		 */
		LocalCoordinateSystem("LCS"), BoundingBox("BB"), ReferencePoint("RP"), ViewPoint("VP");

		private final String m_dbName;

		private Type(final String dbName) {
			m_dbName = dbName;
		}

		public String getDbName() {
			return m_dbName;
		}

		/**
		 * Only LocalCoordinateSystem and BoundingBox qualify; ReferencePoint and ViewPoint are
		 * rejected.
		 */
		public boolean isValidForReferencePoint() {
			return (this != ReferencePoint) && (this != ViewPoint);
		}

		/**
		 * Every kind except ViewPoint qualifies, so a viewpoint may be placed relative to a
		 * reference point.
		 */
		public boolean isValidForViewPoint() {
			return this != ViewPoint;
		}

		/**
		 * Matches the gTrim result of the input against the four codes, for example "BB" gives
		 * BoundingBox. Anything else throws, and the message quotes the original input.
		 */
		public static Type parseDbName(final String str) throws IllegalArgumentException {
			switch (gTrim(str)) {
			case "LCS":
				return LocalCoordinateSystem;
			case "BB":
				return BoundingBox;
			case "RP":
				return ReferencePoint;
			case "VP":
				return ViewPoint;
			default:
				throw new IllegalArgumentException("invalid origin type: " + str);
			}
		}

	}

	private final Type m_type;

	private final float m_x;

	private final float m_y;

	private final float m_z;

	public Origin(final Type type, final float x, final float y, final float z) {
		m_type = requireNonNull(type);
		m_x = x;
		m_y = y;
		m_z = z;
	}

	@XmlAttribute(required = true)
	public Type getType() {
		return m_type;
	}

	@XmlAttribute
	public float getX() {
		return m_x;
	}

	@XmlAttribute
	public float getY() {
		return m_y;
	}

	@XmlAttribute
	public float getZ() {
		return m_z;
	}

	/**
	 * Writes a 0 tag, the type ordinal, then the raw bits of x, y and z. Reordering the Type
	 * constants changes the checksum.
	 */
	public void update(final Checksum cksum) {
		cksum.update(0);
		cksum.update(m_type.ordinal());
		cksum.updateInt32(floatToIntBits(m_x));
		cksum.updateInt32(floatToIntBits(m_y));
		cksum.updateInt32(floatToIntBits(m_z));
	}

}
