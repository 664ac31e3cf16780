/*
 * Request wrapper for the saveSession operation. Its children follow propOrder: sessionId, uri,
 * options. The first two are required in the schema and options is optional. With FIELD access,
 * JAXB reads and writes the fields without calling the accessors.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.SaveSessionOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "saveSession",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "saveSession",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "uri", "options"}
)
public class SaveSession {
    // The session to save. The schema marks it required.
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // The target location, kept as a raw string. This class does no parsing or validation of it.
    @XmlElement(
        name = "uri",
        namespace = "",
        required = true
    )
    private String uri;

    // Optional SaveSessionOptions. It is null when the options element does not appear.
    @XmlElement(
        name = "options",
        namespace = ""
    )
    private SaveSessionOptions options;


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

    public SaveSessionOptions getOptions() {
        return options;
    }

    public void setOptions(SaveSessionOptions options) {
        this.options = options;
    }
}
