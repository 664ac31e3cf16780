package egr.eai.impl.ws.session;

import egr.eai.server.SendMessageResult;
import egr.generic.Immutable;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>SendMessageResult</b> is a web-service visible
 * {@link egr.eai.server.SendMessageResult} object.
 */
@XmlType(name = "SendMessageResult")
public final class WSSendMessageResult {

    /**
     * <code>true</code> if the session is alive, <code>false</code> otherwise
     */
    @XmlAttribute
    public boolean sessionAlive;

    /**
     * List of server responses
     */
    @XmlElement
    public List<WSServerResponse> messages;

    /**
     * Instantiates a <b>SendMessageResult</b> object
     */
    public WSSendMessageResult() {
        // nop
    }

    /**
     * Converts an internal message result object into a web-service object
     * 
     * @param mresult
     * @return Send message result web-service object
     */
    static WSSendMessageResult convert(SendMessageResult mresult) {
        // sessionAlive is an optional attribute on a primitive, so an absent value reads as false.
        // Each internal response is converted through WSServerResponse.convert, keeping the
        // original order.
        WSSendMessageResult webs_mres = new WSSendMessageResult();
        webs_mres.sessionAlive = mresult.isSessionAlive();
        webs_mres.messages = Immutable.map(mresult.getMessages(), WSServerResponse::convert);
        return webs_mres;
    }
}
