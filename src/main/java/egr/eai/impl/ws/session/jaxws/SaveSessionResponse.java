/*
 * Response wrapper for saveSession. It carries a single string result in a required, unqualified
 * return element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "saveSessionResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "saveSessionResponse",
    namespace = "http://ws.eai.egr/"
)
public class SaveSessionResponse {
    /**
     * The field is named _return to avoid the Java keyword return. The annotation maps it back to
     * the return element.
     */
    @XmlElement(
        name = "return",
        namespace = "",
        required = true
    )
    private String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }
}
