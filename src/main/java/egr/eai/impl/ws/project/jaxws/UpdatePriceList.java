package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSPriceList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for updatePriceList. Fields are bound directly, so propOrder holds field names
 * and puts sessionId before priceList on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updatePriceList", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "priceList"
})
@XmlRootElement(name = "updatePriceList", namespace = "http://project.ws.eai.egr/")
public class UpdatePriceList {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Both children are unqualified. The required flag only shapes the schema, so unvalidated
    // input missing priceList leaves it null.
    @XmlElement(name = "priceList", namespace = "", required = true)
    private WSPriceList priceList;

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
     * 获取属性 priceList
     * 
     * @return the value of the priceList property.
     * @see #setPriceList
     */
    public WSPriceList getPriceList(){
        return priceList;
    }

    /**
     * 设置属性 priceList
     * 
     * @param value
     *            the new property value.
     * @see #getPriceList
     */
    public void setPriceList(WSPriceList value){
        this.priceList = value;
    }
}
