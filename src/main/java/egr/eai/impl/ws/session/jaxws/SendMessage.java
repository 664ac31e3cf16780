/*
 * Request wrapper for sendMessage. It carries a required sessionId followed by a list of
 * WSClientMessage entries, in the order set by propOrder. Both child elements are unqualified, and
 * JAXB binds them through the fields.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.impl.ws.session.WSClientMessage;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "sendMessage",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "sendMessage",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "messages"}
)
public class SendMessage {
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // Each WSClientMessage becomes its own messages element, with no wrapper element. The list has
    // no required flag, so a request may hold none.
    @XmlElement(
        name = "messages",
        namespace = ""
    )
    private List<WSClientMessage> messages;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<WSClientMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<WSClientMessage> messages) {
        this.messages = messages;
    }
}
