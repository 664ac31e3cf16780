/*
 * JAXB bean for the SessionServiceFault element, holding the text message a fault carries.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SessionServiceFault", namespace = "http://ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SessionServiceFault", namespace = "http://ws.eai.egr/")
public class SessionServiceFaultBean {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
