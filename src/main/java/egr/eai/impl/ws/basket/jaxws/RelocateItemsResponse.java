/*
 * JAXB mapping for the relocateItemsResponse element, carrying one WSRelocateItemsResult. Field
 * access means JAXB reads and writes the field directly, so the getter and setter are for Java
 * callers only.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSRelocateItemsResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "relocateItemsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relocateItemsResponse", namespace = "http://basket.ws.eai.egr/")
public class RelocateItemsResponse {

    /**
     * The element is named return, which is a Java keyword, so the field needs the leading
     * underscore. required = true makes the element mandatory in any schema generated from this
     * class.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private WSRelocateItemsResult _return;

    /**
     * 
     * @return
     *     returns WSRelocateItemsResult
     */
    public WSRelocateItemsResult getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(WSRelocateItemsResult _return) {
        this._return = _return;
    }

}
