/*
 * Maps the getSessionPropertyResponse element, whose optional return child holds the property
 * value as a string.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSessionPropertyResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSessionPropertyResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetSessionPropertyResponse {

    /**
     * Not required, so a null value is left out of the reply instead of being sent as an empty
     * element, and a reply without it reads back as null.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private String _return;

    /**
     * 
     * @return
     *     returns String
     */
    public String getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(String _return) {
        this._return = _return;
    }

}
