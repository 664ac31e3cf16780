package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSContact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setContactData. Fields are bound directly, so propOrder holds field names,
 * and renaming a field without updating it breaks JAXB context creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setContactData", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "contact"
})
@XmlRootElement(name = "setContactData", namespace = "http://project.ws.eai.egr/")
public class SetContactData {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Child elements are unqualified. The required flag only affects the schema, so a message
    // lacking contact unmarshals with contact null.
    @XmlElement(name = "contact", namespace = "", required = true)
    private WSContact contact;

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
     * 获取属性 contact
     * 
     * @return the value of the contact property.
     * @see #setContact
     */
    public WSContact getContact(){
        return contact;
    }

    /**
     * 设置属性 contact
     * 
     * @param value
     *            the new property value.
     * @see #getContact
     */
    public void setContact(WSContact value){
        this.contact = value;
    }
}
