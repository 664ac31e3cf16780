package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setCurrentProject. Under field access, propOrder names fields and fixes the
 * order as sessionId, projectKey, replaceOnly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setCurrentProject", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "projectKey",
    "replaceOnly"
})
@XmlRootElement(name = "setCurrentProject", namespace = "http://project.ws.eai.egr/")
public class SetCurrentProject {

    // Child elements are unqualified, and the required flag is only a schema hint.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "projectKey", namespace = "", required = true)
    private String projectKey;
    // This is a boxed Boolean and not required, so an absent element yields null, which differs
    // from false. Callers must decide how to treat null.
    @XmlElement(name = "replaceOnly", namespace = "")
    private Boolean replaceOnly;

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
     * 获取属性 projectKey
     * 
     * @return the value of the projectKey property.
     * @see #setProjectKey
     */
    public String getProjectKey(){
        return projectKey;
    }

    /**
     * 设置属性 projectKey
     * 
     * @param value
     *            the new property value.
     * @see #getProjectKey
     */
    public void setProjectKey(String value){
        this.projectKey = value;
    }

    /**
     * 获取属性 replaceOnly
     * 
     * @return the value of the replaceOnly property.
     * @see #setReplaceOnly
     */
    public Boolean getReplaceOnly(){
        // This may return null, and unboxing it into a boolean throws NullPointerException.
        return replaceOnly;
    }

    /**
     * 设置属性 replaceOnly
     * 
     * @param value
     *            the new property value.
     * @see #getReplaceOnly
     */
    public void setReplaceOnly(Boolean value){
        this.replaceOnly = value;
    }
}
