/*
 * Wraps the list of String results returned by deleteProjects, emitted as repeated return
 * elements.
 */
package egr.eai.impl.ws.project.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "deleteProjectsResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteProjectsResponse", namespace = "http://project.ws.eai.egr/")
public class DeleteProjectsResponse {

    /**
     * The underscore avoids the return keyword, and the element is still named return. Each list
     * item becomes its own return element, and a null or empty list produces none.
     */
    @XmlElement(name = "return", namespace = "")
    private List<String> _return;

    /**
     * 
     * @return
     *     returns List<String>
     */
    public List<String> getReturn() {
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
