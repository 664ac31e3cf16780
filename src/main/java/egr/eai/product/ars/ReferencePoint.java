/*
 * Immutable reference point: an origin plus Cartesian coordinates, both required. It feeds both
 * parts into a checksum after a 0 tag.
 */
package egr.eai.product.ars;

import static java.util.Objects.requireNonNull;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSReferencePoint", propOrder = { "origin", "coordinates" })
public final class ReferencePoint {

	private final Origin m_origin;

	// Restricted to Cartesian coordinates, while Viewpoint accepts any coordinate system.
	private final CartesianCoordinates m_coordinates;

	public ReferencePoint(final Origin origin, final CartesianCoordinates coordinates) {
		m_origin = requireNonNull(origin);
		m_coordinates = requireNonNull(coordinates);
	}

	@XmlElement(required = true)
	public Origin getOrigin() {
		return m_origin;
	}

	@XmlElement(required = true)
	public CartesianCoordinates getCoordinates() {
		return m_coordinates;
	}

	// The tag goes first, then the origin, then the coordinates; this order must match wherever
	// the checksum is compared.
	public void update(final Checksum cksum) {
		cksum.update(0);
		m_origin.update(cksum);
		m_coordinates.update(cksum);
	}

}
