package egr.eai.impl.ws.session;

import egr.eai.server.SendMessageStatus;
import egr.eai.server.ServerResponse;
import egr.eai.ws.session.StringPair;
import egr.generic.Immutable;
import egr.generic.Strings;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>ServerResponse</b> is a web-service visible {@link egr.eai.server.ServerResponse}.
 */
@XmlType(name = "ServerResponse")
public final class WSServerResponse {

    /**
     * Origin of the server response message
     */
    @XmlAttribute(required = true)
    public String origin;

    /**
     * Message Id of the response
     */
    @XmlAttribute(required = true)
    public String messageId;

    /**
     * Server response data
     */
    @XmlElement
    public List<StringPair> data;

    /**
     * Status code
     */
    @XmlAttribute(required = true)
    public SendMessageStatus statusCode;

    /**
     * Target error code
     */
    @XmlAttribute
    public String targetErrorCode;

    /**
     * Error details
     */
    @XmlElement
    public List<String> errorDetail;

    /**
     * Instantiates an empty <b>ServerResponse</b> object
     */
    public WSServerResponse() {
        // nop
    }

    /**
     * Converts an internal server response object into a web-service object
     * 
     * @param serverResponse
     * @return Server response web-service object
     */
    static WSServerResponse convert(ServerResponse serverResponse) {
        // Converts field by field. Data entries go through the StringPair constructor, the reverse
        // of StringPair::convert used for client messages. targetErrorCode is an optional
        // attribute and passes through gEnsureNonEmpty. errorDetail is assigned as returned,
        // without conversion.
        WSServerResponse webs_msg = new WSServerResponse();
        webs_msg.origin = serverResponse.getOrigin();
        webs_msg.messageId = serverResponse.getMessageId();
        webs_msg.data = Immutable.map(serverResponse.getData(), StringPair::new);
        webs_msg.statusCode = serverResponse.getStatusCode();
        webs_msg.targetErrorCode = Strings.gEnsureNonEmpty(serverResponse.getTargetErrorCode());
        webs_msg.errorDetail = serverResponse.getErrorDetail();
        return webs_msg;
    }
}
