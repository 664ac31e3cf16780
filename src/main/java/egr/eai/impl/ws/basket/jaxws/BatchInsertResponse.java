package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSInsertTaskResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Serviceantwort der Operation {@code batchInsert}.
 */
@XmlRootElement(name = "batchInsertResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "batchInsertResponse", namespace = "http://basket.ws.eai.egr/")
public class BatchInsertResponse {

    /**
     * The field is named _return because return is a keyword. Each result is its own return
     * element, kept in document order.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSInsertTaskResult> _return;

    /**
     * Liefert den Wert der return-Eigenschaft.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     *
     * @return possible object is {@link List }
     */
    public List<WSInsertTaskResult> getReturn() {
        // Returns null, not an empty list, when the response carried no return elements, because
        // nothing here initializes the field.
        return this._return;
    }

    /**
     * Legt den Wert der return-Eigenschaft fest.
     *
     * @param value allowed object is {@link List }.
     */
    public void setReturn(List<WSInsertTaskResult> value) {
        this._return = value;
    }

}
