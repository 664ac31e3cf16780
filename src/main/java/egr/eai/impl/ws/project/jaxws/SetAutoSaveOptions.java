package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSAutoSaveOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setAutoSaveOptions. With field access, propOrder names the fields and puts
 * sessionId before options on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setAutoSaveOptions", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "options"
})
@XmlRootElement(name = "setAutoSaveOptions", namespace = "http://project.ws.eai.egr/")
public class SetAutoSaveOptions {

    // Unqualified element. The required flag is a schema hint and is not enforced when
    // unmarshalling unvalidated input.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Options are optional, so an absent options element leaves this field null and callers must
    // handle null.
    @XmlElement(name = "options", namespace = "")
    private WSAutoSaveOptions options;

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
    public WSAutoSaveOptions getOptions(){
        return options;
    }

    /**
     * 设置属性 options
     * 
     * @param value
     *            the new property value.
     * @see #getOptions
     */
    public void setOptions(WSAutoSaveOptions value){
        this.options = value;
    }
}
