/*
 * Maps the getProjectSettingsResponse element, whose single required return child holds a
 * ProjectSettings object. That class decides its own XML layout.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.ProjectSettings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getProjectSettingsResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getProjectSettingsResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetProjectSettingsResponse {

    /**
     * The field is named _return because return is a Java keyword, while the element stays return.
     * Being required means the schema demands the element, but this class does not itself stop a
     * null value.
     */
    @XmlElement(
        name = "return",
        namespace = "",
        required = true
    )
    private ProjectSettings _return;

    /**
     * 
     * @return
     *     returns ProjectSettings
     */
    public ProjectSettings getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(ProjectSettings _return) {
        this._return = _return;
    }

}
