/*
 * Request wrapper for the loadSession operation. JAXB fills it from a loadSession element through
 * its fields, taking sessionId, uri and options in the order propOrder sets. The first two are
 * required in the schema and options is optional. Every child is unqualified.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.LoadSessionOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "loadSession",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "loadSession",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "uri", "options"}
)
public class LoadSession {
    // Identifies the session the load applies to. The schema requires it.
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // The location the session is loaded from. It is a plain string here and is not parsed or
    // checked by this class.
    @XmlElement(
        name = "uri",
        namespace = "",
        required = true
    )
    private String uri;

    // Optional LoadSessionOptions. It is null when the element is left out of the message.
    @XmlElement(
        name = "options",
        namespace = ""
    )
    private LoadSessionOptions options;



    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public LoadSessionOptions getOptions() {
        return options;
    }

    public void setOptions(LoadSessionOptions options) {
        this.options = options;
    }
}
