/*
 * Wraps the list of WSCountry results returned by getCountries in the getCountriesResponse
 * element.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSCountry;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCountriesResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCountriesResponse", namespace = "http://project.ws.eai.egr/")
public class GetCountriesResponse {

    /**
     * The underscore avoids the Java keyword, and the element is still named return. Each
     * WSCountry is written as a separate return element, so a null or empty list produces no
     * elements.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSCountry> _return;

    /**
     * 
     * @return
     *     returns List<WSCountry>
     */
    public List<WSCountry> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<WSCountry> _return) {
        this._return = _return;
    }

}
