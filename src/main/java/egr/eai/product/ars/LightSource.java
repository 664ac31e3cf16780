/*
 * Immutable light source: a kind, an origin, coordinates, three colors and three attenuation
 * factors, exposed through getters for XML binding. The nested Type enum maps one-letter codes to
 * kinds. update feeds every part into a checksum in a fixed order, using the color helper from
 * Lighting.
 */
package egr.eai.product.ars;

import static egr.generic.Strings.gTrim;
import static java.lang.Float.floatToIntBits;
import static java.util.Objects.requireNonNull;

import egr.eai.types.Color;
import egr.epr.Checksum;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ARSLightSource", propOrder = { "origin", "coordinates", "ambientLight", "diffuseLight", "specularLight" })
public final class LightSource {

	@XmlType(name = "ARSLightSourceType")
	public static enum Type {

		/**
		 * Codes used for storage: "D" for Directional, "P" for Positional.
		 */
		Directional("D"), Positional("P");

		private final String m_dbName;

		private Type(final String dbName) {
			m_dbName = dbName;
		}

		public String getDbName() {
			return m_dbName;
		}

		/**
		 * Matches the gTrim result of the input against "D" and "P". Any other text throws
		 * IllegalArgumentException, and the message quotes the original input.
		 */
		public static Type parseDbName(final String str) throws IllegalArgumentException {
			switch (gTrim(str)) {
			case "D":
				return Directional;
			case "P":
				return Positional;
			default:
				throw new IllegalArgumentException("invalid light source type: " + str);
			}
		}

	}

	private final Type m_type;

	private final Origin m_origin;

	private final Coordinates m_coordinates;

	private final Color m_ambient;

	private final Color m_diffuse;

	private final Color m_specular;

	// The three factors are named constant, linear and quadratic attenuation in XML. They are
	// stored as given, with no range check.
	private final float m_kConstant;

	private final float m_kLinear;

	private final float m_kQuadratic;

	// Every object argument must be non-null, otherwise a NullPointerException is thrown; the
	// float factors are taken as given.
	public LightSource(final Type type, final Origin origin, final Coordinates coordinates, final Color ambient, final Color diffuse, final Color specular, final float kConstant, final float kLinear, final float kQuadratic) {
		m_type = requireNonNull(type);
		m_origin = requireNonNull(origin);
		m_coordinates = requireNonNull(coordinates);
		m_ambient = requireNonNull(ambient);
		m_diffuse = requireNonNull(diffuse);
		m_specular = requireNonNull(specular);
		m_kConstant = kConstant;
		m_kLinear = kLinear;
		m_kQuadratic = kQuadratic;
	}

	@XmlAttribute(required = true)
	public Type getType() {
		return m_type;
	}

	@XmlElement(required = true)
	public Origin getOrigin() {
		return m_origin;
	}

	@XmlElement(required = true)
	public Coordinates getCoordinates() {
		return m_coordinates;
	}

	@XmlElement(required = true)
	public Color getAmbientLight() {
		return m_ambient;
	}

	@XmlElement(required = true)
	public Color getDiffuseLight() {
		return m_diffuse;
	}

	@XmlElement(required = true)
	public Color getSpecularLight() {
		return m_specular;
	}

	@XmlAttribute
	public float getConstantAttenuation() {
		return m_kConstant;
	}

	@XmlAttribute
	public float getLinearAttenuation() {
		return m_kLinear;
	}

	@XmlAttribute
	public float getQuadraticAttenuation() {
		return m_kQuadratic;
	}

	// Order is fixed: a 0 tag, the type ordinal, the origin, the coordinates, the ambient, diffuse
	// and specular colors, then the raw bits of the constant, linear and quadratic factors.
	// Swapping two colors or two factors changes the checksum, so this order must not be changed.
	// Each color writes only its red, green and blue values.
	public void update(final Checksum cksum) {
		cksum.update(0);
		cksum.update(m_type.ordinal());
		m_origin.update(cksum);
		m_coordinates.update(cksum);
		Lighting.update(cksum, m_ambient);
		Lighting.update(cksum, m_diffuse);
		Lighting.update(cksum, m_specular);
		cksum.updateInt32(floatToIntBits(m_kConstant));
		cksum.updateInt32(floatToIntBits(m_kLinear));
		cksum.updateInt32(floatToIntBits(m_kQuadratic));
	}

}
