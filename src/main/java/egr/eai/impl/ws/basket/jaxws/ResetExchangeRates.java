/*
 * Request body for resetExchangeRates, whose only content is a required session id. JAXB binds it
 * straight from the field.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetExchangeRates", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetExchangeRates", namespace = "http://basket.ws.eai.egr/")
public class ResetExchangeRates {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;

    /**
     * 
     * @return
     *     returns String
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
