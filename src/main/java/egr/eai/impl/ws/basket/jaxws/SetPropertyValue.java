package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.SetPropertyValueOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setPropertyValue. It targets a single itemId rather than a list, and every
 * element except options is marked required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setPropertyValue", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "propClass",
    "propName",
    "value",
    "options"
})
@XmlRootElement(name = "setPropertyValue", namespace = "http://basket.ws.eai.egr/")
public class SetPropertyValue {

    // Child elements are unqualified (namespace ""), while the wrapper is in the basket namespace,
    // so clients must send them without a namespace prefix.
    @XmlElement(namespace = "", required = true)
    private String sessionId;
    @XmlElement(namespace = "", required = true)
    private String itemId;
    @XmlElement(namespace = "", required = true)
    private String propClass;
    @XmlElement(namespace = "", required = true)
    private String propName;
    // value travels as a String, whatever the property it sets.
    @XmlElement(namespace = "", required = true)
    private String value;
    // options is the only optional element and stays null when left out.
    @XmlElement(namespace = "")
    private SetPropertyValueOptions options;

    /**
     * Gets the value of the sessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the itemId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Sets the value of the itemId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setItemId(String value) {
        this.itemId = value;
    }

    /**
     * Gets the value of the propClass property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropClass() {
        return propClass;
    }

    /**
     * Sets the value of the propClass property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropClass(String value) {
        this.propClass = value;
    }

    /**
     * Gets the value of the propName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropName() {
        return propName;
    }

    /**
     * Sets the value of the propName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropName(String value) {
        this.propName = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        // The parameter shadows the field, so the this qualifier is what makes the assignment
        // reach the field.
        this.value = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link SetPropertyValueOptions }
     *     
     */
    public SetPropertyValueOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link SetPropertyValueOptions }
     *     
     */
    public void setOptions(SetPropertyValueOptions value) {
        this.options = value;
    }

}
