/*
 * Wraps the single optional String result returned by the authenticateUser operation in the
 * authenticateUserResponse element.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "authenticateUserResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authenticateUserResponse", namespace = "http://project.ws.eai.egr/")
public class AuthenticateUserResponse {

    /**
     * The field is named _return because return is a Java keyword, and the name attribute maps it
     * back to the element return. It is not required, so a reply without it leaves the getter
     * returning null.
     */
    @XmlElement(name = "return", namespace = "")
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
