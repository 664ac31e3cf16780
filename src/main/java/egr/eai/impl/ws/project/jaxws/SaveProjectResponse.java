package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveProjectResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "saveProjectResponse", namespace = "http://project.ws.eai.egr/")
public class SaveProjectResponse {

    /**
     * The field is named _return because return is a Java keyword, but the element is still called
     * return. required=true only shapes the schema, so an unvalidated reply may leave it null.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private String _return;

    /**
     * 获取属性 _return
     * 
     * @return the value of the return property.
     * @see #setReturn
     */
    public String getReturn(){
        return _return;
    }

    /**
     * 设置属性 _return
     * 
     * @param value
     *            the new property value.
     * @see #getReturn
     */
    public void setReturn(String value){
        this._return = value;
    }
}
