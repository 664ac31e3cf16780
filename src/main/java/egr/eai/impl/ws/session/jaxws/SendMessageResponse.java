/*
 * Response wrapper for sendMessage. It carries one WSSendMessageResult as a required, unqualified
 * return element, so the result is a structured object rather than a string.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.impl.ws.session.WSSendMessageResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "sendMessageResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "sendMessageResponse",
    namespace = "http://ws.eai.egr/"
)
public class SendMessageResponse {
    /**
     * The field is named _return because return is a Java keyword. JAXB binds the nested
     * WSSendMessageResult under the element name return.
     */
    @XmlElement(
        name = "return",
        namespace = "",
        required = true
    )
    private WSSendMessageResult _return;


    public WSSendMessageResult getReturn() {
        return _return;
    }

    public void setReturn(WSSendMessageResult result) {
        this._return = result;
    }
}
