/*
 * Immutable lighting made of one ambient color and a list of light sources. Its checksum covers
 * the ambient color, the source count and then each source in list order. It also provides the
 * color-hashing helper shared with LightSource.
 */
package egr.eai.product.ars;

import static java.lang.Float.floatToIntBits;
import static java.util.Objects.requireNonNull;

import egr.eai.types.Color;
import egr.epr.Checksum;
import egr.epr.ieee754.Binary16;
import egr.generic.ImmutableList;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSLighting", propOrder = { "ambientLight", "lightSources" })
public final class Lighting {

	private final Color m_ambient;

	private final ImmutableList<LightSource> m_sources;

	// Converts the half-precision array into a Color through Color.fromRGB. The source list is
	// kept as given and must be non-null.
	public Lighting(final Binary16[] ambient, final ImmutableList<LightSource> sources) {
		m_ambient = Color.fromRGB(ambient);
		m_sources = requireNonNull(sources);
	}

	@XmlElement(required = true)
	public Color getAmbientLight() {
		return m_ambient;
	}

	@XmlElement
	public Collection<LightSource> getLightSources() {
		return m_sources;
	}

	// The source count is written before the sources themselves. The list order matters: the same
	// sources in a different order give a different checksum.
	public void update(final Checksum cksum) {
		cksum.update(0);
		update(cksum, m_ambient);
		cksum.update(m_sources.size());
		for (final LightSource source : m_sources) {
			source.update(cksum);
		}
	}

	// Writes only the red, green and blue components as raw float bits. Package-private, so
	// LightSource can hash its colors the same way.
	static void update(final Checksum cksum, final Color color) {
		cksum.updateInt32(floatToIntBits(color.red));
		cksum.updateInt32(floatToIntBits(color.green));
		cksum.updateInt32(floatToIntBits(color.blue));
	}

}
