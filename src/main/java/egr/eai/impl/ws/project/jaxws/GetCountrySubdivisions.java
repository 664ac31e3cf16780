/*
 * Holds the request payload for the getCountrySubdivisions element: a session id and a country
 * code. Field access and propOrder write the session id first, then the country code. Both
 * elements are marked required in the schema. This class performs no format check on either value,
 * so any String is passed through as given.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCountrySubdivisions", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCountrySubdivisions", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "countryCode"
})
public class GetCountrySubdivisions {

    // Required affects the schema only. The setter stores whatever it receives, including null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // This is a free-form String. Nothing here checks its length, case or format before it is
    // marshalled.
    @XmlElement(name = "countryCode", namespace = "", required = true)
    private String countryCode;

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
     *     returns String
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    /**
     * 
     * @param countryCode
     *     the value for the countryCode property
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

}
