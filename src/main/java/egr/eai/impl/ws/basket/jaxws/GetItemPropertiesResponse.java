package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getItemProperties. With a single field, no propOrder is needed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemPropertiesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getItemPropertiesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetItemPropertiesResponse {

    /**
     * "return" is a Java keyword, so the field is _return and the element name is set here.
     * Renaming the field leaves the wire name unchanged. Each list entry is one repeated element.
     */
    @XmlElement(name = "return", namespace = "")
    private List<ItemProperties> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<ItemProperties> getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setReturn(List<ItemProperties> value) {
        this._return = value;
    }
    

}
