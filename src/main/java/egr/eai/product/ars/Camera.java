/*
 * Immutable camera setup with a reference point, a viewpoint, a projection mode and a zoom factor,
 * exposed through getters for XML binding. The setup can be folded into a checksum through nested
 * update calls.
 */
package egr.eai.product.ars;

import static java.lang.Float.floatToIntBits;
import static java.util.Objects.requireNonNull;

import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSCamera", propOrder = { "referencePoint", "viewpoint" })
public final class Camera {

	private final ReferencePoint m_refPt;

	private final Viewpoint m_viewPt;

	private final ProjectionMode m_mode;

	private final float m_zoom;

	// The three object parts must be non-null, otherwise a NullPointerException is thrown; zoom is
	// not range-checked.
	public Camera(final ReferencePoint refPt, final Viewpoint viewPt, final ProjectionMode mode, final float zoom) {
		m_refPt = requireNonNull(refPt);
		m_viewPt = requireNonNull(viewPt);
		m_mode = requireNonNull(mode);
		m_zoom = zoom;
	}

	@XmlElement(required = true)
	public ReferencePoint getReferencePoint() {
		return m_refPt;
	}

	@XmlElement(required = true)
	public Viewpoint getViewpoint() {
		return m_viewPt;
	}

	@XmlAttribute(required = true)
	public ProjectionMode getProjectionMode() {
		return m_mode;
	}

	@XmlAttribute
	public float getZoom() {
		return m_zoom;
	}

	// Writes a leading 0, then the reference point, the viewpoint, the mode's ordinal and the
	// zoom's raw float bits, in that fixed order. Reordering these steps or the ProjectionMode
	// constants changes every checksum. floatToIntBits keeps 0.0f and -0.0f distinct.
	public void update(final Checksum cksum) {
		cksum.update(0);
		m_refPt.update(cksum);
		m_viewPt.update(cksum);
		cksum.update(m_mode.ordinal());
		cksum.updateInt32(floatToIntBits(m_zoom));
	}

}
