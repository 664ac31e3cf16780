package egr.eai.impl.ws.catalog.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access: JAXB reads and writes the fields directly, so the accessors play no part in
 * marshalling. Element names come only from the annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLanguagesResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "getLanguagesResponse", namespace = "http://catalog.ws.eai.egr/")
public class GetLanguagesResponse {
    /**
     * Each entry becomes its own unqualified "return" element with no wrapper. If no such element
     * arrives, the field stays null.
     */
    @XmlElement(name = "return", namespace = "")
    private List<String> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getReturn() {
        return _return;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setReturn(List<String> list) {
        this._return = list;
    }

}
