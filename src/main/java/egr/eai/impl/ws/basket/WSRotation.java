/*
 * Carries a rotation as an angle plus an axis vector and converts it to and from a Versor through
 * AxisAngle. The no-argument constructor gives JAXB an axis object to fill.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.AxisAngle;
import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.generic.Algorithm;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Rotation")
public final class WSRotation {
	public WSRotation() {
		this.axis = new WSVector3();
	}
	
	WSRotation(double angle, WSVector3 axis) {
		this.angle = angle;
		this.axis = axis;
	}
	
	@XmlAttribute(required = true)
	public double angle;
	
	@XmlElement(required = true)
	public WSVector3 axis;
	
	static Versor convert(WSRotation rotation) {
		if (rotation == null) {
			return null;
		}
		Vector3 axis = WSVector3.convert(rotation.axis);
		double angle = rotation.angle;
		
		// A non-finite angle is rejected, and a nonzero angle needs an axis of nonzero length;
		// angle 0 is accepted even with a zero axis.
		if (!Algorithm.gIsFinite(angle)) {
			throw new IllegalArgumentException("angle not finite");
		}
		if (angle != 0 && Algorithm.gIsZero(axis.length())) {
			throw new IllegalArgumentException("angle != 0 requires |axis| > 0");
		}
		
		return new AxisAngle(axis, rotation.angle).getVersor();
	}
	
	static WSRotation convert(Versor versor) {
		if (versor == null) {
			return null;
		}
		AxisAngle aa = versor.getAxisAngle();
		Vector3 axis = aa.axis;
		// Angle and axis come from Versor.getAxisAngle, so the output carries whatever axis-angle
		// decomposition that method returns.
		return new WSRotation(aa.angle, new WSVector3(axis.x, axis.y, axis.z));
	}
}
