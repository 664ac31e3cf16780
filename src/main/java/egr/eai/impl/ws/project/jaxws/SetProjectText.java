package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSProjectText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setProjectText. Field access makes propOrder refer to field names, fixing
 * the order as sessionId, text, update.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setProjectText", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "text",
    "update"
})
@XmlRootElement(name = "setProjectText", namespace = "http://project.ws.eai.egr/")
public class SetProjectText {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Unqualified element. The required flag is a schema hint, so text can still be null after
    // unmarshalling unvalidated input.
    @XmlElement(name = "text", namespace = "", required = true)
    private WSProjectText text;
    // This is a primitive boolean, so an absent update element leaves false. Unlike a boxed
    // Boolean, it cannot tell an omitted value from false.
    @XmlElement(name = "update", namespace = "")
    private boolean update;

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
     * 获取属性 text
     * 
     * @return the value of the text property.
     * @see #setText
     */
    public WSProjectText getText(){
        return text;
    }

    /**
     * 设置属性 text
     * 
     * @param value
     *            the new property value.
     * @see #getText
     */
    public void setText(WSProjectText value){
        this.text = value;
    }

    /**
     * 获取属性 update
     * 
     * @return the value of the update property.
     * @see #setUpdate
     */
    public boolean isUpdate(){
        return update;
    }

    /**
     * 设置属性 update
     * 
     * @param value
     *            the new property value.
     * @see #isUpdate
     */
    public void setUpdate(boolean value){
        this.update = value;
    }
}
