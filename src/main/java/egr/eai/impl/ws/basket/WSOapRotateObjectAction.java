package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.RotateObjectAction;
import egr.eai.types.AxisAngle;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPRotateObjectAction")
public final class WSOapRotateObjectAction extends WSOapAction {
	// Ctor
	public WSOapRotateObjectAction() {
		// A fresh rotation keeps the required element present.
		this.rotation = new WSRotation();
	}

	/**
	 * The source angle is in degrees and is converted to radians, e.g. 90 becomes about 1.5708.
	 */
	WSOapRotateObjectAction(RotateObjectAction o) {
		super(o);

		// An "AxisAngle" instance is necessary here to ensure that
		// the resulting rotation is a versor, not a plain quaternion

		this.rotation = WSRotation.convert(new AxisAngle(o.getAxis(), Math.toRadians(o.getAngle())).getVersor());
	}

	// Fields
	@XmlElement(required = true)
	public WSRotation rotation;
}
