/*
 * Abstract base for point coordinates. A factory builds the concrete subclass for a coordinate
 * system, and the base checksum step writes the system tag that subclasses extend.
 */
package egr.eai.product.ars;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSCoordinates")
@XmlSeeAlso({ CartesianCoordinates.class, SphericalCoordinates.class })
public abstract class Coordinates {

	protected Coordinates() {
	}

	@XmlAttribute(required = true)
	public abstract CoordinateSystem getCoordinateSystem();

	// The three floats are read by position: for Cartesian they become x, y, z, and for Spherical
	// they become azimuth, elevation, radius. A null system throws a NullPointerException from the
	// enum switch.
	public static Coordinates newInstance(final CoordinateSystem coordSys, final float xAzimuth, final float yElevation, final float zRadius) {
		switch (coordSys) {
		case Cartesian:
			return new CartesianCoordinates(xAzimuth, yElevation, zRadius);
		case Spherical:
			return new SphericalCoordinates(xAzimuth, yElevation, zRadius);
		default:
			throw new AssertionError(coordSys);
		}
	}

	// Subclasses call this first, so the system ordinal always comes before the values. Then equal
	// numbers in different systems still give different checksums.
	public void update(final Checksum cksum) {
		cksum.update(0);
		cksum.update(getCoordinateSystem().ordinal());
	}

}
