package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSManufacturerInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getManufacturerInfo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getManufacturerInfoResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getManufacturerInfoResponse", namespace = "http://basket.ws.eai.egr/")
public class GetManufacturerInfoResponse {

    /**
     * Named "return" explicitly because the field can't be. Entries are repeated unqualified
     * return elements, one per WSManufacturerInfo.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSManufacturerInfo> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<WSManufacturerInfo> getReturn() {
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
    public void setReturn(List<WSManufacturerInfo> value) {
        this._return = value;
    }

}
