package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for removeProjectGroup. Fields bind directly, so propOrder holds field names and
 * must follow any field rename, or JAXB context creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeProjectGroup", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "id"
})
@XmlRootElement(name = "removeProjectGroup", namespace = "http://project.ws.eai.egr/")
public class RemoveProjectGroup {

    // Child elements carry no namespace. The required flag only affects the generated schema, so
    // without validation sessionId or id may arrive null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "id", namespace = "", required = true)
    private String id;

    /**
     * 获取属性 sessionId
     * 
     * @return the value of the sessionId property.
     * @see #setSessionId
     */
    public String getSessionId(){
        return sessionId;
    }

    /**
     * 设置属性 sessionId
     * 
     * @param value
     *            the new property value.
     * @see #getSessionId
     */
    public void setSessionId(String value){
        this.sessionId = value;
    }

    /**
     * 获取属性 id
     * 
     * @return the value of the id property.
     * @see #setId
     */
    public String getId(){
        return id;
    }

    /**
     * 设置属性 id
     * 
     * @param value
     *            the new property value.
     * @see #getId
     */
    public void setId(String value){
        this.id = value;
    }
}
