/*
 * Holds the request payload for the getAddressData element: a session id and an optional list of
 * address types. Field access and propOrder put the session id before the types. Only the session
 * id carries the required flag. Any AddressType entries are marshalled with that type's own JAXB
 * mapping, one repeated addressTypes element per entry.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.project.addr.AddressType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getAddressData", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAddressData", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "addressTypes"
})
public class GetAddressData {

    // Required is a schema-level declaration only, and the setter itself stores null freely.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // There is no wrapper element, so the list is written as repeated addressTypes elements. A
    // null list and an empty list both produce none. The setter keeps the reference it is given.
    @XmlElement(name = "addressTypes", namespace = "")
    private List<AddressType> addressTypes;

    /**
     * 
     * @return
     *     returns String
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns List<AddressType>
     */
    public List<AddressType> getAddressTypes() {
        return this.addressTypes;
    }

    /**
     * 
     * @param addressTypes
     *     the value for the addressTypes property
     */
    public void setAddressTypes(List<AddressType> addressTypes) {
        this.addressTypes = addressTypes;
    }

}
