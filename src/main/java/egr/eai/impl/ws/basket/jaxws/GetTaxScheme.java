package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for getTaxScheme. JAXB reads and writes the annotated fields directly, so the
 * accessors below take no part in binding.
 */
@XmlRootElement(name = "getTaxScheme", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTaxScheme", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "active", "schemeId" })
public class GetTaxScheme {

    // propOrder puts sessionId, active and schemeId on the wire in that order. Any new field must
    // also be added to propOrder, or JAXB refuses the class.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // This is a primitive, so a missing element reads as false. A caller who sends false cannot be
    // told apart from one who sent nothing.
    @XmlElement(name = "active", namespace = "")
    private boolean active;
    // required only marks schemeId as mandatory in the generated schema. This bean does not check
    // it and will carry a null.
    @XmlElement(name = "schemeId", namespace = "", required = true)
    private java.lang.String schemeId;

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

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getSchemeId() {
        return this.schemeId;
    }

    /**
     * 
     * @param schemeId
     *     the value for the schemeId property
     */
    public void setSchemeId(java.lang.String schemeId) {
        this.schemeId = schemeId;
    }

}
