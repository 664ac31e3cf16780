/*
 * Request wrapper for listPricingProcedures, sending a session id and an active flag in the order
 * fixed by propOrder. JAXB binds the fields directly, and the reply arrives as
 * ListPricingProceduresResponse with a list of descriptions.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "listPricingProcedures", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listPricingProcedures", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "active" })
public class ListPricingProcedures {

    // Required in the generated schema. Without validation, a missing element leaves sessionId
    // null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // This is a primitive boolean. If the element is absent on unmarshal, the field keeps its
    // default false, so a missing flag and an explicit false cannot be told apart.
    @XmlElement(name = "active", namespace = "")
    private boolean active;

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(java.lang.String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isActive() {
        // Returns false for a fresh instance that was never set or unmarshalled.
        return this.active;
    }

    /**
     * 
     * @param active
     *     the value for the active property
     */
    public void setActive(boolean active) {
        this.active = active;
    }

}
