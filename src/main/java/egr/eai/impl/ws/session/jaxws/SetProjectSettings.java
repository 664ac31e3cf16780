/*
 * Request wrapper for setProjectSettings. It sends a sessionId and then a ProjectSettings object,
 * in the order fixed by propOrder. Both are unqualified and both are marked required. JAXB binds
 * the settings as a nested element through the field.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.ProjectSettings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "setProjectSettings",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "setProjectSettings",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "settings"}
)
public class SetProjectSettings {
    // Required in the generated schema, but JAXB does not reject a message without it unless
    // schema validation is turned on.
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // Required settings payload, marshalled as a nested settings element of type ProjectSettings.
    @XmlElement(
        name = "settings",
        namespace = "",
        required = true
    )
    private ProjectSettings settings;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public ProjectSettings getSettings() {
        return settings;
    }

    public void setSettings(ProjectSettings settings) {
        this.settings = settings;
    }
}
