/*
 * Wraps the list of WSContact results returned by getContactData in the getContactDataResponse
 * element.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSContact;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getContactDataResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getContactDataResponse", namespace = "http://project.ws.eai.egr/")
public class GetContactDataResponse {

    /**
     * The underscore sidesteps the return keyword, while the element name stays return. Each
     * WSContact becomes one repeated return element, and a null or empty list emits none.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSContact> _return;

    /**
     * 
     * @return
     *     returns List<WSContact>
     */
    public List<WSContact> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<WSContact> _return) {
        this._return = _return;
    }

}
