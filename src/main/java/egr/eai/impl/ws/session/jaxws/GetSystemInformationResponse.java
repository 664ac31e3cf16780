/*
 * Maps the getSystemInformationResponse element, whose single required return child holds a
 * SystemInformation object. That class sets its own XML layout.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.ws.session.SystemInformation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSystemInformationResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSystemInformationResponse",
    namespace = "http://ws.eai.egr/"
)
public class GetSystemInformationResponse {

    /**
     * The field is named _return because return is a Java keyword. Required only marks the schema
     * element mandatory and is not checked when values are set here.
     */
    @XmlElement(
        name = "return",
        namespace = "",
        required = true
    )
    private SystemInformation _return;

    /**
     * 
     * @return
     *     returns SystemInformation
     */
    public SystemInformation getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(SystemInformation _return) {
        this._return = _return;
    }

}
