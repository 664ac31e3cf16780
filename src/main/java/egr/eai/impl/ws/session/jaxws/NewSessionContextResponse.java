/*
 * Response wrapper for newSessionContext. It carries one string result in a required, unqualified
 * return element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "newSessionContextResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "newSessionContextResponse",
    namespace = "http://ws.eai.egr/"
)
public class NewSessionContextResponse {
    /**
     * The return element name cannot be used as a Java field name, so the field is _return and the
     * annotation maps it.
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
