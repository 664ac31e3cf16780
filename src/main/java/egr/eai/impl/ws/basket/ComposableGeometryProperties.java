/*
 * Carries one item's optional geometry settings as XML: an itemId attribute, then enabled,
 * position, rotation, scale and geometry elements in propOrder sequence. Any element that is
 * absent stays null.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.Vector3;
import egr.eai.types.Versor;

import java.net.URI;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ComposableGeometryProperties", propOrder = {"itemId", "enabled", "position", "rotation", "scale", "geometry"})
public final class ComposableGeometryProperties
{
	@XmlAttribute
	public String itemId;

	@XmlElement(required = false)
	public Boolean enabled;

	@XmlElement(required = false)
	public WSVector3 position;

	@XmlElement(required = false)
	public WSRotation rotation;

	@XmlElement(required = false)
	public WSVector3 scale;

	@XmlElement(required = false)
	public String geometry;


	// These hold typed forms of position, rotation, scale and geometry, and nothing in this class
	// sets or reads them.
	Vector3 _position;
	Versor _rotation;
	Vector3 _scale;
	URI _geometry;
}
