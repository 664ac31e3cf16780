/*
 * Request wrapper for the resolveURIs operation. JAXB binds a required sessionId, then a list of
 * uris, then optional ResolveURIsOptions, in the order fixed by propOrder. All child elements are
 * unqualified. Only sessionId carries required=true.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.ResolveURIsOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "resolveURIs",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "resolveURIs",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "uris", "options"}
)
public class ResolveURIs {
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // Each entry becomes a separate uris element with no wrapper around the group. The list is not
    // required, so a request may carry zero uris elements.
    @XmlElement(
        name = "uris",
        namespace = ""
    )
    private List<String> uris;

    // Optional settings for the resolution. The field is null when the options element is left
    // out.
    @XmlElement(
        name = "options",
        namespace = ""
    )
    private ResolveURIsOptions options;


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<String> getUris() {
        return uris;
    }

    public void setUris(List<String> uris) {
        this.uris = uris;
    }

    public ResolveURIsOptions getOptions() {
        return options;
    }

    public void setOptions(ResolveURIsOptions options) {
        this.options = options;
    }
}
