/*
 * JAXB wrapper for the getPreferredIconSize reply, which carries the size as one unqualified
 * "return" element.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPreferredIconSizeResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "getPreferredIconSizeResponse", namespace = "http://catalog.ws.eai.egr/")
public class GetPreferredIconSizeResponse {
    /**
     * A primitive int cannot be null, so the element is always written, and a reply whose value
     * was never set marshals as 0.
     */
    @XmlElement(name = "return", namespace = "")
    private int _return;

    /**
     * Gets the value of the return property.
     * 
     */
    public int getReturn() {
        // FIELD access means JAXB bypasses this getter and reads the field itself.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     */
    public void setReturn(int value) {
        this._return = value;
    }

}
