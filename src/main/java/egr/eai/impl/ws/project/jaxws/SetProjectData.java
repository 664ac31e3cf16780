package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSProjectData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setProjectData. With field access, propOrder must match the field names,
 * here sessionId then data, so renaming a field alone breaks JAXB context creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setProjectData", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "data"
})
@XmlRootElement(name = "setProjectData", namespace = "http://project.ws.eai.egr/")
public class SetProjectData {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Unqualified, like sessionId. The required flag only marks the schema, so without validation
    // a missing data element leaves data null.
    @XmlElement(name = "data", namespace = "", required = true)
    private WSProjectData data;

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
     * 获取属性 data
     * 
     * @return the value of the data property.
     * @see #setData
     */
    public WSProjectData getData(){
        return data;
    }

    /**
     * 设置属性 data
     * 
     * @param value
     *            the new property value.
     * @see #getData
     */
    public void setData(WSProjectData value){
        this.data = value;
    }
}
