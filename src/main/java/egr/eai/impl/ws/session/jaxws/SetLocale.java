/*
 * Request wrapper for the setLocale operation. It sends sessionId, name, timeZone and tzOffset as
 * unqualified elements, in that order, as fixed by propOrder. Only sessionId and name are marked
 * required.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "setLocale",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "setLocale",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "name", "timeZone", "tzOffset"}
)
public class SetLocale {
    // The session whose locale is being set. The schema marks it required.
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // Required locale name, passed through as a plain string without parsing.
    @XmlElement(
        name = "name",
        namespace = "",
        required = true
    )
    private String name;
    
    // Optional time zone string. It is null when the element is left out.
    @XmlElement(
        name = "timeZone",
        namespace = ""
    )
    private String timeZone;

    // A boxed Integer, so an absent tzOffset element leaves null rather than zero, which keeps
    // "not sent" distinct from an offset of 0.
    @XmlElement(
        name = "tzOffset",
        namespace = ""
    )
    private Integer tzOffset;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Integer getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(Integer tzOffset) {
        this.tzOffset = tzOffset;
    }
}
