package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSDisplayText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for insertUserArticle. propOrder sends sessionId, fatherId, beforeId and
 * shortText in that order. Every bound field must be listed there, or JAXB rejects the class.
 */
@XmlRootElement(name = "insertUserArticle", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertUserArticle", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "fatherId", "beforeId", "shortText" })
public class InsertUserArticle {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    @XmlElement(name = "fatherId", namespace = "", required = true)
    private java.lang.String fatherId;
    // fatherId and beforeId are required in the schema but are passed through unchecked. Null or
    // empty values reach the service unchanged.
    @XmlElement(name = "beforeId", namespace = "", required = true)
    private java.lang.String beforeId;
    // shortText is a required WSDisplayText element, matching the structured text used by the
    // other insert wrappers.
    @XmlElement(name = "shortText", namespace = "", required = true)
    private WSDisplayText shortText;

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
    public WSDisplayText getShortText() {
        return this.shortText;
    }

    /**
     * 
     * @param shortText
     *     the value for the shortText property
     */
    public void setShortText(WSDisplayText shortText) {
        this.shortText = shortText;
    }

}
