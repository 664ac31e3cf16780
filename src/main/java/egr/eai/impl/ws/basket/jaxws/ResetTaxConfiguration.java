/*
 * Binds the resetTaxConfiguration request element, whose only content is a session identifier
 * string, to a bean that JAXB fills through the field rather than through its accessors.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetTaxConfiguration", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetTaxConfiguration", namespace = "http://basket.ws.eai.egr/")
public class ResetTaxConfiguration {

    /**
     * namespace = "" leaves this child unqualified even though the root is namespaced; required =
     * true marks it mandatory in a generated schema.
     */
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
