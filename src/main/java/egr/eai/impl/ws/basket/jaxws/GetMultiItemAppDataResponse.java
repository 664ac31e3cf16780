package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemAppData;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper returning ItemAppData entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getMultiItemAppDataResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getMultiItemAppDataResponse", namespace = "http://basket.ws.eai.egr/")
public class GetMultiItemAppDataResponse {

    /**
     * The element name "return" is set here because the keyword can't name the field. Each entry
     * is one repeated unqualified element.
     */
    @XmlElement(name = "return", namespace = "")
    private List<ItemAppData> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<ItemAppData> getReturn() {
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
    public void setReturn(List<ItemAppData> value) {
        this._return = value;
    }

}
