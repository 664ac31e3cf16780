/*
 * Converts between the domain Vector2 and its JAXB form, which has required x and y attributes.
 * Incoming values must be finite, while outgoing ones are copied unchecked.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.Vector2;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Vector2")
public final class WSVector2 {

    // <editor-fold defaultstate="collapsed" desc=".constructor">

    public WSVector2() {
    }

    WSVector2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    // </editor-fold>

    @XmlAttribute(required = true)
    public double x;

    @XmlAttribute(required = true)
    public double y;

    // <editor-fold defaultstate="collapsed" desc=".convert">

    static Vector2 convert(WSVector2 v) {
        if (v == null) {
            return null;
        }

        Vector2 tmp = new Vector2(v.x, v.y);
        // A NaN or infinite coordinate from the request is refused with IllegalArgumentException.
        if (!tmp.isFinite()) {
            throw new IllegalArgumentException("not finite");
        }

        return tmp;
    }

    static WSVector2 convert(Vector2 v) {
        return v != null ? new WSVector2(v.x, v.y) : null;
    }

    // </editor-fold>
}
