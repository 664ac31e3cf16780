/*
 * Holder that bundles a camera, a lighting setup and options into one rendering setup. Only the
 * camera and the lighting are bound to XML.
 */
package egr.eai.product.ars;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSRenderingSetup", propOrder = { "camera", "lighting" })
public final class RenderingSetup {

	private final Camera m_camera;

	private final Lighting m_lighting;

	private final Options m_options;

	// Unlike its parts, this constructor does no null checks, so any of the three may be null.
	public RenderingSetup(final Camera camera, final Lighting lighting, final Options options) {
		m_camera = camera;
		m_lighting = lighting;
		m_options = options;
	}

	@XmlElement
	public Camera getCamera() {
		return m_camera;
	}

	@XmlElement
	public Lighting getLighting() {
		return m_lighting;
	}

	// Excluded from XML binding; options can be reached only through this getter.
	@XmlTransient
	public Options getOptions() {
		return m_options;
	}

}
