/*
 * Binds the resetTaxScheme request element, which holds a session identifier followed by a scheme
 * identifier, both as unqualified string children. FIELD access means JAXB sets the private fields
 * directly and bypasses the setters.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetTaxScheme", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetTaxScheme", namespace = "http://basket.ws.eai.egr/",
        propOrder = {
            "sessionId",
            "schemeId"
        })
public class ResetTaxScheme {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "schemeId", namespace = "", required = true)
    private String schemeId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

}
