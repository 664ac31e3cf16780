/*
 * Wraps the list of WSSubdivision results returned by getCountrySubdivisions in the
 * getCountrySubdivisionsResponse element.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSSubdivision;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCountrySubdivisionsResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCountrySubdivisionsResponse", namespace = "http://project.ws.eai.egr/")
public class GetCountrySubdivisionsResponse {

    /**
     * Named _return because return is a Java keyword, it maps to repeated return elements, one per
     * WSSubdivision. A null or empty list marshals to no elements.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSSubdivision> _return;

    /**
     * 
     * @return
     *     returns List<WSSubdivision>
     */
    public List<WSSubdivision> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<WSSubdivision> _return) {
        this._return = _return;
    }

}
