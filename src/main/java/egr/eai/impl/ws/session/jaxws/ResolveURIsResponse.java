/*
 * Response wrapper for resolveURIs. It carries a list of strings as repeated, unqualified return
 * elements.
 */
package egr.eai.impl.ws.session.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "resolveURIsResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "resolveURIsResponse",
    namespace = "http://ws.eai.egr/"
)
public class ResolveURIsResponse {
    /**
     * Unlike the single-string responses, this element has no required flag. Each list entry is
     * marshalled as its own return element.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private List<String> _return;

    public List<String> getReturn() {
        return _return;
    }

    public void setReturn(List<String> value) {
        this._return = value;
    }
}
