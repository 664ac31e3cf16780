/*
 * Request body for removePriceCalculation, carrying a session id and a ppName string. Both
 * elements are required and are written in propOrder sequence.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removePriceCalculation", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removePriceCalculation", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "ppName"
})
public class RemovePriceCalculation {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Marked required like sessionId, so a schema generated from this class makes ppName
    // mandatory. JAXB itself does not reject a null value here at runtime.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;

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

    /**
     * 
     * @return
     *     returns String
     */
    public String getPpName() {
        return this.ppName;
    }

    /**
     * 
     * @param ppName
     *     the value for the ppName property
     */
    public void setPpName(String ppName) {
        this.ppName = ppName;
    }

}
