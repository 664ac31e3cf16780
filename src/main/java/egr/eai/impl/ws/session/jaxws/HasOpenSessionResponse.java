/*
 * Maps the hasOpenSessionResponse element, whose return child holds one boolean answer.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "hasOpenSessionResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "hasOpenSessionResponse",
    namespace = "http://ws.eai.egr/"
)
public class HasOpenSessionResponse {

    /**
     * A primitive boolean, so the element is always written when marshalling, and a reply missing
     * it unmarshals as false. The underscore avoids the Java keyword return.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private boolean _return;

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(boolean _return) {
        this._return = _return;
    }

}
