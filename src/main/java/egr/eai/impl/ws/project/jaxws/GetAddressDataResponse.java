/*
 * Wraps the list of WSAddress results returned by getAddressData in the getAddressDataResponse
 * element.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSAddress;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getAddressDataResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAddressDataResponse", namespace = "http://project.ws.eai.egr/")
public class GetAddressDataResponse {

    /**
     * Named _return because return is reserved in Java, it maps to repeated return elements, one
     * per WSAddress. It is optional, so a missing list reads back as null or empty depending on
     * the unmarshaller.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSAddress> _return;

    /**
     * 
     * @return
     *     returns List<WSAddress>
     */
    public List<WSAddress> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<WSAddress> _return) {
        this._return = _return;
    }

}
