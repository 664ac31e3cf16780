/*
 * Immutable point given as azimuth, elevation and radius that always reports the Spherical system.
 * Its checksum contribution extends the base coordinates contribution with the three values.
 */
package egr.eai.product.ars;

import static egr.eai.product.ars.CoordinateSystem.Spherical;
import static java.lang.Float.floatToIntBits;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSSphericalCoordinates")
public final class SphericalCoordinates extends Coordinates {

	private final float m_azimuth;

	private final float m_elevation;

	private final float m_radius;

	public SphericalCoordinates(final float azimuth, final float elevation, final float radius) {
		m_azimuth = azimuth;
		m_elevation = elevation;
		m_radius = radius;
	}

	@Override
	public CoordinateSystem getCoordinateSystem() {
		return Spherical;
	}

	@XmlAttribute
	public float getAzimuth() {
		return m_azimuth;
	}

	@XmlAttribute
	public float getElevation() {
		return m_elevation;
	}

	@XmlAttribute
	public float getRadius() {
		return m_radius;
	}

	/**
	 * Trace: the base call writes 0 and 1, the Spherical ordinal. Then a further 0 and the raw
	 * bits of azimuth, elevation and radius follow. The 1 keeps these values apart from a
	 * Cartesian point holding the same three numbers.
	 */
	@Override
	public void update(final Checksum cksum) {
		super.update(cksum);
		cksum.update(0);
		cksum.updateInt32(floatToIntBits(m_azimuth));
		cksum.updateInt32(floatToIntBits(m_elevation));
		cksum.updateInt32(floatToIntBits(m_radius));
	}

}
