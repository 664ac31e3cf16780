package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper holding the sub-item ids.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSubItemIdsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getSubItemIdsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetSubItemIdsResponse {

    /**
     * Named "return" since the keyword can't be a field name. Ids arrive as repeated unqualified
     * elements, and if none arrive the field stays null.
     */
    @XmlElement(name = "return", namespace = "")
    private List<String> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getReturn() {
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
    public void setReturn(List<String> value) {
        this._return = value;
    }

}
