/*
 * Immutable point given as x, y, z floats that always reports the Cartesian system. Its checksum
 * contribution extends the base coordinates contribution with the three values.
 */
package egr.eai.product.ars;

import static egr.eai.product.ars.CoordinateSystem.Cartesian;
import static java.lang.Float.floatToIntBits;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSCartesianCoordinates")
public final class CartesianCoordinates extends Coordinates {

	private final float m_x;

	private final float m_y;

	private final float m_z;

	public CartesianCoordinates(final float x, final float y, final float z) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	@Override
	public CoordinateSystem getCoordinateSystem() {
		return Cartesian;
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
	 * The base call writes 0 and the system ordinal (0 for Cartesian). Then a further 0 and the
	 * raw bits of x, y and z follow, so (1,2,3) and (3,2,1) give different checksums.
	 */
	@Override
	public void update(final Checksum cksum) {
		super.update(cksum);
		cksum.update(0);
		cksum.updateInt32(floatToIntBits(m_x));
		cksum.updateInt32(floatToIntBits(m_y));
		cksum.updateInt32(floatToIntBits(m_z));
	}

}
