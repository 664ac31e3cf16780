package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSInsertArticleOptions;
import egr.eai.impl.ws.basket.WSInsertInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for insertOFMLArticle. The five elements go out in propOrder order, and every
 * bound field must appear there. JAXB binds the fields directly, not through the accessors.
 */
@XmlRootElement(name = "insertOFMLArticle", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertOFMLArticle", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "fatherId", "beforeId", "insertInfo", "options" })
public class InsertOFMLArticle {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // fatherId and beforeId form the same required pair used by the other insert wrappers. This
    // bean does not check either value.
    @XmlElement(name = "fatherId", namespace = "", required = true)
    private java.lang.String fatherId;
    @XmlElement(name = "beforeId", namespace = "", required = true)
    private java.lang.String beforeId;
    // insertInfo is required and is bound as a nested WSInsertInfo element.
    @XmlElement(name = "insertInfo", namespace = "", required = true)
    private WSInsertInfo insertInfo;
    // options is the only element here not marked required. It may be left out of the message, and
    // the field then stays null.
    @XmlElement(name = "options", namespace = "")
    private WSInsertArticleOptions options;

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
     *     returns WSInsertInfo
     */
    public WSInsertInfo getInsertInfo() {
        return this.insertInfo;
    }

    /**
     * 
     * @param insertInfo
     *     the value for the insertInfo property
     */
    public void setInsertInfo(WSInsertInfo insertInfo) {
        this.insertInfo = insertInfo;
    }

    /**
     * 
     * @return
     *     returns WSInsertArticleOptions
     */
    public WSInsertArticleOptions getOptions() {
        // Returns null when the request carried no options element, so callers must handle that
        // case.
        return this.options;
    }

    /**
     * 
     * @param options
     *     the value for the options property
     */
    public void setOptions(WSInsertArticleOptions options) {
        this.options = options;
    }

}
