/*
 * Maps the getSystemInformation request element, whose only content is an optional
 * GetSystemInformationOptions object. Unlike most requests here, it carries no session id.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.GetSystemInformationOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSystemInformation",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSystemInformation",
    namespace = "http://ws.eai.egr/"
)
public class GetSystemInformation {

    /**
     * Options has no required flag, so a request may leave it out, and the field then stays null.
     */
    @XmlElement(
        name = "options",
        namespace = ""
    )
    private GetSystemInformationOptions options;

    /**
     * 
     * @return
     *     returns GetSystemInformationOptions
     */
    public GetSystemInformationOptions getOptions() {
        return this.options;
    }

    /**
     * 
     * @param options
     *     the value for the options property
     */
    public void setOptions(GetSystemInformationOptions options) {
        this.options = options;
    }

}
