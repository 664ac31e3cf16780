/*
 * Web-service form of one OAP symbol display: offset, direction, view angle, X orientation and a
 * hidden-mode flag. The propOrder fixes the element order. WSOapInteractor builds one per domain
 * SymbolDisplay and also copies the first one's offset.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.SymbolDisplay;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPSymbolDisplay", propOrder =
{
	"symbolOffset",
	"direction",
	"viewAngle",
	"orientationX"
})
public class WSOapSymbolDisplay
{
	// Ctor
	WSOapSymbolDisplay() {
	}

	WSOapSymbolDisplay(SymbolDisplay d) {
		this.symbolOffset = WSVector3.convert(d.getSymbolOffset());
		this.direction = WSVector3.convert(d.getDirection());
		this.viewAngle = d.getViewAngle();
		this.orientationX = WSVector3.convert(d.getOrientationX());
		// Hidden mode is written only when true; false becomes null, so the attribute is left out
		// instead of appearing as false.
		this.hiddenMode = d.getHiddenMode() ? Boolean.TRUE : null;
	}

	// Fields
	@XmlElement(required = true)
	public WSVector3 symbolOffset;

	@XmlElement
	public WSVector3 direction;

	@XmlAttribute
	public Double viewAngle;

	@XmlElement
	public WSVector3 orientationX;

	@XmlAttribute
	public Boolean hiddenMode;
}
