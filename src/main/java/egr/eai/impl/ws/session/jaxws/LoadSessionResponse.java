/*
 * Response wrapper for loadSession. It holds the single string result of the operation, carried in
 * a required, unqualified return element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "loadSessionResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "loadSessionResponse",
    namespace = "http://ws.eai.egr/"
)
public class LoadSessionResponse {
    /**
     * The field is named _return because return is reserved in Java. The name attribute restores
     * return as the XML element name.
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
