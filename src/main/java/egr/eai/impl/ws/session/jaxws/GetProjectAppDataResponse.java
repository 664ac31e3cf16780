/*
 * Maps the getProjectAppDataResponse element, whose content is a list of strings written as
 * repeated return elements.
 */
package egr.eai.impl.ws.session.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getProjectAppDataResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getProjectAppDataResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetProjectAppDataResponse {

    /**
     * Because of nillable, a null entry in the list is written as a return element marked xsi:nil
     * rather than being dropped, and reading it back gives a null entry in the list.
     */
    @XmlElement(
        name = "return",
        namespace = "",
        nillable = true
    )
    private List<String> _return;

    /**
     * 
     * @return
     *     returns List<String>
     */
    public List<String> getReturn() {
        // Returns the stored list itself, not a copy, so changes a caller makes to it alter this
        // response.
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<String> _return) {
        this._return = _return;
    }

}
