/*
 * Binds the selectCurrentTaxScheme request element: a session identifier and a scheme identifier,
 * in that order, as unqualified strings. It has the same shape as the ResetTaxScheme wrapper, but
 * its distinct root and type names keep the two payloads apart on the wire.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "selectCurrentTaxScheme", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selectCurrentTaxScheme", namespace = "http://basket.ws.eai.egr/",
        propOrder = {"sessionId",
            "schemeId"
        })
public class SelectCurrentTaxScheme {

    // Both fields are required only in the schema; JAXB writes them straight from the matching
    // elements, and an absent element leaves its field null.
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
