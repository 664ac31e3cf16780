package egr.eai.impl.ws.session;

import egr.eai.server.ClientMessage;
import egr.eai.ws.session.StringPair;
import egr.generic.Immutable;
import egr.generic.Util;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>ClientMessage</b> is a web-service visible {@link egr.eai.server.ClientMessage}
 * object.
 */
@XmlType(name = "ClientMessage")
public final class WSClientMessage {

    /**
     * Target of the message
     */
    @XmlAttribute(required = true)
    public String target;

    /**
     * Caller-defined message identifier
     */
    @XmlAttribute(required = true)
    public String messageId;

    /**
     * Data to send to the server
     */
    @XmlElement
    public List<StringPair> data;

    /**
     * Instantiates a <b>ClientMessage</b> object
     */
    public WSClientMessage() {
        // nop
    }

    /**
     * Converts this web-service object to an internal client message object
     * 
     * @return Client message object
     */
    ClientMessage convert() {
        // The data element may be absent, leaving data null. It passes through gEnsureNonNull
        // before each StringPair is converted to its internal form. target and messageId are
        // passed as received.
        return new ClientMessage(target, messageId,
            Immutable.map(Util.gEnsureNonNull(data), StringPair::convert));
    }
}
