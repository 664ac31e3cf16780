package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSProjectGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for updateProjectGroup. With field access, propOrder names the fields, so
 * renaming one without updating it breaks JAXB context creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateProjectGroup", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "projectGroup"
})
@XmlRootElement(name = "updateProjectGroup", namespace = "http://project.ws.eai.egr/")
public class UpdateProjectGroup {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Both children are unqualified. The required flag only marks the schema, so without
    // validation a missing projectGroup unmarshals as null.
    @XmlElement(name = "projectGroup", namespace = "", required = true)
    private WSProjectGroup projectGroup;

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
     * 获取属性 projectGroup
     * 
     * @return the value of the projectGroup property.
     * @see #setProjectGroup
     */
    public WSProjectGroup getProjectGroup(){
        return projectGroup;
    }

    /**
     * 设置属性 projectGroup
     * 
     * @param value
     *            the new property value.
     * @see #getProjectGroup
     */
    public void setProjectGroup(WSProjectGroup value){
        this.projectGroup = value;
    }
}
