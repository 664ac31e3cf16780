package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSDisplayText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for insertFolder. propOrder sends sessionId, fatherId, beforeId and name in that
 * order. A new field must also be listed there, or JAXB rejects the class.
 */
@XmlRootElement(name = "insertFolder", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertFolder", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "fatherId", "beforeId", "name" })
public class InsertFolder {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // fatherId and beforeId are both required in the schema. This bean passes them through
    // unchecked, so an empty or null id reaches the service as is.
    @XmlElement(name = "fatherId", namespace = "", required = true)
    private java.lang.String fatherId;
    @XmlElement(name = "beforeId", namespace = "", required = true)
    private java.lang.String beforeId;
    // The folder name travels as a structured WSDisplayText element, not as a plain string.
    @XmlElement(name = "name", namespace = "", required = true)
    private WSDisplayText name;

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
     *     returns String
     */
    public java.lang.String getFatherId() {
        return this.fatherId;
    }

    /**
     * 
     * @param fatherId
     *     the value for the fatherId property
     */
    public void setFatherId(java.lang.String fatherId) {
        this.fatherId = fatherId;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getBeforeId() {
        return this.beforeId;
    }

    /**
     * 
     * @param beforeId
     *     the value for the beforeId property
     */
    public void setBeforeId(java.lang.String beforeId) {
        this.beforeId = beforeId;
    }

    /**
     * 
     * @return
     *     returns WSDisplayText
     */
    public WSDisplayText getName() {
        return this.name;
    }

    /**
     * 
     * @param name
     *     the value for the name property
     */
    public void setName(WSDisplayText name) {
        this.name = name;
    }

}
