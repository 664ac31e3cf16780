package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSDisplayText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for insertTextItem. propOrder sends sessionId, fatherId, beforeId and text in
 * that order. A new field must also be listed there, or JAXB rejects the class.
 */
@XmlRootElement(name = "insertTextItem", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertTextItem", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "fatherId", "beforeId", "text" })
public class InsertTextItem {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    @XmlElement(name = "fatherId", namespace = "", required = true)
    private java.lang.String fatherId;
    // Every element of this request is marked required. That holds only in the generated schema;
    // the bean itself accepts nulls.
    @XmlElement(name = "beforeId", namespace = "", required = true)
    private java.lang.String beforeId;
    // The item text is a structured WSDisplayText element, not a plain string.
    @XmlElement(name = "text", namespace = "", required = true)
    private WSDisplayText text;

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
    public WSDisplayText getText() {
        return this.text;
    }

    /**
     * 
     * @param text
     *     the value for the text property
     */
    public void setText(WSDisplayText text) {
        this.text = text;
    }

}
