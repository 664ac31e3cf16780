/*
 * Converts between the domain Vector3 and its JAXB form, which has required x, y and z attributes.
 * Outgoing vectors are copied as they are, but incoming ones must be finite.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.Vector3;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Vector3")
public final class WSVector3 {

    @XmlAttribute(required = true)
    public double x;

    @XmlAttribute(required = true)
    public double y;

    @XmlAttribute(required = true)
    public double z;

    // <editor-fold defaultstate="collapsed" desc=".constructor">

    public WSVector3() {
    }

    WSVector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=".convert">

    static Vector3 convert(WSVector3 v) {
        if (v == null) {
            return null;
        }

        Vector3 tmp = new Vector3(v.x, v.y, v.z);
        // The check runs on the built Vector3, so its isFinite rule decides; a request with a NaN
        // or infinite coordinate gets an IllegalArgumentException.
        if (!tmp.isFinite()) {
            throw new IllegalArgumentException("not finite");
        }

        return tmp;
    }

    static WSVector3 convert(Vector3 v) {
        return v != null ? new WSVector3(v.x, v.y, v.z) : null;
    }

    // </editor-fold>
}
