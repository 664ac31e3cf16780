/*
 * Maps the getAllSessionContextsResponse element, which carries a list of WSSessionContext
 * objects. JAXB writes each list entry as its own return element.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.impl.ws.session.WSSessionContext;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getAllSessionContextsResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getAllSessionContextsResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetAllSessionContextsResponse {

    /**
     * The field is named _return because return is a Java keyword, while the XML element keeps the
     * name return. The list elements repeat directly under the response with no wrapper element
     * around them.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private List<WSSessionContext> _return;

    /**
     * 
     * @return
     *     returns List<WSSessionContext>
     */
    public List<WSSessionContext> getReturn() {
        // Hands back the stored list itself rather than a copy, so changes a caller makes show up
        // in this object.
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<WSSessionContext> _return) {
        this._return = _return;
    }

}
