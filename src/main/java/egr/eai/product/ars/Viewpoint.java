/*
 * Immutable viewpoint: an origin plus coordinates in either system, both required. It feeds both
 * parts into a checksum after a 0 tag.
 */
package egr.eai.product.ars;

import static java.util.Objects.requireNonNull;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSViewpoint", propOrder = { "origin", "coordinates" })
public final class Viewpoint {

	private final Origin m_origin;

	// Any Coordinates subclass is allowed, so the viewpoint may be Cartesian or Spherical.
	private final Coordinates m_coordinates;

	public Viewpoint(final Origin origin, final Coordinates coordinates) {
		m_origin = requireNonNull(origin);
		m_coordinates = requireNonNull(coordinates);
	}

	@XmlElement(required = true)
	public Origin getOrigin() {
		return m_origin;
	}

	@XmlElement(required = true)
	public Coordinates getCoordinates() {
		return m_coordinates;
	}

	// The tag goes first, then the origin, then the coordinates, which add their own system tag.
	public void update(final Checksum cksum) {
		cksum.update(0);
		m_origin.update(cksum);
		m_coordinates.update(cksum);
	}

}
