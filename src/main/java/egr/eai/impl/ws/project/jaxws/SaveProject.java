package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSSaveProjectOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for saveProject. Under field access, propOrder refers to field names, so
 * sessionId always comes before options in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveProject", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "options"
})
@XmlRootElement(name = "saveProject", namespace = "http://project.ws.eai.egr/")
public class SaveProject {

    // Unqualified element. The required flag affects only the schema and is not checked when
    // unmarshalling.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Options are not required, so they may be absent and then stay null. Callers must handle that
    // case.
    @XmlElement(name = "options", namespace = "")
    private WSSaveProjectOptions options;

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
     * 获取属性 options
     * 
     * @return the value of the options property.
     * @see #setOptions
     */
    public WSSaveProjectOptions getOptions(){
        return options;
    }

    /**
     * 设置属性 options
     * 
     * @param value
     *            the new property value.
     * @see #getOptions
     */
    public void setOptions(WSSaveProjectOptions value){
        this.options = value;
    }
}
