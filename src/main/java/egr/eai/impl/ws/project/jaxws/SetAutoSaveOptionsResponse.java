package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSAutoSaveOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setAutoSaveOptionsResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "setAutoSaveOptionsResponse", namespace = "http://project.ws.eai.egr/")
public class SetAutoSaveOptionsResponse {

    /**
     * The field is named _return because return is a Java keyword, but the element keeps the name
     * return. It is not required, so the reply may omit it and getReturn then yields null.
     */
    @XmlElement(name = "return", namespace = "")
    private WSAutoSaveOptions _return;

    /**
     * 获取属性 _return
     * 
     * @return the value of the return property.
     * @see #setReturn
     */
    public WSAutoSaveOptions getReturn(){
        return _return;
    }

    /**
     * 设置属性 _return
     * 
     * @param value
     *            the new property value.
     * @see #getReturn
     */
    public void setReturn(WSAutoSaveOptions value){
        this._return = value;
    }
}
