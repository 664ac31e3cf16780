/*
 * Response wrapper for keepAlive. It carries a single boolean result in an unqualified return
 * element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "keepAliveResponse",
    namespace = "http://ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "keepAliveResponse",
    namespace = "http://ws.eai.egr/"
)
public class KeepAliveResponse {
    /**
     * A primitive boolean cannot be null, so if the return element is absent the value stays
     * false. Unlike the string responses, this element is not marked required.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private boolean _return;

    public boolean isReturn() {
        return _return;
    }

    public void setReturn(boolean value) {
        this._return = value;
    }
}
