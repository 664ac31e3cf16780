package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSAddress;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setAddressData. Fields are bound directly, so propOrder lists field names
 * and sessionId is written before address. Renaming a field alone breaks JAXB context creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setAddressData", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "address"
})
@XmlRootElement(name = "setAddressData", namespace = "http://project.ws.eai.egr/")
public class SetAddressData {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Both children are unqualified. The required flag only marks the schema, so a message missing
    // address still unmarshals with address null.
    @XmlElement(name = "address", namespace = "", required = true)
    private WSAddress address;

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
     * 获取属性 address
     * 
     * @return the value of the address property.
     * @see #setAddress
     */
    public WSAddress getAddress(){
        return address;
    }

    /**
     * 设置属性 address
     * 
     * @param value
     *            the new property value.
     * @see #getAddress
     */
    public void setAddress(WSAddress value){
        this.address = value;
    }
}
