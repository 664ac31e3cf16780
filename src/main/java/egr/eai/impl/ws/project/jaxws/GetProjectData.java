/*
 * Holds the request payload for the getProjectData element: a session id and an optional text
 * format. Field access and propOrder write the session id first, then the format. Only the session
 * id is required. When the text format is left null, no textFormat element is marshalled at all.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.types.TextFormat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getProjectData", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProjectData", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "textFormat"
})
public class GetProjectData {

    // Required shapes only the schema. The setter itself accepts null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // This element is optional. Its XML form follows the JAXB mapping of TextFormat, and a null
    // value omits the element entirely.
    @XmlElement(name = "textFormat", namespace = "")
    private TextFormat textFormat;

    /**
     * 
     * @return
     *     returns String
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns TextFormat
     */
    public TextFormat getTextFormat() {
        return this.textFormat;
    }

    /**
     * 
     * @param textFormat
     *     the value for the textFormat property
     */
    public void setTextFormat(TextFormat textFormat) {
        this.textFormat = textFormat;
    }

}
